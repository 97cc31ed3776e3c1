/*
 * Glide module that asks Glide to prefer full 32-bit ARGB_8888 bitmaps when decoding images;
 * registerComponents is empty, so no loaders or decoders are added.
 */
package com.talvero.souratlba9arasoudais.souratalbaqarasoudais;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Apply options to the builder here.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }

}
