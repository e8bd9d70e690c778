/*
 * Launches MainActivity as the tests do and prints, instead of asserting, what it shows, writing a
 * screenshot to target/start.png. When both lat and lon system properties are present, it feeds
 * that fix and lets the app run for three seconds before reading MainActivity.state.
 */
package com.ixranix.khaledhabbachi.gpsstatus;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * The app's start (not a test): launches MainActivity on a device with GPS, a compass and location
 * permission, feeds one fix when -Dlat and -Dlon are given (-Dspeed in m/s), writes
 * target/start.png and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Device.prepare(true);
        MainActivity activity = Device.launch().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Unlike the tests, a launch dialog is optional here: its title is printed and it is
        // dismissed only when present.
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " (dismissed)");
            dialog.dismiss();
        }
        String lat = System.getProperty("lat");
        String lon = System.getProperty("lon");
        if (lat != null && lon != null) {
            Device.fix(Double.parseDouble(lat), Double.parseDouble(lon),
                    Float.parseFloat(System.getProperty("speed", "0")), 5f);
            // Three seconds of simulated time let work posted after the fix, such as the address
            // lookup, finish before the screen and state are read.
            Device.idleFor(3000);
        }
        File png = new File("target/start.png");
        Device.screenshot(Device.content(activity), png);
        System.out.println("screen: " + png.getAbsolutePath());
        System.out.println("position: " + MainActivity.state.getLatitude() + ", " + MainActivity.state.getLongitude()
                + "  altitude " + MainActivity.state.getAltitude() + " m");
        System.out.println("satellites: " + MainActivity.state.getSatellitesUsed() + " used / "
                + MainActivity.state.getSatellitesInView() + " in view");
        System.out.println("speed: " + MainActivity.state.getShownSpeed()
                + (MainActivity.state.getSpeedUnits() == 0 ? " km/h" : " mph"));
        System.out.println("address: " + MainActivity.state.getAddress());
    }
}
