package com.talvero.souratlba9arasoudais.souratalbaqarasoudais;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    /**
     * Every decode prefers ARGB_8888, four bytes per pixel.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // Apply options to the builder here.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }

}
