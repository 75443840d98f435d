/*
 * Starts the app's launcher activity under Robolectric and saves a picture of its whole window.
 * The launch intent's component names the activity class. setup() takes that activity through
 * create, start and resume and makes it visible, and then its decor view is drawn into a bitmap of
 * the same size and written out.
 */
package com.garnovex.sketchbook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/**
 * The app's start (README): launches it from its launcher intent under Robolectric and writes a
 * screenshot of its window to target/screenshot.png. Not a test; Surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // This is null when no activity takes the launcher intent, and reading its component below
        // would then throw.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        View window = Robolectric.buildActivity(activity, launcher).setup().get().getWindow().getDecorView();

        // createBitmap throws if the laid-out window has zero width or height, so the window must
        // be measured by now.
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
