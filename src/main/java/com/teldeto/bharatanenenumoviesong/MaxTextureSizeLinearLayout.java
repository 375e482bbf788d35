/*
 * LinearLayout that copies the drawing canvas's maximum bitmap size into MaxTextureSize's static
 * fields, then stops calling its own onDraw.
 */
package com.teldeto.bharatanenenumoviesong;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout
{
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// LinearLayout skips onDraw by default; clearing the flag lets the first draw run.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated())
		{
			MaxTextureSize.maxBitmapWidth = canvas.getMaximumBitmapWidth();
			MaxTextureSize.maxBitmapHeight = canvas.getMaximumBitmapHeight();
		}
		// Set after the first draw whether or not values were recorded, so later frames skip this
		// method.
		setWillNotDraw(true);
	}
}
