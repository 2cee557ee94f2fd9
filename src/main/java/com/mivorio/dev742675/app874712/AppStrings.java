package com.mivorio.dev742675.app874712;

import android.content.Context;

/** The app's name, used where a share text has nothing else to name. */
final class AppStrings {
    private AppStrings() {
    }

    /** The string resource of the app's label; 0 when the label is not a resource. */
    static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int id) {
        if (id != 0)
            return context.getString(id);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
