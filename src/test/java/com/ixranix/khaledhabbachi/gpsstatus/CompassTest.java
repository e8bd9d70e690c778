/*
 * Drives the compass screens by sending accelerometer and magnetometer readings through the
 * Robolectric SensorManager. It then reads back the shared MainActivity.state, view visibility and
 * what the Compass views draw. Most tests start through startWithoutHints, which prepares a device
 * with a compass, launches it and closes the calibration hint that would otherwise sit on top.
 * Drawn output is checked as the list of strings from Device.drawnText, where circles and lines
 * appear as their ARGB colour in hex. Two tests build their input directly: a GNSS status checks
 * the satellite toggles, and a private CompassSensor checks angle averaging across north.
 */
package com.ixranix.khaledhabbachi.gpsstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.location.GnssStatus;
import android.view.View;
import android.widget.TextView;

import com.ixranix.khaledhabbachi.gpsstatus.fragment.MainFragment;
import com.ixranix.khaledhabbachi.gpsstatus.serviceAndInterface.orientation.CompassListener;
import com.ixranix.khaledhabbachi.gpsstatus.serviceAndInterface.orientation.CompassSensor;
import com.ixranix.khaledhabbachi.gpsstatus.view.viewcompass.Compass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The compass screens, fed through the platform SensorManager. */
@RunWith(RobolectricTestRunner.class)
public class CompassTest {

