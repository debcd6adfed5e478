package com.nortetec.Goyang.Dangdut.Hot;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide module that sets the bitmap decode format for every image load in the app.
 */
public class GlideConfiguration implements GlideModule{
	/**
	 * Decode bitmaps as ARGB_8888 where possible.
	 *
	 * @param context the application context
	 * @param builder the configuration
	 */
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// Prefers full 32-bit colour for quality over the lower-memory formats Glide would
		// otherwise pick.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
