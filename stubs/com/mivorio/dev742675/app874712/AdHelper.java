/*
 * STAND-IN for the ad service (content ads put into the screens' @id/contentAdLayout). The real
 * ad SDK cannot be had here, so this shows no ad: it only collapses the container.
 */
package com.mivorio.dev742675.app874712;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    /** Would load a content ad into the container (which may be null); shows none. */
    static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null)
            container.setVisibility(View.GONE);
    }

    /** Would let the ad service load again after the screen restarts; nothing to do here. */
    static void reset() {
    }
}