    // flat phone whose top points east: the horizontal field runs along -x
    private static void headEast(int readings) {
        // Each pair sends gravity straight down z, so the phone lies flat, and then the field.
        // Readings are repeated because the reported azimuth is averaged, as
        // anglesAverageAcrossNorth shows.
        for (int i = 0; i < readings; i++) {
            Device.sense(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
            Device.sense(Sensor.TYPE_MAGNETIC_FIELD, -20, 0, -40);
        }
        // Idle runs whatever the readings queued on the main looper before the caller asserts.
        Device.idle();
    }

    private static MainActivity startWithoutHints() {
        Device.prepare(true);
        MainActivity activity = Device.launch().get();
        // A launch with a compass shows the calibration hint (see startHintsAndDontShowAgain).
        // Dismissing it keeps later dialog lookups and clicks from meeting it.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return activity;
    }

    @Test
    public void headingFromTheSensorsTurnsTheDial() {
        MainActivity activity = startWithoutHints();
        headEast(5);
        // With the field at (-20, 0, -40), the horizontal part points along -x, which for a flat
        // phone gives azimuth 90, east, within 0.5 degrees.
        assertEquals(90, MainActivity.state.getCompassHeading(), 0.5);
        // The dial draws the heading as text, so "90°" among the drawn strings shows that the
        // sensor value reached the view.
        assertTrue(Device.drawnText(activity.findViewById(R.id.compassView)).contains("90°"));
    }

    @Test
    public void fieldStrengthSetsTheTextAndTheErrorMark() {
        MainActivity activity = startWithoutHints();
        TextView text = activity.findViewById(R.id.tv_MagneticField);
        View mark = activity.findViewById(R.id.iv_MagneticField);
        Device.sense(Sensor.TYPE_MAGNETIC_FIELD, 30, 40, 0);
        Device.idle();
        // The magnitude of (30, 40, 0) is sqrt(900 + 1600) = 50, shown with one decimal.
        assertEquals("Magnetic Field 50.0 µT", text.getText().toString());
        assertEquals(View.GONE, mark.getVisibility());
        // 0.7 µT or less is jitter
        Device.sense(Sensor.TYPE_MAGNETIC_FIELD, 30, 40.5f, 0);
        // (30, 40.5, 0) has a magnitude of about 50.40, only 0.40 from the shown 50.0, so the text
        // is left as it was.
        assertEquals("Magnetic Field 50.0 µT", text.getText().toString());
        Device.sense(Sensor.TYPE_MAGNETIC_FIELD, 30, 40, 40.5f);
        // (30, 40, 40.5) gives sqrt(4140.25) ≈ 64.35, a change of about 14, so the text updates to
        // 64.3.
        assertEquals("Magnetic Field 64.3 µT", text.getText().toString());
        // outside 1..70 µT
        Device.sense(Sensor.TYPE_MAGNETIC_FIELD, 0, 0, 70.9f);
        // 70.9 lies above 70, so the error mark shows and the dial draws a red circle (ffff0000).
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertTrue(Device.drawnText(activity.findViewById(R.id.compassView)).contains("circle ffff0000"));
        Device.sense(Sensor.TYPE_MAGNETIC_FIELD, 0, 0, 70f);
        // Exactly 70 still counts as normal, so the upper bound is inclusive.
        assertEquals(View.GONE, mark.getVisibility());
        Device.sense(Sensor.TYPE_MAGNETIC_FIELD, 0, 0, 0.2f);
        // 0.2 is under the lower bound of 1, so the mark comes back.
        assertEquals(View.VISIBLE, mark.getVisibility());

        // Tapping the mark opens a warning, and its positive button leads on to the calibration
        // dialog.
        mark.performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Abnormal magnetic field", shadowOf(warning).getTitle().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals("Calibrate the compass", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void togglesOfTheCompassScreen() {
        MainActivity activity = startWithoutHints();
        // A fix with no speed and 5 m accuracy, so the screen has a position as well as
        // satellites.
        Device.fix(36.75, 3.06, -1, 5);
        // Three satellites, ids 12 (GPS), 70 (GLONASS) and 5 (Galileo). The dial draws each one by
        // its id.
        shadowOf(Device.locationManager()).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 40, 45, 90, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 70, 30, 45, 180, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GALILEO, 5, 45, 45, 270, true, true, false, false, 0, false, 0)
                .build());
        Device.idle();
        Compass compass = activity.findViewById(R.id.compassView);
        List<String> drawn = Device.drawnText(compass);
        assertTrue(drawn.contains("12") && drawn.contains("70") && drawn.contains("5"));
        assertFalse(drawn.contains("circle ffffff00"));
        assertFalse(drawn.contains("line ff00ff00"));
        activity.findViewById(R.id.btgps).performClick();
        activity.findViewById(R.id.btglonass).performClick();
        drawn = Device.drawnText(compass);
        // btgps and btglonass each hide their constellation: 12 and 70 vanish while Galileo's 5
        // stays.
        assertFalse(drawn.contains("12") || drawn.contains("70"));
        assertTrue(drawn.contains("5"));
        activity.findViewById(R.id.btoutre).performClick();
        // btoutre hides the remaining constellation. A second btgps click brings 12 back, so these
        // buttons toggle rather than only hide.
        assertFalse(Device.drawnText(compass).contains("5"));
        activity.findViewById(R.id.btgps).performClick();
        assertTrue(Device.drawnText(compass).contains("12"));
        // the sun and moon paths (yellow and grey marks), the direction to Mecca (a green line)
        activity.findViewById(R.id.btDegree).performClick();
        activity.findViewById(R.id.btGps).performClick();
        drawn = Device.drawnText(compass);
        assertTrue(drawn.contains("circle ffffff00") || drawn.contains("circle ffcccccc"));
        assertTrue(drawn.contains("line ff00ff00"));
    }

    @Test
    public void togglesOfTheMapScreen() {
        MainActivity activity = startWithoutHints();
        MainFragment main = (MainFragment) activity.getFragmentManager().findFragmentById(R.id.id_Fragment);
        main.getView().findViewById(R.id.map).performClick();
        Device.idle();
        // The map screen has its own Compass, compassNet, which gets the same sensor readings as
        // the main dial.
        Compass compass = activity.findViewById(R.id.compassNet);
        headEast(5);
        // 80 µT is outside 1..70, so the shared error mark shows and the map compass draws the
        // value with one decimal.
        Device.sense(Sensor.TYPE_MAGNETIC_FIELD, 0, 0, 80);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_MagneticField).getVisibility());
        assertTrue(Device.drawnText(compass).contains("80.0 µT"));
        // Units are forced to 0 first, so the 1 read afterwards can only come from the btDegree
        // click.
        MainActivity.state.setSpeedUnits(0);
        activity.findViewById(R.id.btDegree).performClick();
        assertEquals(1, MainActivity.state.getSpeedUnits());
        activity.findViewById(R.id.btTrue).performClick();
        assertTrue(compass.isTrueHeading());
        activity.findViewById(R.id.btGps).performClick();
        assertTrue(compass.isGPSHeading());
    }

    @Test
    public void startHintsAndDontShowAgain() {
        Device.prepare(true);
        Device.launch();
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Calibrate the compass", shadowOf(hint).getTitle().toString());
        // The negative button is the don't-show-again choice. Idle lets that choice be stored
        // before the next launch.
        hint.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle();
        // reset clears the latest dialog, so the assertNull after the next launch sees only
        // dialogs opened by that launch.
        ShadowAlertDialog.reset();
        Device.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With the compass feature turned off, the start hint becomes the Attention dialog, which
        // has its own don't-show-again setting.
        shadowOf(Device.app().getPackageManager()).setSystemFeature(
                android.content.pm.PackageManager.FEATURE_SENSOR_COMPASS, false);
        MainActivity activity = Device.launch().get();
        hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Attention", shadowOf(hint).getTitle().toString());
        hint.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle();
        ShadowAlertDialog.reset();
        Device.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // the menu shows the hint that fits
        activity.onContextItemSelected(new RoboMenuItem(R.id.nav_compass));
        assertEquals("Attention", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void anglesAverageAcrossNorth() {
        MainActivity activity = startWithoutHints();
        final float[] azimuth = new float[1];
        // A CompassSensor of its own, built on the activity, lets the test record each azimuth it
        // reports without going through the app's screens.
        CompassSensor sensor = new CompassSensor(new CompassListener() {
            @Override
            public void onAzimuthChanged(float value) {
                azimuth[0] = value;
            }

            @Override
            public void onMagnitudeChanged(float magnitude) {
            }
        }, activity);
        sensor.start();
        // the horizontal field of a phone heading a degrees runs along (-sin a, cos a)
        double west = Math.toRadians(-1), east = Math.toRadians(1);
        for (int i = 0; i < 10; i++) {
            Device.sense(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
            Device.sense(Sensor.TYPE_MAGNETIC_FIELD, (float) (-20 * Math.sin(west)), (float) (20 * Math.cos(west)), -40);
        }
        // Ten readings at -1 degree settle the average at 359.
        assertEquals(359, azimuth[0], 0.5);
        // Forty readings at +1 degree pull the average across north step by step. Each value must
        // stay near north, never near 180.
        for (int i = 0; i < 40; i++) {
            Device.sense(Sensor.TYPE_MAGNETIC_FIELD, (float) (-20 * Math.sin(east)), (float) (20 * Math.cos(east)), -40);
            // never the naive mean of 359 and 1
            assertTrue(azimuth[0] > 358.5 || azimuth[0] < 1.5);
        }
        // By the fortieth reading the average has reached 1 degree.
        assertEquals(1, azimuth[0], 0.5);
        sensor.stop();
    }
}
