/*
 * Checks the sun and moon panel against SunTimes and MoonTimes for the same place, the panels
 * MainFragment swaps into its fr1 container, and the activity's screen switches. Every test runs
 * with the default zone set to GMT+01:00 and restored afterwards, so panel times can be compared
 * with results computed for zone 1. start() launches the activity and dismisses its launch dialog,
 * show() clicks a small view in MainFragment and returns the fragment then held in fr1, and
 * formatTime() calls the panel's private formatter by reflection so expected and shown times share
 * one formatting.
 */
package com.ixranix.khaledhabbachi.gpsstatus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.location.GnssStatus;
import android.widget.TextView;

import com.ixranix.khaledhabbachi.gpsstatus.Device;
import com.ixranix.khaledhabbachi.gpsstatus.MainActivity;
import com.ixranix.khaledhabbachi.gpsstatus.R;
import com.ixranix.khaledhabbachi.gpsstatus.astro.AstroUtils;
import com.ixranix.khaledhabbachi.gpsstatus.astro.MoonTimes;
import com.ixranix.khaledhabbachi.gpsstatus.astro.SunTimes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/** The sun and moon panel, MainFragment's five panels and the activity's screen switches. */
@RunWith(RobolectricTestRunner.class)
public class PanelsTest {
    /**
     * The JVM default zone before each test, restored in restore() so the fixed zone does not leak
     * into other tests.
     */
    private TimeZone savedZone;

