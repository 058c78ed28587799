/*
 * Starts the activity named by the package's launch intent on the OnBase screen stack and waits
 * for the link to the base. It then checks that the action bar has four tabs and draws the window
 * into a bitmap written as a PNG. NATIVE graphics mode makes the drawing real, so the file shows
 * the rendered screen.
 */
package com.lanvalio.ixound;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.lanvalio.ixound.lemon.LemonDataExchange;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as a launcher would, against the base stand-in, and saves a screenshot of the first screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends OnBase {

    @Test
    public void launcherOpensMainScreenConnectedToTheBase() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The launcher activity is read from the manifest rather than named, so the test follows
        // whichever activity the package declares for launch.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = open(launcher, launch);

        Idle.until(() -> LemonDataExchange.getDefault().isConnected());
        assertEquals(4, activity.getActionBar().getTabCount());

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory of the test run. PNG is
        // lossless, so the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
