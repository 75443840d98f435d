/*
 * Test helpers that stand in for the system and the user. They run the main looper's due tasks,
 * read the permission request the activity last made, deliver its answer back through the
 * activity's own result dispatch, and press a snackbar's action. Each step that changes the app
 * ends with idle, so the tests see the settled state.
 */
package com.garnovex.sketchbook;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.time.Duration;

/**
 * Answers the app the way the system and the user do: permission requests, snackbars, and the
 * main thread's queue.
 */
final class Answers {

    /** Runs what is due within half a second: long enough for animations, short of a snackbar's time-out. */
    static void idle() {
        // Runs the paused main looper's tasks due within the next 500 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static ShadowActivity.PermissionsRequest lastRequest(Activity activity) {
        // Robolectric records the last requestPermissions call, with its permissions and request
        // code.
        return shadowOf(activity).getLastRequestedPermission();
    }

    /**
     * Answers the last permission request as the system does, through the activity's result. No
     * results make a cancelled request.
     */
    static void answer(Activity activity, int... results) throws Exception {
        ShadowActivity.PermissionsRequest request = lastRequest(activity);
        // The extras carry the requested names and the given results, the same extras the
        // framework's permission screen returns.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Reflection reaches the hidden dispatchActivityResult, so the answer arrives through the
        // same route as a real one.
        Method dispatch = Activity.class.getDeclaredMethod("dispatchActivityResult",
                String.class, int.class, int.class, Intent.class, String.class);
        dispatch.setAccessible(true);
        // The who string starts with the framework's prefix for permission requests, so the
        // activity treats this as a permission result for request.requestCode.
        dispatch.invoke(activity, "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data, "answer");
        idle();
    }

    static void clickSnackbarAction(Activity activity) {
        // The design library's snackbar_action is the action button of the snackbar on screen.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
    }
}
