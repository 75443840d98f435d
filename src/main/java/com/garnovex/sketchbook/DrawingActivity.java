/*
 * Hosts a DrawingFragment chosen from the launching intent. An intent with a MIME type opens the
 * image in EXTRA_STREAM, one with a drawing id opens that drawing, and any other gets the
 * no-argument fragment. DrawingLab is initialised with the application context on create.
 * Orientation is pinned to the starting family, and the fragment handles back presses first.
 */
package com.garnovex.sketchbook;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garnovex.sketchbook.database.Drawing;

public class DrawingActivity extends SingleFragmentActivity {
    private static final String EXTRA_DRAWING_ID = "com.garnovex.sketchbook.drawingId";

    /**
     * A null drawing yields an intent without the id extra.
     */
    public static Intent newIntent(Context context, Drawing drawing){
        Intent intent = new Intent(context, DrawingActivity.class);
        if(drawing != null){
            intent.putExtra(EXTRA_DRAWING_ID,drawing.getId());
        }
        return intent;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DrawingLab.initialize(getApplicationContext());
    }

    @Override
    protected Fragment createFragment() {
        // The MIME type, as a share intent carries, is checked before the id extra, so it wins if
        // both are present.
        if(getIntent().getType() != null) {
            return DrawingFragment.newInstance((Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
        }else if (getIntent().getStringExtra(EXTRA_DRAWING_ID) != null){
            return DrawingFragment.newInstance(getIntent().getStringExtra(EXTRA_DRAWING_ID));
        }else {
            return DrawingFragment.newInstance();
        }
    }

    /**
     * Portrait stays fixed, while landscape may flip between its two sides by sensor but never
     * turns to portrait.
     */
    @Override
    public void setOrientation() {
        // Stay in portrait when the device is in portrait
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Otherwise follow the sensor between the landscape orientations
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    public void onBackPressed() {
        // The activity closes only when the fragment's onBackPressed returns false. The cast
        // requires the container to hold a DrawingFragment.
        if (!((DrawingFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onBackPressed())
            super.onBackPressed();
    }
}
