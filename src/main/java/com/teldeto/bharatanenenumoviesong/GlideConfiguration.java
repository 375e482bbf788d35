/*
 * Glide module that makes Glide prefer ARGB_8888 decoding and registers no extra components.
 */
package com.teldeto.bharatanenenumoviesong;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule
{
	@Override
	public void applyOptions(Context context, GlideBuilder builder)
	{
		// ARGB_8888 keeps an alpha channel and 8 bits per color, at four bytes per pixel.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide)
	{
	}
}
