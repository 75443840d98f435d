/*
 * Hosts the app's about screen: a fragment whose only work is to inflate fragment_about, made
 * through newInstance by whatever hosts it.
 */
package com.garnovex.sketchbook;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows what the app is.
 */
public class AboutFragment extends Fragment {

    public static Fragment newInstance() {
        return new AboutFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing false leaves the inflated view unattached, because the fragment manager adds the
        // returned view to the container itself.
        return inflater.inflate(R.layout.fragment_about, container, false);
    }
}
