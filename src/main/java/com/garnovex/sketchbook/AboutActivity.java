/*
 * Supplies a new AboutFragment as the one fragment this activity hosts through createFragment.
 */
package com.garnovex.sketchbook;

import android.support.v4.app.Fragment;

public class AboutActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return AboutFragment.newInstance();
    }
}
