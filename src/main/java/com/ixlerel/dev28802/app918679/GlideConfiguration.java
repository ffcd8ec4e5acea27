package com.ixlerel.dev28802.app918679;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    /**
     * Only the decode format is changed; other builder settings stay as they are.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // Decode bitmaps as ARGB_8888.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
