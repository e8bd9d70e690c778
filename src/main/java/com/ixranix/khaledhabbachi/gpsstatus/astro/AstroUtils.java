package com.ixranix.khaledhabbachi.gpsstatus.astro;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.function.DoubleFunction;

/**
 * Julian days, delta T, sidereal time and the search for rise, transit and set shared by the sun
 * and the moon.
 */
public final class AstroUtils {
    /**
     * The single shared instance; the class holds no state, so every caller can share it.
     */
    public static final AstroUtils astro = new AstroUtils();

    private AstroUtils() {
    }

    /**
     * Julian day (UT) of the calendar's instant; the time zone only changes the fields, not the
     * instant.
     */
    public final double toJulianDay(Calendar calendar) {
        // Millisecond 0 of the epoch is Julian day 2440587.5, so 86400000 ms gives 2440588.5.
        return calendar.getTimeInMillis() / 86400000.d + 2440587.5d;
    }

    /**
     * The instant of a Julian day (UT) in the device's time zone.
     */
    public final Calendar toCalendar(double jd) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(Math.round((jd - 2440587.5d) * 86400000.d));
        return calendar;
    }

    /**
     * TT - UT in seconds, from the Espenak and Meeus polynomials near the present and the long-term
     * parabola elsewhere.
     */
    public final double deltaT(double jd) {
        // Years count from Julian day 2451544.5. For 2020, t = 20 gives 62.92 + 6.44 + 2.24 = 71.6
        // s.
        double year = 2000.d + (jd - 2451544.5d) / 365.2425d;
        double t = year - 2000.d;
        if (year >= 2005.d && year < 2050.d) {
            return 62.92d + 0.32217d * t + 0.005589d * t * t;
        }
        if (year >= 1986.d && year < 2005.d) {
            return 63.86d + 0.3345d * t - 0.060374d * t * t + 0.0017275d * t * t * t
                    + 0.000651814d * t * t * t * t + 0.00002373599d * t * t * t * t * t;
        }
        // Outside 1986 to 2050 a parabola about 1820 applies: 1820 gives -20 s and 2100 gives
        // 230.9 s.
        double u = (year - 1820.d) / 100.d;
        return -20.d + 32.d * u * u;
    }

    /**
     * Local apparent sidereal time in degrees for a UT Julian day and an east longitude.
     */
    final double siderealTime(double jd, double longitude) {
        double t = (jd - 2451545.d) / 36525.d;
        double gmst = 280.46061837d + 360.98564736629d * (jd - 2451545.d) + 0.000387933d * t * t
                - t * t * t / 38710000.d;
        return normalize(gmst + longitude);
    }

    final double normalize(double degrees) {
        // Java's % keeps the dividend's sign, so -30 stays -30 and is lifted to 330, giving [0,
        // 360).
        double d = degrees % 360.d;
        return d < 0 ? d + 360.d : d;
    }

    /**
     * Rise, transit and set in local hours of the local day holding jd, for a body whose place at
     * a UT Julian day coordsAt gives; h0 is the altitude of the centre at rise and set in degrees.
     * A rise or set that does not happen (the body stays up or down) is NaN.
     */
    final double[] riseTransitSet(DoubleFunction<EquatorialCoords> coordsAt, double jd, double latitude,
                                  double longitude, double tzHours, double h0) {
        // Local midnight as a UT Julian day. With tzHours = 1 and jd = 2451545.0,
        // floor(2451544.54) + 0.5 - 1/24 = 2451544.4583, which is 23:00 UT the day before.
        double midnight = Math.floor(jd + tzHours / 24.d - 0.5d) + 0.5d - tzHours / 24.d;
        double[] result = new double[3];
        double phi = Math.toRadians(latitude);
        for (int event = 0; event < 3; event++) {
            // event 0 is the rise (hour angle -H), 1 the transit (0), 2 the set (+H)
            double t = midnight + 0.5d;
            for (int i = 0; i < 12 && !Double.isNaN(t); i++) {
                EquatorialCoords coords = coordsAt.apply(t);
                double delta = Math.toRadians(coords.getDeclination());
                double target = 0.d;
                if (event != 1) {
                    double cosH = (Math.sin(Math.toRadians(h0)) - Math.sin(phi) * Math.sin(delta))
                            / (Math.cos(phi) * Math.cos(delta));
                    // Outside [-1, 1] the body never reaches h0. The NaN ends the loop and stays
                    // NaN in the result. Near the poles the denominator nears zero and pushes cosH
                    // out of range.
                    if (cosH < -1.d || cosH > 1.d) {
                        t = Double.NaN;
                        break;
                    }
                    target = (event - 1) * Math.toDegrees(Math.acos(cosH));
                }
                double hourAngle = siderealTime(t, longitude) - coords.getRightAscension();
                double gap = normalize(hourAngle - target + 180.d) - 180.d;
                // The gap divided by the sidereal rate in degrees per day gives the step in days.
                // The body's own motion is left to later passes, up to 12 in all.
                t -= gap / 360.98564736629d;
            }
            result[event] = (t - midnight) * 24.d;
        }
        return result;
    }
}
