/*
 * Shows the about screen by inflating its fixed layout; the fragment has no state or logic of its
 * own.
 */
package com.elnotia.mitaxi.mitaxi.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnotia.mitaxi.mitaxi.R;

/**
 * About screen: the app's name and version.
 */
public class AcercaFragment extends Fragment {

    public AcercaFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_acerca, container, false);
    }
}
