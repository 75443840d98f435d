/*
 * Starts the gallery activity under Robolectric and checks its first screen: a showing action bar,
 * an About menu item, an empty drawing grid, a visible new-drawing button and an ad view reading
 * "Ad".
 */
package com.garnovex.sketchbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    @Before
    public void setUp() throws Exception {
        // Drops any lab kept from an earlier test so this activity builds one on its own context.
        Labs.reset();
    }

    @Test
    public void startsWithActionBarEmptyGridNewButtonAndAd() {
        // setup() takes the activity through create, start and resume, so its menu and views exist
        // for the checks.
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();

        assertTrue(activity.getSupportActionBar().isShowing());
        assertNotNull(Shadows.shadowOf(activity).getOptionsMenu().findItem(R.id.about));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.new_drawing_button).getVisibility());
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.ad_view)).getText().toString());
    }
}
