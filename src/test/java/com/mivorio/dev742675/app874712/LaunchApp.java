package com.mivorio.dev742675.app874712;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * "Starts the app" without a device: resolves the LAUNCHER activity from the manifest (or the
 * screen named by -Dactivity=Audio448558), runs it through create/start/resume, prints the visible
 * view tree and writes a PNG screenshot to target/launch.png.
 * Not matched by surefire's default includes; run with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // The host's part: a device decodes each data source; the bundled assets are 1 s long,
        // and remote files and streams are given the same length.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        String name;
        String named = System.getProperty("activity");
        if (named != null && !named.isEmpty()) {
            name = pkg + "." + named;
        } else {
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
            if (found.isEmpty()) throw new AssertionError("no LAUNCHER activity in the manifest");
            name = found.get(0).activityInfo.name;
        }
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        main.setClassName(RuntimeEnvironment.getApplication(), name);

        // The device binds the screen to AudioService and runs the services it starts (its
        // PlaylistManager loading or expanding the playlist).
        Device device = new Device();
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();
        device.run();
        View root = activity.getWindow().getDecorView();
        System.out.println("== launched " + name + " (title: " + activity.getTitle() + ")");
        dump(root, "");

        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        String out = System.getProperty("launch.png", "target/launch.png");
        try (OutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("== screenshot " + root.getWidth() + "x" + root.getHeight() + " -> " + out);
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getName());
        if (v.getId() != View.NO_ID) {
            try {
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
                sb.append(" #0x").append(Integer.toHexString(v.getId()));
            }
        }
        sb.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
