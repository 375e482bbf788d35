/*
 * Sizes an image view so its drawable keeps its own width-to-height proportion. The constructor
 * reads four layout attributes: which dimension drives the size, an optional ancestor id, and a
 * width fraction and a height fraction of that ancestor. onMeasure starts from the space the
 * parent offers minus padding. It may shrink that space to a fraction of the matching ancestor,
 * then derives the other dimension from the drawable's intrinsic size and hands ImageView EXACTLY
 * specs. When there is no drawable, no usable intrinsic size or no driving flag, ImageView
 * measures normally.
 */
package com.teldeto.bharatanenenumoviesong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    @SuppressWarnings({"UnusedDeclaration"}) private final boolean widthDriven;
    @SuppressWarnings({"UnusedDeclaration"}) private final boolean heightDriven;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);

        // attribute indices: 0 driven-by flags, 1 height percent, 2 constraining container, 3 width percent
        widthDriven = ((typedArray.getInt(R.styleable.AspectRatioImageView_ariv_drivenBy, 0) & 0x0001) == 0x0001);
        // Bit 0x0001 marks width-driven and 0x0002 height-driven. A value of 3 sets both, which
        // makes onMeasure fit the drawable inside both limits. The default 0 sets neither, so
        // onMeasure falls through to ImageView.
        heightDriven = ((typedArray.getInt(R.styleable.AspectRatioImageView_ariv_drivenBy, 0) & 0x0002) == 0x0002);
        // NO_ID means no ancestor limit is applied in onMeasure.
        parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ariv_parentId, View.NO_ID);
        // Both fractions default to 1, and when both stay 1 the ancestor search in onMeasure is
        // skipped.
        widthRatio =
            typedArray.getFloat(R.styleable.AspectRatioImageView_ariv_widthPercent, 1f);
        heightRatio =
            typedArray.getFloat(R.styleable.AspectRatioImageView_ariv_heightPercent, 1f);

        // Recycled only after every attribute has been read; the typed array must not be used
        // afterwards.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int horizontalPaddings = getPaddingLeft() + getPaddingRight();
        final int verticalPaddings = getPaddingTop() + getPaddingBottom();
        // Taken from the spec size whatever the mode, so an UNSPECIFIED spec can give 0 or even a
        // negative limit. Example: size 500 with 16 px padding on each side gives 468.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPaddings;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPaddings;

        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View p = (getParent() instanceof View) ? (View) getParent() : null;
            // Walks up from the direct parent to the first view whose id matches; if none matches,
            // the limits stay as they are.
            while (p != null) {
                if (p.getId() == parentId) {
                    final ViewGroup.LayoutParams lp = p.getLayoutParams();
                    double cMaxWidth = maxWidth;
                    double cMaxHeight = maxHeight;
                    if (lp != null) {
                        // Only a positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead. Example: measured width 1000, widthRatio 0.5 and 32 px padding
                        // give 468.
                        if (lp.width > 0) {
                            cMaxWidth = (lp.width * widthRatio) - horizontalPaddings;
                        } else {
                            cMaxWidth = (p.getMeasuredWidth() * widthRatio) - horizontalPaddings;
                        }
                        if (lp.height > 0) {
                            cMaxHeight = (lp.height * heightRatio) - verticalPaddings;
                        } else {
                            cMaxHeight = (p.getMeasuredHeight() * heightRatio) - verticalPaddings;
                        }
                    }
                    // The ancestor limit can only tighten the offered space, never widen it, and a
                    // non-positive result is ignored.
                    if (cMaxHeight > 0 && maxHeight > cMaxHeight) {
                        maxHeight = cMaxHeight;
                    }
                    if (cMaxWidth > 0 && maxWidth > cMaxWidth) {
                        maxWidth = cMaxWidth;
                    }
                    break;
                }
                p = (p.getParent() instanceof View) ? (View) p.getParent() : null;
            }
        }
        final Drawable drawable = getDrawable();
        if (drawable != null) {
            // Both flags set: one uniform scale, the smaller of the two, keeps the drawable inside
            // both limits. Example: intrinsic 200x100 within 468x300 gives scales 2.34 and 3; 2.34
            // wins, so the size is 468x234 plus padding.
            if (widthDriven && heightDriven) {
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    final double widthScale = Math.abs(maxWidth / intrinsicWidth);
                    final double heightScale = Math.abs(maxHeight / intrinsicHeight);
                    final double ratio;
                    ratio = Math.min(widthScale, heightScale);
                    final int width = (int) (intrinsicWidth * ratio + 0.5);
                    final int height = (int) (intrinsicHeight * ratio + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width + horizontalPaddings,
                        MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height + verticalPaddings, MeasureSpec.EXACTLY));
                } else {
                    // Drawables with no intrinsic size report -1, so no proportion can be derived.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthDriven) {
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // The width spec is kept as given and only the height is forced. Example:
                    // intrinsic 200x100 and maxWidth 468 give a ratio of 2.34 and a height of 234
                    // plus vertical padding.
                    final double ratio = maxWidth / intrinsicWidth;
                    final int height = (int) ((drawable.getIntrinsicHeight() * ratio) +
                        0.5);

                    super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(height + verticalPaddings, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightDriven) {
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Mirror of the width-driven case: the height spec is kept and the width is
                    // derived from the height.
                    final double ratio = maxHeight / intrinsicHeight;
                    final int width = (int) (drawable.getIntrinsicWidth() * ratio + 0.5);

                    super.onMeasure(MeasureSpec.makeMeasureSpec(width + horizontalPaddings,
                        MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
