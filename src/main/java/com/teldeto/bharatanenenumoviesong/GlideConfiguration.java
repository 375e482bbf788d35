package com.teldeto.bharatanenenumoviesong;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
	@Override
	public final void a(GlideBuilder builder)
	{
		// Decode to 32-bit ARGB_8888, keeping full colour and alpha at more memory.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
