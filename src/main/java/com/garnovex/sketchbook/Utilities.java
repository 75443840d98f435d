/*
 * Stateless static helpers: plane distance and linear interpolation for point maths, bitmap
 * scaling, and opening this app's system settings page with a result routed back to a fragment.
 */
package com.garnovex.sketchbook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;

/**
 * Small helpers shared by the brushes, the overlays and the permission flows.
 */
public class Utilities {

    /**
     * Euclidean distance between two points; for example, (0, 0) to (3, 4) gives 5.
     */
    public static float dist(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    /**
     * Linear interpolation: t = 0 gives a, t = 1 gives b.
     */
    public static float lerp(float a, float b, float t) {
        // A t outside 0 to 1 extrapolates. For example, lerp(10, 20, 0.25) = 10 + 10 × 0.25 =
        // 12.5.
        return a + (b - a) * t;
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        // Scales to exactly width by height, ignoring the aspect ratio. The true flag turns on
        // filtering for smoother scaling.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Opens this app's details page in the system settings; the return comes to the fragment's
     * onActivityResult under requestCode.
     */
    public static void openAppInSettings(Fragment fragment, int requestCode) {
        // The package: URI names this app, so the settings screen opens on its own details page.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", fragment.getContext().getPackageName(), null));
        fragment.startActivityForResult(intent, requestCode);
    }
}
