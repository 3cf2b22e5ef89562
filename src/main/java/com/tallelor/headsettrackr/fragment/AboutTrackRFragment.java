/*
 * Supplies the tutorial page's view by inflating fragment_about_trackr. With attachToRoot false,
 * container only lends layout parameters, and the fragment framework adds the returned view
 * itself.
 */
package com.tallelor.headsettrackr.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tallelor.headsettrackr.R;

/**
 * A page of the tutorial in LearnActivity.
 */
public class AboutTrackRFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about_trackr, container, false);
    }
}
