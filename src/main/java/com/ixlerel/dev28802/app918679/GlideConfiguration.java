/*
 * Configures Glide to prefer ARGB_8888 bitmap decoding and leaves its components at their
 * defaults.
 */
package com.ixlerel.dev28802.app918679;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Decode bitmaps as ARGB_8888.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default registered components.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
