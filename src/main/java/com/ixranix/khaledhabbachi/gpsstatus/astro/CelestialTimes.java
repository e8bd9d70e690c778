/*
 * Builds a day of sun and moon rise times and gives the local magnetic declination.
 * addSunMoonTimes walks the 24 hours of the current local day, converts each hour to a Julian day
 * with its delta-T correction, builds a SunMoonPosition from it, and appends each rise whose hour
 * is positive to the caller's lists. magneticDeclination hands the position and the current time
 * to Android's GeomagneticField.
 */
package com.ixranix.khaledhabbachi.gpsstatus.astro;

import android.hardware.GeomagneticField;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public final class CelestialTimes {
    public CelestialTimes() {
        super();
    }

    /**
     * Appends to the given lists and never clears them, so entries already in them stay in front
     * of the new ones; each list gets at most 24 entries, one per hourly sample.
     */
    public void addSunMoonTimes(List<BodyPosition> resSun, List<BodyPosition> resMoon, double latitude, double longitude, double altitude) {
        GregorianCalendar cal = new GregorianCalendar();
        // One sample for every hour of the current day
        int n = 0;
        while (n <= 23) {
            // The date and time zone come from the device clock.
            cal.set(Calendar.HOUR_OF_DAY, n);
            // Minute and second are reset so each sample falls on the top of hour n of the
            // calendar's current date.
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            // deltaT is derived from the same Julian day, so both values always describe the same
            // instant.
            double jd = AstroUtils.astro.toJulianDay(cal);
            double deltaT = AstroUtils.astro.deltaT(jd);
            SunMoonPosition position = new SunMoonPosition(jd, latitude, longitude, altitude, deltaT);
            BodyPosition moonRise = position.getMoonRise();
            BodyPosition sunRise = position.getSunRise();
            // A rise is kept only when its hour is strictly positive; an hour of exactly 0 or a
            // negative hour is dropped.
            if (moonRise.getHour() > 0.d) {
                resMoon.add(moonRise);
            }
            if (sunRise.getHour() > 0.d) {
                resSun.add(sunRise);
            }
            n++;
        }
    }

    /**
     * Arguments are narrowed to float for GeomagneticField, which expects altitude in metres and
     * returns the declination in degrees for the current wall-clock time.
     */
    public float magneticDeclination(double magneticLatitude, double magneticLongitude, double magneticAltitude) {
        return new GeomagneticField((float) magneticLatitude, (float) magneticLongitude, (float) magneticAltitude, new Date().getTime()).getDeclination();
    }
}
