/*
 * Shows one of five child fragments in the fr1 container and keeps the choice as a number in the
 * static currentView, which every instance and the Companion accessor share. onCreate reads the
 * saved number (default 1), maps it to a fragment and puts that fragment in fr1. Each click
 * listener in onCreateView sets the number and replaces fr1 with its own fragment. onPause writes
 * the number back. Child fragments are created on first use and kept in fields, so selecting the
 * same view again reuses the same instance.
 */
package com.ixranix.khaledhabbachi.gpsstatus.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixranix.khaledhabbachi.gpsstatus.MainActivity;
import com.ixranix.khaledhabbachi.gpsstatus.R;
import com.ixranix.khaledhabbachi.gpsstatus.view.ViewMoonPhase;
import com.ixranix.khaledhabbachi.gpsstatus.view.viewcompass.Compass;
import com.ixranix.khaledhabbachi.gpsstatus.view.viewspeed.GpsSpeedView;

import java.util.HashMap;

/**
 * Main screen: tapping one of the small views shows the matching fragment in fr1.
 * The last selected view is remembered in the "settingsFile" preferences.
 */
public final class MainFragment extends Fragment {

    /**
     * Static access point for currentView; its getter and setter read and write the shared static
     * field directly, not a per-instance copy.
     */
    public static final Companion Companion = new Companion();
    // last selected view, stored under "onview"
    private static int currentView = 1;
    /**
     * Assigned in onCreateView, so it is null until this fragment's view has been inflated.
     */
    public GpsSpeedView gpsSpeedView;
    /**
     * These five fields are filled on first use by onCreate or a click listener and then reused,
     * so repeated selection does not build new fragments.
     */
    private CompassFragment compassFragment;
    private GpsSpeedFragment speedFragment;
    private GpsStatusFragment gpsStatusFragment;
    private CompassFragment2 mapFragment;
    private SalatTimeFragment weatherFragment;

    public final CompassFragment2 getMapFragment() {
        return mapFragment;
    }

    /**
     * A fragment set here is shown the next time number 6 is selected, because the listener and
     * onCreate only create one when the field is null.
     */
    public final void setMapFragment(CompassFragment2 mapFragment) {
        this.mapFragment = mapFragment;
    }

    public final SalatTimeFragment getWeatherFragment() {
        return weatherFragment;
    }

    public final void setWeatherFragment(SalatTimeFragment weatherFragment) {
        this.weatherFragment = weatherFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        // The casts assume the layout declares these ids with these view types; a different type
        // throws ClassCastException here.
        Compass compass = (Compass) view.findViewById(R.id.compasspetit);
        compass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is written under "onview" in onPause(), and onCreate maps it back to
                // a fragment on the next creation.
                currentView = 1;
                FragmentTransaction fm = getChildFragmentManager().beginTransaction();
                if (compassFragment == null) compassFragment = new CompassFragment();
                // Replacing fr1 drops whichever fragment was shown before; the transaction has no
                // effect until fm.commit() commits it.
                fm.replace(R.id.fr1, compassFragment);
                fm.commit();
            }
        });
        ImageView gpsstatus = (ImageView) view.findViewById(R.id.gpsstatuspetit);
        gpsstatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentView = 2;
                FragmentTransaction fm = getChildFragmentManager().beginTransaction();
                if (gpsStatusFragment == null) gpsStatusFragment = new GpsStatusFragment();
                fm.replace(R.id.fr1, gpsStatusFragment);
                fm.commit();
            }
        });
        gpsSpeedView = (GpsSpeedView) view.findViewById(R.id.gpsspeedpetit);

        gpsSpeedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentView = 3;
                FragmentTransaction fm = getChildFragmentManager().beginTransaction();
                if (speedFragment == null) speedFragment = new GpsSpeedFragment();
                fm.replace(R.id.fr1, speedFragment);
                fm.commit();
            }
        });
        LinearLayout map = (LinearLayout) view.findViewById(R.id.map);
        map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Numbers 4 and 5 are never assigned here; any value other than 2, 3, 6 and 7
                // falls back to the compass in onCreate.
                currentView = 6;
                FragmentTransaction fm = getChildFragmentManager().beginTransaction();
                if (mapFragment == null) mapFragment = new CompassFragment2();
                fm.replace(R.id.fr1, mapFragment);
                fm.commit();
            }
        });
        ViewMoonPhase weather = (ViewMoonPhase) view.findViewById(R.id.btnweather);
        weather.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentView = 7;
                FragmentTransaction fm = getChildFragmentManager().beginTransaction();
                if (weatherFragment == null) weatherFragment = new SalatTimeFragment();
                fm.replace(R.id.fr1, weatherFragment);
                fm.commit();
            }
        });
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first creation stores the preferences in the shared MainActivity.state; later
        // creations leave the stored object in place.
        if (MainActivity.state.getPrefs() == null) MainActivity.state.setPrefs(getActivity().getSharedPreferences("settingsFile", Context.MODE_PRIVATE));
        // Default 1 means a first run with nothing saved shows the compass.
        currentView = getActivity().getSharedPreferences("settingsFile", Context.MODE_PRIVATE).getInt("onview", 1);
        //select last view
        FragmentTransaction fm = getChildFragmentManager().beginTransaction();
        Fragment fragment;
        // Example: a saved 6 gives CompassFragment2, a saved 7 gives SalatTimeFragment, and a
        // saved 4 reaches the last branch and shows CompassFragment.
        if (currentView == 6) {
            if (mapFragment == null) mapFragment = new CompassFragment2();
            fragment = mapFragment;
        }
        else if (currentView == 7) {
            if (weatherFragment == null) weatherFragment = new SalatTimeFragment();
            fragment = weatherFragment;
        }
        else if (currentView == 2) {
            if (gpsStatusFragment == null) gpsStatusFragment = new GpsStatusFragment();
            fragment = gpsStatusFragment;
        } else if (currentView == 3) {
            if (speedFragment == null) speedFragment = new GpsSpeedFragment();
            fragment = speedFragment;
        } else {
            if (compassFragment == null) compassFragment = new CompassFragment();
            fragment = compassFragment;
        }
        // commit() schedules the transaction rather than running it at once, and the child
        // fragment goes into fr1 of this fragment's own layout.
        fm.replace(R.id.fr1, fragment);
        fm.commit();
    }

    private HashMap viewCache;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    /**
     * Clears viewCache only when it has been created; called from onDestroyView so entries do not
     * outlive the view.
     */
    public void clearViewCache() {
        if (viewCache != null) viewCache.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The selection is saved only here, so a change made through Companion.setCurrentView is
        // kept only if onPause() runs afterwards.
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("settingsFile", Context.MODE_PRIVATE).edit();
        editor.putInt("onview", currentView);
        // apply() writes in the background, so onPause does not wait on disk.
        editor.apply();
    }

    public static final class Companion {
        /**
         * The private constructor leaves the static Companion field as the only instance.
         */
        private Companion() {}

        public final int getCurrentView() {
            return currentView;
        }

        public final void setCurrentView(int value) {
            currentView = value;
        }
    }
}
