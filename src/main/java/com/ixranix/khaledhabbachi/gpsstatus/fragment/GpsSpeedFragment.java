/*
 * Hosts a single GpsSpeedView inflated from the speed layout, with its text display turned on. The
 * view is kept in a public field so other code can update it directly, and it is replaced each
 * time the view is recreated.
 */
package com.ixranix.khaledhabbachi.gpsstatus.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixranix.khaledhabbachi.gpsstatus.R;
import com.ixranix.khaledhabbachi.gpsstatus.view.viewspeed.GpsSpeedView;

import java.util.HashMap;

public final class GpsSpeedFragment extends Fragment {
    public GpsSpeedView gpsSpeedView;
    private HashMap viewCache;

    public GpsSpeedFragment() {
        super();
    }

    /**
     * The view is inflated without being attached, and the container only supplies layout
     * parameters.
     */
    private View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_speed, container, false);
        this.gpsSpeedView = (GpsSpeedView) view.findViewById(R.id.gpsSpeedView);
        // Turns on the text display for this screen.
        this.gpsSpeedView.setIsText(true);
        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return this.createView(inflater, container);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearCache();
    }

    /**
     * Does nothing while the cache map is null.
     */
    public void clearCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }
}
