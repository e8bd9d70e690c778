/*
 * Hosts the GPS status view from its own layout, with text display on. The public gpsStatusView
 * field gives other code direct access, and it is reassigned on every view creation.
 */
package com.ixranix.khaledhabbachi.gpsstatus.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixranix.khaledhabbachi.gpsstatus.R;
import com.ixranix.khaledhabbachi.gpsstatus.view.viewgpsstat.GpsStatusView;

import java.util.HashMap;

public final class GpsStatusFragment extends Fragment {
    public GpsStatusView gpsStatusView;
    private HashMap viewCache;

    public GpsStatusFragment() {
        super();
    }

    /**
     * Looks up the view by its layout id; the cast assumes that id names a GpsStatusView in this
     * layout.
     */
    private View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_gpsstat, container, false);
        this.gpsStatusView = (GpsStatusView) view.findViewById(R.id.GpsStatusViewMain);
        this.gpsStatusView.setIsText(true);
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
     * Safe to call more than once; a null cache is skipped.
     */
    public void clearCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }
}
