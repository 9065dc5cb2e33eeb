package com.bribera.topringtonenokiajadul;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    /**
     * Only the builder's decode format is set; every other builder setting is left as it was.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Prefer the ARGB_8888 Bitmap format for all images.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /** No components of its own to register. */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