    @Before
    public void zone() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(savedZone);
    }

    private static ActivityController<MainActivity> start() {
        Device.prepare(true);
        ActivityController<MainActivity> controller = Device.launch();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return controller;
    }

    private static MainFragment main(Activity activity) {
        // MainFragment is the fragment in R.id.id_Fragment; the test switches elsewhere assume it
        // is there.
        return (MainFragment) activity.getFragmentManager().findFragmentById(R.id.id_Fragment);
    }

    private static Fragment show(Activity activity, int smallView) {
        main(activity).getView().findViewById(smallView).performClick();
        Device.idle();
        // The returned fragment is whatever fr1 holds after the click, which the tests check by
        // type.
        return main(activity).getChildFragmentManager().findFragmentById(R.id.fr1);
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private static String formatTime(SalatTimeFragment fragment, double hours) throws Exception {
        Method format = SalatTimeFragment.class.getDeclaredMethod("formatTime", double.class);
        format.setAccessible(true);
        return (String) format.invoke(fragment, hours);
    }

    // the panel's times against the astro results of the place in the zone, offset days from today
    private static void assertTimes(SalatTimeFragment panel, int offset, float zone) throws Exception {
        // The Julian day of the current moment in UTC, moved by whole days; for example offset -7
        // is a week back.
        double jd = AstroUtils.astro.toJulianDay(new GregorianCalendar(TimeZone.getTimeZone("UTC"))) + offset;
        double[] sun = new double[3];
        new SunTimes().computeTimes(sun, jd, 36.753, 3.0601, zone);
        // The argument order matches the panel's own call, so both sides get the same numbers.
        double[] moon = new MoonTimes().computeTimes(jd, 36.753, 3.0601, zone, 25, 1010, 120, true);
        assertEquals(formatTime(panel, sun[0]), text(panel, R.id.tv_the_meridian));
        assertEquals(formatTime(panel, sun[1]), text(panel, R.id.tv_sunrise));
        assertEquals(formatTime(panel, sun[2]), text(panel, R.id.tv_sunset));
        assertEquals(formatTime(panel, moon[0]), text(panel, R.id.tv_moonrise));
        // The moon's second time is the one written into tv_moon_phase.
        assertEquals(formatTime(panel, moon[1]), text(panel, R.id.tv_moon_phase));
        assertEquals(formatTime(panel, moon[2]), text(panel, R.id.tv_moonset));
    }

    // the panel against the astro results of the place for the day at offset days from today
    private static void assertDay(SalatTimeFragment panel, int offset) throws Exception {
        assertTimes(panel, offset, 1f);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, offset);
        // The date line reads, for example, "Monday 01 January 2024".
        assertEquals(String.format(Locale.ENGLISH, "%1$tA %1$td %1$tB %1$tY", day), text(panel, R.id.tv_gregorian_calendar));
    }

    @Test
    public void sunAndMoonPanelShowsTheDayAndPagesBackSevenDaysAtMost() throws Exception {
        MainActivity activity = start().get();
        Device.fix(36.753, 3.0601, -1, 5);
        // Two GPS satellites, of which only svid 3 is used in the fix, so the panel shows "1/2".
        shadowOf(Device.locationManager()).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 30, 40, 50, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 30, 40, 90, true, true, false, false, 0, false, 0)
                .build());
        Device.idle();
        SalatTimeFragment panel = (SalatTimeFragment) show(activity, R.id.btnweather);
        assertDay(panel, 0);
        // Seconds are cut, not rounded: 36.753 degrees is 45.18 minutes, and 0.18 minutes is 10.8
        // seconds, shown as 10.
        assertEquals("36°45'10\" N", text(panel, R.id.tvLatitude));
        assertEquals("3°3'36\" E", text(panel, R.id.tvLongitude));
        assertEquals("120 m", text(panel, R.id.tvAltitude));
        assertEquals("1/2", text(panel, R.id.tvSatellites));
        assertEquals("5 m", text(panel, R.id.tvError));
        assertTrue(text(panel, R.id.tvDeclination).endsWith("°"));
        panel.getView().findViewById(R.id.ivNext).performClick();
        assertDay(panel, 1);
        // Ten presses back from day +1 stop at day -7, the farthest the panel pages back.
        for (int i = 0; i < 10; i++) panel.getView().findViewById(R.id.ivPrevious).performClick();
        assertDay(panel, -7);
    }

    @Test
    public void timesKeepTheHalfHourOfTheZone() throws Exception {
        // Set after the @Before zone and undone by restore(); it checks that the half hour of
        // +05:30 reaches the computation as 5.5.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        MainActivity activity = start().get();
        Device.fix(36.753, 3.0601, -1, 5);
        assertTimes((SalatTimeFragment) show(activity, R.id.btnweather), 0, 5.5f);
    }

    @Test
    public void timeAndDegreeText() throws Exception {
        SalatTimeFragment panel = new SalatTimeFragment();
        assertEquals("06:30", formatTime(panel, 6.5));
        // 5 h 59.99 min rounds up to the next hour, giving 06:00.
        assertEquals("06:00", formatTime(panel, 5 + 59.99 / 60));
        // 23 h 59.99 min rounds to 24:00, which wraps to 00:00.
        assertEquals("00:00", formatTime(panel, 23 + 59.99 / 60));
        MainActivity activity = start().get();
        Device.fix(-33.8568, -151.2153, -1, 5);
        Fragment sydney = show(activity, R.id.btnweather);
        // Negative latitude gives S: 0.8568 degrees is 51.408 minutes, and 0.408 minutes is 24.48
        // seconds, shown as 24.
        assertEquals("33°51'24\" S", text(sydney, R.id.tvLatitude));
        assertEquals("151°12'55\" W", text(sydney, R.id.tvLongitude));
    }

    @Test
    public void panelsSwapIntoFr1AndTheChoiceSurvivesARestart() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        assertTrue(show(activity, R.id.compasspetit) instanceof CompassFragment);
        Fragment status = show(activity, R.id.gpsstatuspetit);
        assertTrue(status instanceof GpsStatusFragment);
        assertTrue(show(activity, R.id.gpsspeedpetit) instanceof GpsSpeedFragment);
        assertTrue(show(activity, R.id.btnweather) instanceof SalatTimeFragment);
        // Showing the status panel again gives back the same fragment instance, not a new one.
        assertSame(status, show(activity, R.id.gpsstatuspetit));
        assertTrue(show(activity, R.id.map) instanceof CompassFragment2);
        controller.pause().stop().destroy();
        MainActivity again = Device.launch().get();
        // After destroy and relaunch, fr1 again holds the last panel chosen.
        assertTrue(main(again).getChildFragmentManager().findFragmentById(R.id.fr1) instanceof CompassFragment2);
    }

    @Test
    public void screenSwitches() {
        MainActivity activity = start().get();
        // Tapping Compass or Map a second time returns to MainFragment; Speed shows
        // GpsSpeedNetFragment, and Status goes back to MainFragment.
        String[] taps = {"Compass", "Compass", "Map", "Map", "Speed", "Status"};
        Class<?>[] shown = {CompassFragment.class, MainFragment.class, CompassFragment2.class, MainFragment.class,
                GpsSpeedNetFragment.class, MainFragment.class};
        for (int i = 0; i < taps.length; i++) {
            Device.tap(Device.content(activity), taps[i]);
            assertEquals(shown[i], activity.getFragmentManager().findFragmentById(R.id.id_Fragment).getClass());
        }
    }
}
