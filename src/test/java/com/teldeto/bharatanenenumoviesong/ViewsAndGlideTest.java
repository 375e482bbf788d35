/*
 * Robolectric tests, run with native graphics, that check the app's custom views and its Glide
 * setup. view() builds an AspectRatioImageView from an attribute set, measure() gives it a
 * drawable of known intrinsic size and measures it, and assertSize() checks the result. The other
 * tests close a screen to see its list lose its adapter, draw MaxTextureSizeLinearLayout on a
 * software canvas and a hardware canvas to check the static limits it records, and read Glide's
 * decode format by reflection.
 */
package com.teldeto.bharatanenenumoviesong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The custom views of the screens and the Glide module the manifest names. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsAndGlideTest {
  /**
   * The Robolectric application serves as the context for every view built directly in these
   * tests.
   */
  private final Context context = RuntimeEnvironment.getApplication();

  /** Shows a w x h drawable in the view and measures it within the given specs. */
  private static AspectRatioImageView measure(AspectRatioImageView view, int w, int h, int widthSpec, int heightSpec) {
    // A ShapeDrawable with a set intrinsic size gives the view an exact w x h aspect ratio without
    // decoding any image.
    final ShapeDrawable drawable = new ShapeDrawable();
    drawable.setIntrinsicWidth(w);
    drawable.setIntrinsicHeight(h);
    view.setImageDrawable(drawable);
    view.measure(widthSpec, heightSpec);
    return view;
  }

  private AspectRatioImageView view(String drivenBy, String widthPercent) {
    final AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.ariv_drivenBy, drivenBy)
        .addAttribute(R.attr.ariv_widthPercent, widthPercent)
        .addAttribute(R.attr.ariv_parentId, "@id/recycler")
        .build();
    return new AspectRatioImageView(context, attrs);
  }

  /**
   * The message carries the expected size, so a failure shows which case broke.
   */
  private static void assertSize(int width, int height, View view) {
    assertEquals(width + "x" + height, width, view.getMeasuredWidth());
    assertEquals(width + "x" + height, height, view.getMeasuredHeight());
  }

  @Test
  public void aspectRatioImageViewSizesFromItsDrawableAndAttributes() {
    final int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
    final int atMost300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
    // The 1000 px AT_MOST bound leaves the free side room to grow. For example, a 300 px height on
    // a 200x100 drawable asks for 600 px of width, which fits under 1000.
    final int atMost1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
    // Width-driven: the width is kept, the height follows the drawable.
    assertSize(300, 150, measure(view("width", "1"), 200, 100, exactly300, atMost1000));
    // Height-driven: the height is kept, the width follows.
    assertSize(600, 300, measure(view("height", "1"), 200, 100, atMost1000, exactly300));
    // Both: the largest size inside both bounds.
    assertSize(300, 150, measure(view("width|height", "1"), 200, 100, atMost300, atMost300));
    // With the same bounds and a 100x200 drawable, the height is now the tight side: 300 tall
    // gives 300 * 100 / 200 = 150 wide.
    assertSize(150, 300, measure(view("width|height", "1"), 100, 200, atMost300, atMost300));

    // Capped by a share of the named ancestor, two levels up.
    final FrameLayout named = new FrameLayout(context);
    // This id matches the ariv_parentId that view() sets. named is never measured or laid out, so
    // the 400 px the cap uses can only come from these layout params.
    named.setId(R.id.recycler);
    named.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
    final LinearLayout between = new LinearLayout(context);
    named.addView(between);
    // widthPercent 0.5 gives 0.5 * 400 = 200 px as the bound, and the 2:1 drawable then fills 200
    // wide by 100 tall.
    final AspectRatioImageView view = view("width|height", "0.5");
    between.addView(view);
    // Half the ancestor's 400 px width bounds the view, not the 1000 px it is offered.
    assertSize(200, 100, measure(view, 200, 100, atMost1000, atMost1000));

    // In a window with no ancestor of that id the walk ends at the window's root.
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final AspectRatioImageView unnamed = view("width|height", "0.5");
    activity.setContentView(unnamed);
    // The expected 300x150 is the uncapped result under the 300 px specs, so this holds only while
    // half the root's width is at least 300 px.
    assertSize(300, 150, measure(unnamed, 200, 100, atMost300, atMost300));
  }

  @Test
  public void detachingRecyclerViewDropsItsAdapterWhenTheScreenCloses() throws Exception {
    final ActivityController<Audio303871> controller = new Host().open(Audio303871.class);
    final RecyclerView list = controller.get().findViewById(R.id.recycler);
    // The adapter is confirmed before closing, so the null afterwards shows that destroying the
    // screen cleared it rather than that it was never set.
    assertNotNull(list.getAdapter());
    controller.pause().stop().destroy();
    assertNull(list.getAdapter());
  }

  @Test
  public void maxTextureSizeLinearLayoutRecordsTheLimitsOfAHardwareCanvasOnly() {
    // The limits are static and shared by every test in the JVM, so they are zeroed first, and
    // zero then means nothing was recorded.
    MaxTextureSize.maxBitmapWidth = 0;
    MaxTextureSize.maxBitmapHeight = 0;
    final MaxTextureSizeLinearLayout software = new MaxTextureSizeLinearLayout(context, null);
    software.layout(0, 0, 10, 10);
    // A bitmap-backed canvas is not hardware accelerated, so drawing on it must leave both limits
    // at zero.
    software.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
    assertEquals(0, MaxTextureSize.maxBitmapWidth);
    assertEquals(0, MaxTextureSize.maxBitmapHeight);

    final MaxTextureSizeLinearLayout hardware = new MaxTextureSizeLinearLayout(context, null);
    hardware.layout(0, 0, 10, 10);
    // A RenderNode's recording canvas reports hardware acceleration only because the class runs in
    // NATIVE graphics mode.
    final RenderNode node = new RenderNode("test");
    node.setPosition(0, 0, 10, 10);
    final RecordingCanvas canvas = node.beginRecording();
    hardware.draw(canvas);
    node.endRecording();
    // This checks the premise that the canvas is hardware accelerated, so that the following
    // asserts test the layout and not the environment.
    assertTrue(canvas.isHardwareAccelerated());
    assertTrue(MaxTextureSize.maxBitmapWidth > 0);
    assertEquals(canvas.getMaximumBitmapWidth(), MaxTextureSize.maxBitmapWidth);
    assertEquals(canvas.getMaximumBitmapHeight(), MaxTextureSize.maxBitmapHeight);
  }

  @Test
  public void glideReadsGlideConfigurationFromTheManifestAndDecodesToArgb8888() throws Exception {
    // getDecodeFormat is not public on Glide, so it is read by reflection from the singleton that
    // Glide.get builds on first use.
    final Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
    decodeFormat.setAccessible(true);
    assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(context)));
  }
}
