package com.mivorio.dev742675.app874712;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // ARGB_8888 costs four bytes per pixel, twice RGB_565, for full colour and alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
