package com.ixranix.khaledhabbachi.gpsstatus.astro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Sun and moon against published almanac values: Paul Schlyter's rise and set tables
 * (stjarnhimlen.se) for Sundsvall, 1 January 2001, and Östersund, 1 January 2021, in Swedish
 * normal time (UT+1).
 */
public class AstroTest {
    /**
     * Tolerance in hours: 2 / 60 is about 0.0333 h.
     */
    private static final double TWO_MINUTES = 2 / 60.d;

    private static double jd(int year, int month, int day, int hour, String zone) {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone(zone));
        calendar.clear();
        // Calendar months start at 0, hence month - 1. clear() also zeroes the milliseconds, so
        // the time is exactly hour:00:00 in that zone.
        calendar.set(year, month - 1, day, hour, 0, 0);
        return AstroUtils.astro.toJulianDay(calendar);
    }

    private static double hours(int h, int m) {
        return h + m / 60.d;
    }

    /**
     * Sun times come back as transit, rise, set (11:54 is Sundsvall's noon), which is why the
     * expected arrays are not in clock order.
     */
    private static void assertTimes(double lat, double lon, double jd, double[] sun, double[] moon) {
        double[] times = new double[3];
        // The last argument is the zone offset in hours, 1 for UT+1, so results are local clock
        // hours.
        new SunTimes().computeTimes(times, jd, lat, lon, 1f);
        for (int i = 0; i < 3; i++) assertEquals("sun " + i, sun[i], times[i], TWO_MINUTES);
        double[] moonTimes = new MoonTimes().computeTimes(jd, lat, lon, 1f, 10, 1010, 0, true);
        for (int i = 0; i < 3; i++) assertEquals("moon " + i, moon[i], moonTimes[i], TWO_MINUTES);
    }

    @Test
    public void sunAndMoonTimesMatchTheAlmanac() {
        // Sundsvall 62.392 N 17.290 E: sun 9:18, 11:54, 14:31; moon 11:47, 17:02, 22:33
        assertTimes(62.392, 17.290, jd(2001, 1, 1, 12, "GMT+01:00"),
                new double[]{hours(11, 54), hours(9, 18), hours(14, 31)},
                new double[]{hours(11, 47), hours(17, 2), hours(22, 33)});
        // Östersund 63.178 N 14.635 E: sun 9:39, 12:05, 14:32; moon 16:56, 1:43, 11:34
        assertTimes(63.178, 14.635, jd(2021, 1, 1, 12, "GMT+01:00"),
                new double[]{hours(12, 5), hours(9, 39), hours(14, 32)},
                new double[]{hours(16, 56), hours(1, 43), hours(11, 34)});
    }

    @Test
    public void moonIlluminationFollowsThePhase() {
        // new moon 2024-01-11 11:57 UT, full moon 2024-01-25 17:54 UT
        double newMoon = jd(2024, 1, 11, 12, "UTC");
        double fullMoon = jd(2024, 1, 25, 18, "UTC");
        // Noon samples fall within about an hour of each event, well inside the 0.02 tolerance.
        assertEquals(0, new SunMoonPosition(newMoon, 0, 0, 0, AstroUtils.astro.deltaT(newMoon)).getMoonIllumination(), 0.02);
        assertEquals(1, new SunMoonPosition(fullMoon, 0, 0, 0, AstroUtils.astro.deltaT(fullMoon)).getMoonIllumination(), 0.02);
    }

    @Test
    public void directionToMecca() {
        // published qibla: London 119.0, New York 58.5 degrees from north
        assertEquals(119.0, new SunMoonPosition(2451545, 51.5074, -0.1278, 0, 64).getQibla().getQibla(), 1);
        assertEquals(58.5, new SunMoonPosition(2451545, 40.7128, -74.0060, 0, 64).getQibla().getQibla(), 1);
    }

    @Test
    public void sunMoonPathsHoldOnlyHoursAboveTheHorizon() {
        TimeZone saved = TimeZone.getDefault();
        try {
            // the device clock's day, in London's zone; the midnight sample is 0 and never kept
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
            List<BodyPosition> sun = new ArrayList<>();
            List<BodyPosition> moon = new ArrayList<>();
            new CelestialTimes().addSunMoonTimes(sun, moon, 51.5, -0.13, 0);
            assertFalse(sun.isEmpty());
            for (BodyPosition p : sun) {
                // Altitudes just below zero still pass, so points right at the horizon are kept.
                assertTrue(p.getAltitude() > -0.1);
                // never at night: London's sun is down before 3:00 and after 22:00 all year
                assertTrue(p.getHour() > 3 && p.getHour() < 22);
            }
            // Hour 0 is the midnight sample, which must never appear.
            for (BodyPosition p : moon) assertTrue(p.getAltitude() > -0.1 && p.getHour() > 0);
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
