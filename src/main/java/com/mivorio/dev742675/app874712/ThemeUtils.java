package com.mivorio.dev742675.app874712;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.view.ContextThemeWrapper;

/** Reads theme attributes and derives the colours of the music controls from the toolbar theme. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour an attribute of the context's theme holds; 0 when it holds none. */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The resource id an attribute of the context's theme holds; 0 when it is unset. */
    static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The context's theme with the given theme (overlay) applied on top. */
    static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour, used for active controls. */
    static int getForegroundColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** Half way from the theme's primary (background) colour toward the active colour. */
    static int getInactiveColor(Context themed, int activeColor) {
        return ColorUtils.blendARGB(resolveColor(themed, R.attr.colorPrimary), activeColor, 0.5f);
    }
}
