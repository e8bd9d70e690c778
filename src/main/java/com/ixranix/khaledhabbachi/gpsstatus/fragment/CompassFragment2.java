/*
 * Shows a compass dial and passes heading and magnetic-strength readings to it. A CompassSensor is
 * created in onCreate only when the shared state reports a compass, and it is started in onResume
 * and stopped in onPause under the same check. onAzimuthChanged and onMagnitudeChanged forward
 * each reading to the Compass view, which is set in createView; the heading also goes to the
 * shared state. Three buttons flip display settings and redraw the view.
 */
package com.ixranix.khaledhabbachi.gpsstatus.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixranix.khaledhabbachi.gpsstatus.MainActivity;
import com.ixranix.khaledhabbachi.gpsstatus.R;
import com.ixranix.khaledhabbachi.gpsstatus.serviceAndInterface.orientation.CompassListener;
import com.ixranix.khaledhabbachi.gpsstatus.serviceAndInterface.orientation.CompassSensor;
import com.ixranix.khaledhabbachi.gpsstatus.view.viewcompass.Compass;

import java.util.HashMap;

public final class CompassFragment2 extends Fragment implements CompassListener {
    private Compass compassView;
    private CompassSensor compassService;
    private View magneticFieldIcon;
    private HashMap viewCache;

    public CompassFragment2() {
        super();
    }

    /**
     * Stores compassView and magneticFieldIcon in fields; the sensor callbacks rely on them, and
     * the sensor is started only in onResume, which comes after the view exists.
     */
    private View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_compass1, container, false);
        compassView = (Compass) view.findViewById(R.id.compassNet);
        magneticFieldIcon = view.findViewById(R.id.iv_MagneticField);
        compassView.setInvalidate(true);
        // The shared preferences are loaded on first use from the private "settingsFile" store if
        // nothing has set them yet.
        if (MainActivity.state.getPrefs() == null) {
            MainActivity.state.setPrefs(getContext().getSharedPreferences("settingsFile", Context.MODE_PRIVATE));
        }
        final ImageView btDegree = (ImageView) view.findViewById(R.id.btDegree);
        final ImageView btTrue = (ImageView) view.findViewById(R.id.btTrue);
        final ImageView btGps = (ImageView) view.findViewById(R.id.btGps);
        btDegree.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Toggles the speed units between 0 (metric) and 1 (imperial).
                MainActivity.state.setSpeedUnits(MainActivity.state.getSpeedUnits() == 0 ? 1 : 0);
                getCompassView(CompassFragment2.this).invalidate();
            }
        });
        // Flips true-heading mode; invalidate forces a redraw so the change shows at once.
        btTrue.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                getCompassView(CompassFragment2.this).setTrueHeading(!getCompassView(CompassFragment2.this).isTrueHeading());
                getCompassView(CompassFragment2.this).invalidate();
            }
        });
        // Flips GPS-heading mode, then redraws the view in the same way.
        btGps.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                getCompassView(CompassFragment2.this).setGPSHeading(!getCompassView(CompassFragment2.this).isGPSHeading());
                getCompassView(CompassFragment2.this).invalidate();
            }
        });
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // compassService exists only when this flag is true; onResume and onPause check the same
        // flag before using it, so the flag must not change from false to true between these
        // calls.
        if (MainActivity.state.getHasCompass()) {
            this.compassService = new CompassSensor(this, getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return this.createView(inflater, container);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (MainActivity.state.getHasCompass()) {
            this.compassService.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (MainActivity.state.getHasCompass()) {
            this.compassService.stop();
        }
    }

    @Override
    public void onMagnitudeChanged(float magneticField) {
        this.compassView.setMagneticField(magneticField);
        // Any exception thrown while changing the icon's visibility is swallowed, so the reading
        // still reaches the dial.
        try {
            if (this.magneticFieldIcon != null) {
                // The icon is shown only while the reading is outside 1..70
                if (!(magneticField > 70) && !(magneticField < 1)) {
                    this.magneticFieldIcon.setVisibility(View.GONE);
                } else {
                    this.magneticFieldIcon.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearCache();
    }

    public void clearCache() {
        // Does nothing when no cache map has been created.
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    @Override
    public void onAzimuthChanged(float degree) {
        // Every heading is also stored as the shared compass heading, not only drawn.
        this.compassView.setHed(degree);
        MainActivity.state.setCompassHeading(degree);
    }

    /**
     * Static accessor that the anonymous click listeners use to reach the fragment's compass view.
     */
    public static Compass getCompassView(CompassFragment2 fragment) {
        return fragment.compassView;
    }
}
