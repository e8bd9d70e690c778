/*
 * Hosts a GpsSpeedView from the net-speed layout, with both setIsMOnclick and text display
 * enabled. The view is exposed through a public field that other code can use to update it, and it
 * is set again each time onCreateView runs.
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

public final class GpsSpeedNetFragment extends Fragment {
    public GpsSpeedView gpsSpeedView;
    private HashMap viewCache;

    public GpsSpeedNetFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_speednet, container, false);
        this.gpsSpeedView = (GpsSpeedView) view.findViewById(R.id.gpsSpeedViewNet);
        // Both flags are set before the view is returned, so the view is already configured when
        // it is first drawn.
        this.gpsSpeedView.setIsMOnclick(true);
        this.gpsSpeedView.setIsText(true);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearCache();
    }

    /**
     * Clears the cached views only when the map exists; a null cache is left as it is.
     */
    public void clearCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }
}
