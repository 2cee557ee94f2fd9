package com.mivorio.dev742675.app874712;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the audio screens. It sets the content view through the {@link #setContentView()} hook,
 * owns the Toolbar inside that layout (@id/toolbar), navigates up to a reachable parent screen,
 * tells the screen the toolbar colours and calls {@link #onDelayedAdLoad()} shortly after start.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** The ad container is filled after the first frame, not during onCreate. */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether a screen has a parent screen that Up can go to. */
    public static class ParentChecker {
        /**
         * True when one of the activity's parent class names is another activity of this app.
         * The style name ("material" in all screens) does not change the answer.
         */
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }
    }

    /** The first parent named by the activity that the manifest declares, other than itself. */
    static ComponentName findParent(Activity activity) {
        if (!(activity instanceof MivorioActivity))
            return null;
        String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
        for (String name : names) {
            if (name.equals(activity.getClass().getName()))
                continue;
            ComponentName parent = new ComponentName(activity, name);
            try {
                activity.getPackageManager().getActivityInfo(parent, 0);
                return parent;
            } catch (PackageManager.NameNotFoundException e) {
                // not an activity of this app; try the next name
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses look up views of their layout right after super.onCreate returns.
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass has inflated its views by now, so it can colour them from the toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        int background = -1;
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable)
            background = ((ColorDrawable) toolbar.getBackground()).getColor();
        onToolbarSwatchReady(background, -1);
        mainHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        mainHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = isParentReachable() ? findParent(this) : null;
            if (parent != null) {
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
            if (isDetailActivity()) {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Sets the layout; the base then sets up the Toolbar it holds. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /**
     * Called by the screens' onCreateOptionsMenu after they inflated their menu. The base adds no
     * items of its own (the flag is false in every screen); true shows the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    /** Called on the main thread a moment after the screen is created, to fill the ad container. */
    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen colours the window itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Fully qualified class names of the screens Up may go to. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** A detail screen shows Up and leaves on it even without a parent. */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Called once the toolbar colours are known: the toolbar's background and its foreground
     * colour; -1 means that colour is not known.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }
}
