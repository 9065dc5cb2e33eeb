package com.bribera.topringtonenokiajadul;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    /**
     * Only builder field g is set; every other builder field is left as it was.
     */
    @Override
    public final void a(f_2 builder) {
        // Prefer the ARGB_8888 Bitmap format for all images.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
