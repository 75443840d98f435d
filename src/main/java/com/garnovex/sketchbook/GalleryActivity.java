/*
 * Activity whose single fragment is the gallery; it makes DrawingLab available at creation.
 */
package com.garnovex.sketchbook;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class GalleryActivity extends SingleFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Application context, since the singleton outlives this activity.
        DrawingLab.initialize(getApplicationContext());
    }

    @Override
    protected Fragment createFragment() {
        return GalleryFragment.newInstance();
    }
}
