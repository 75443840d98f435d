/*
 * Hosts one fragment in fragment_container. onCreate calls the setOrientation hook, inflates
 * activity_fragment, and then adds the fragment from createFragment, but only when the container
 * is empty.
 */
package com.garnovex.sketchbook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

/**
 * Activity that hosts the one fragment createFragment gives in fragment_container.
 */
public abstract class SingleFragmentActivity extends AppCompatActivity {

    /**
     * Called only when no fragment is in the container yet, so it is skipped when the activity is
     * restored.
     */
    protected abstract Fragment createFragment();

    /**
     * Called before the content is set. Does nothing unless an activity overrides it.
     */
    public void setOrientation() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so any orientation an override requests is already set when
        // the layout is inflated.
        setOrientation();
        setContentView(R.layout.activity_fragment);

        // A fragment restored with the activity is already there and is not added again.
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.fragment_container) == null) {
            fm.beginTransaction().add(R.id.fragment_container, createFragment()).commit();
        }
    }
}
