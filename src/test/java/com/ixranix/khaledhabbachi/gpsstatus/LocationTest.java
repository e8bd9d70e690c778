/*
 * Feeds fixes, GNSS status and first-fix events through Robolectric's shadow LocationManager. It
 * checks the shared MainActivity.state and what the status and speed panels draw. Each test
 * prepares a device with a compass, launches, simulates input and idles the main looper before
 * asserting. panel opens one of the main fragment's small views and returns the view of the
 * fragment that then fills the fr1 slot, so its drawn text can be read. Other tests cover saving
 * across destroy, the disabled-GPS prompt, the ten-second fixed rule, the accuracy grade and speed
 * units.
 */
package com.ixranix.khaledhabbachi.gpsstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.RadioButton;

import com.ixranix.khaledhabbachi.gpsstatus.astro.CelestialTimes;
import com.ixranix.khaledhabbachi.gpsstatus.fragment.MainFragment;
import com.ixranix.khaledhabbachi.gpsstatus.view.ViewState;
import com.ixranix.khaledhabbachi.gpsstatus.view.viewgpsstat.GpsTextViewGps;
import com.ixranix.khaledhabbachi.gpsstatus.view.viewspeed.GpsSpeedView;
import com.ixranix.khaledhabbachi.gpsstatus.view.viewspeed.GpsTextViewSpeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Location, satellites and speed, fed through the platform LocationManager. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * Clicking a small view swaps the child fragment in fr1. Idle lets that fragment change run
     * before its view is looked up.
     */
    private static View panel(MainActivity activity, int smallView) {
        MainFragment main = (MainFragment) activity.getFragmentManager().findFragmentById(R.id.id_Fragment);
        main.getView().findViewById(smallView).performClick();
        Device.idle();
        return main.getChildFragmentManager().findFragmentById(R.id.fr1).getView();
    }

    @Test
    public void gpsFixFillsThePosition() {
        Device.prepare(true);
        MainActivity activity = Device.launch().get();
        // Speed -1 leaves the fix without a speed. Accuracy 6 is the only sample, so the average
        // accuracy is 6.
        Device.fix(36.7501, 3.0601, -1, 6);
        assertEquals(36.7501, MainActivity.state.getLatitude(), 1e-9);
        assertEquals(3.0601, MainActivity.state.getLongitude(), 1e-9);
        assertEquals(120, MainActivity.state.getAltitude(), 1e-9);
        assertEquals(6, MainActivity.state.getAverageAccuracy(), 1e-6);
        // The declination is computed for the fix's latitude and longitude and Device.fix's
        // constant 120 m altitude.
        assertEquals(new CelestialTimes().magneticDeclination(36.7501, 3.0601, 120), MainActivity.state.getMagneticField(), 1e-6);
        // The address holds the coordinates to two decimals, so 36.7501 becomes 36.75.
        assertEquals("(36.75 ; 3.06), ", MainActivity.state.getAddress());
        // The progress bar that is visible at start is hidden once a fix arrives.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_progressBar).getVisibility());
    }

    @Test
    public void fusedLocationFillsThePositionAndDeliversUpdates() {
        Device.prepare(true);
        Location last = new Location(LocationManager.GPS_PROVIDER);
        last.setLatitude(48.85);
        last.setLongitude(2.35);
        last.setTime(System.currentTimeMillis());
        // The last known GPS location is set before launch, so start-up reads 48.85 without any
        // fix being simulated.
        shadowOf(Device.locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        ActivityController<MainActivity> controller = Device.launch();
        assertEquals(48.85, MainActivity.state.getLatitude(), 1e-9);
        // paused, the activity's own GPS listener is gone; the fused one stays registered
        controller.pause();
        Device.fix(45.0, 5.0, -1, 5);
        assertEquals(45.0, MainActivity.state.getLatitude(), 1e-9);
        assertEquals(5.0, MainActivity.state.getLongitude(), 1e-9);
    }

    @Test
    public void positionAndUnitsAreSavedOnDestroyAndRestored() {
        Device.prepare(true);
        ActivityController<MainActivity> controller = Device.launch();
        Device.fix(36.75, 3.06, -1, 5);
        // Units change after the fix and before destroy, then reset to 0, so reading 1 after the
        // relaunch shows the value came back from what was saved on destroy.
        MainActivity.state.setSpeedUnits(1);
        controller.pause().stop().destroy();
        MainActivity.state.setSpeedUnits(0);
        Device.launch();
        assertEquals(36.75, MainActivity.state.getLatitude(), 1e-4);
        assertEquals(1, MainActivity.state.getSpeedUnits());
        assertEquals("(36.75 ; 3.06), ", MainActivity.state.getAddress());
        // 3.06f is the float form of 3.06. Together with the 120 m altitude, the recomputed
        // declination must match within 1e-3.
        assertEquals(new CelestialTimes().magneticDeclination(MainActivity.state.getLatitude(), 3.06f, 120),
                MainActivity.state.getMagneticField(), 1e-3);
    }

    @Test
    public void gpsDisabledOnAFreshStartAsksToEnableIt() {
        Device.prepare(true);
        shadowOf(Device.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Device.launch();
        // Every shown dialog is searched, because the compass calibration hint also opens at
        // launch and may be the latest one.
        List<android.app.Dialog> dialogs = ShadowAlertDialog.getShownDialogs();
        boolean asked = false;
        for (android.app.Dialog dialog : dialogs) {
            if (shadowOf((AlertDialog) dialog).getMessage().toString().contains("GPS is disabled")) {
                asked = true;
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                Device.idle();
                assertFalse(dialog.isShowing());
            }
        }
        assertTrue(asked);
    }

    @Test
    public void gnssStatusFillsTheSatellitesAndTheStatusScreen() {
        Device.prepare(true);
        MainActivity activity = Device.launch().get();
        // Satellite 12 is used in the fix and 70 is not. The values after each id are the signal
        // in dB-Hz (42 and 18), then elevation and azimuth.
        GnssStatus status = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 42, 60, 90, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 70, 18, 20, 200, false, true, false, false, 0, false, 0)
                .build();
        shadowOf(Device.locationManager()).simulateGnssStatus(status);
        Device.idle();
        assertEquals(2, MainActivity.state.getSatellites().size());
        ViewState first = MainActivity.state.getSatellites().get(0);
        assertEquals(12, first.getSvid());
        assertEquals(GnssStatus.CONSTELLATION_GPS, first.getConstellation());
        assertEquals(42, first.getSnr(), 1e-6);
        assertEquals(60, first.getElevation(), 1e-6);
        assertEquals(90, first.getAzimuth(), 1e-6);
        assertTrue(first.isUsed());
        assertFalse(MainActivity.state.getSatellites().get(1).isUsed());
        assertEquals(1, MainActivity.state.getSatellitesUsed());
        // One satellite used out of two in view.
        assertEquals(2, MainActivity.state.getSatellitesInView());
        assertTrue(MainActivity.state.getRunning());
        // Running follows the status callback, but fixed stays false while no location has
        // arrived.
        assertFalse(MainActivity.state.getFixed());

        Device.fix(36.75, 3.06, -1, 5);
        // The same status is sent again after the fix, and only then is fixed expected to be true.
        shadowOf(Device.locationManager()).simulateGnssStatus(status);
        Device.idle();
        assertTrue(MainActivity.state.getFixed());

        View status2 = panel(activity, R.id.gpsstatuspetit);
        // Child 1 of the status panel is the text view. "1/2" is satellites used over satellites
        // in view, and "5 m" is the fix accuracy.
        GpsTextViewGps text = (GpsTextViewGps) ((android.view.ViewGroup) status2).getChildAt(1);
        List<String> drawn = Device.drawnText(text);
        assertTrue(drawn.contains("GPS : "));
        assertTrue(drawn.contains("fix"));
        assertTrue(drawn.contains("Satellites : 1/2"));
        assertTrue(drawn.contains("Error : 5 m"));
        // 36.75 degrees is 36° plus 0.75 × 60 = 45 minutes and 0 seconds, north.
        assertTrue(drawn.contains("Lat : 36°45'0\" N"));
        // one bar per satellite with signal: ids and values under and over the bars
        List<String> bars = Device.drawnText(status2.findViewById(R.id.GpsStatusViewMain));
        // Signal values are drawn with one decimal, so 42 becomes "42.0".
        assertTrue(bars.contains("12") && bars.contains("70") && bars.contains("42.0") && bars.contains("18.0"));
    }

    @Test
    public void fixedFollowsTheTenSecondRule() {
        Device.prepare(true);
        Device.launch();
        Location old = new Location(LocationManager.GPS_PROVIDER);
        old.setLatitude(1);
        old.setLongitude(1);
        // A location 11 s old, followed by a status callback, leaves fixed false.
        old.setTime(System.currentTimeMillis() - 11000);
        shadowOf(Device.locationManager()).simulateLocation(old);
        // An empty status triggers the check without adding any satellites.
        shadowOf(Device.locationManager()).simulateGnssStatus(new GnssStatus.Builder().build());
        Device.idle();
        assertFalse(MainActivity.state.getFixed());
        // The same location sent again with a time 9 s old turns fixed true, so the limit lies
        // between 9 and 11 s.
        old.setTime(System.currentTimeMillis() - 9000);
        shadowOf(Device.locationManager()).simulateLocation(old);
        shadowOf(Device.locationManager()).simulateGnssStatus(new GnssStatus.Builder().build());
        Device.idle();
        assertTrue(MainActivity.state.getFixed());
    }

    @Test
    public void gradeThresholdsAndTheTenSampleAverage() {
        Device.prepare(true);
        MainActivity activity = Device.launch().get();
        // A fresh GpsTextViewGps reads the shared state, so setting the state directly changes its
        // grade.
        GpsTextViewGps view = new GpsTextViewGps(activity);
        MainActivity.state.setRunning(false);
        // Not running gives grade 1; running without a fix gives grade 2.
        assertEquals(1, view.getGrade());
        MainActivity.state.setRunning(true);
        MainActivity.state.setFixed(false);
        assertEquals(2, view.getGrade());
        MainActivity.state.setFixed(true);
        // Ten samples of 100 push out the 1000, so only the last ten count: the average is 100 and
        // the grade is 3.
        activity.addAccuracySample(1000);
        for (int i = 0; i < 10; i++) activity.addAccuracySample(100);
        assertEquals(100, MainActivity.state.getAverageAccuracy(), 1e-6);
        assertEquals(3, view.getGrade());
        activity.addAccuracySample(110);
        // One more sample of 110 pushes out a 100: (9 × 100 + 110) / 10 = 101, and the grade turns
        // to -1. So 100 is the highest average that still earns grade 3.
        assertEquals(101, MainActivity.state.getAverageAccuracy(), 1e-6);
        assertEquals(-1, view.getGrade());
    }

    @Test
    public void speedIsShownInTheChosenUnits() {
        Device.prepare(true);
        MainActivity activity = Device.launch().get();
        // 10 m/s with 5 m accuracy; three seconds of looper time pass before the shown speed is
        // read.
        Device.fix(36.75, 3.06, 10, 5);
        Device.idleFor(3000);
        // 10 m/s × 3.6 = 36 km/h.
        assertEquals(36, MainActivity.state.getShownSpeed());
        View speedPanel = panel(activity, R.id.gpsspeedpetit);
        List<String> speed = Device.drawnText(speedPanel.findViewById(R.id.gpsSpeedView));
        assertTrue(speed.contains("36") && speed.contains("km/h"));
        GpsTextViewSpeed text = (GpsTextViewSpeed) ((android.view.ViewGroup) speedPanel).getChildAt(1);
        // 271.6 is shown rounded to 272°. The fix set no bearing, and the course is expected to
        // read 0°.
        MainActivity.state.setCompassHeading(271.6f);
        MainActivity.state.setFixed(true);
        List<String> info = Device.drawnText(text);
        assertTrue(info.contains("Compass : 272°"));
        assertTrue(info.contains("Course : 0°"));
        // No first-fix event has been sent yet, so TTFF shows an underscore.
        assertTrue(info.contains("TTFF : _ s"));
        MainActivity.state.setFixed(false);
        // Without a fix, the course shows " - " in place of a number.
        assertTrue(Device.drawnText(text).contains("Course :  - "));
        shadowOf(Device.locationManager()).simulateGnssStatusFirstFix(2500);
        Device.idle();
        // 2500 ms is shown as 2 s, so the seconds are cut off, not rounded.
        assertTrue(Device.drawnText(text).contains("TTFF : 2 s"));

        activity.onContextItemSelected(new RoboMenuItem(R.id.speedUnits));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Metric is checked because units were 0. Clicking Imperial sets units to 1 at once, with
        // no confirm step.
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioButtonMetric)).isChecked());
        dialog.findViewById(R.id.radioButtonImperial).performClick();
        assertEquals(1, MainActivity.state.getSpeedUnits());
        Device.fix(36.75, 3.06, 10, 5);
        Device.idleFor(3000);
        // The same 10 m/s is about 22.37 mph, shown as 22.
        assertEquals(22, MainActivity.state.getShownSpeed());
        // The label Speed is searched across the whole window, and the screen it opens holds
        // gpsSpeedViewNet.
        Device.tap(Device.content(activity), "Speed");
        GpsSpeedView net = activity.findViewById(R.id.gpsSpeedViewNet);
        List<String> netSpeed = Device.drawnText(net);
        assertTrue(netSpeed.contains("22") && netSpeed.contains("mph"));
    }
}
