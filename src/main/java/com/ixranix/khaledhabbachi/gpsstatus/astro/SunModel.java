/*
 * Computes the sun's apparent right ascension, declination and distance in kilometres for a UT
 * Julian day. SunTimes calls getCoords repeatedly during its rise, transit and set search.
 */
package com.ixranix.khaledhabbachi.gpsstatus.astro;

/**
 * The sun's apparent place from the low-precision solar theory (about 0.01 degree).
 */
public final class SunModel {

    public final EquatorialCoords getCoords(double jd, double deltaT) {
        double t = (jd + deltaT / 86400.d - 2451545.d) / 36525.d;
        double l0 = 280.46646d + 36000.76983d * t + 0.0003032d * t * t;
        double m = Math.toRadians(357.52911d + 35999.05029d * t - 0.0001537d * t * t);
        double e = 0.016708634d - 0.000042037d * t;
        double c = (1.914602d - 0.004817d * t - 0.000014d * t * t) * Math.sin(m)
                + (0.019993d - 0.000101d * t) * Math.sin(2 * m) + 0.000289d * Math.sin(3 * m);
        double omega = Math.toRadians(125.04d - 1934.136d * t);
        double longitude = l0 + c - 0.00569d - 0.00478d * Math.sin(omega);
        double eps = 23.439291d - 0.0130042d * t + 0.00256d * Math.cos(omega);
        // Radius vector in astronomical units from the eccentricity and the true anomaly, m plus
        // c. With e near 0.0167 it stays between about 0.983 and 1.017.
        double au = 1.000001018d * (1 - e * e) / (1 + e * Math.cos(m + Math.toRadians(c)));
        // The sun's ecliptic latitude is taken as 0, and the distance is turned from astronomical
        // units into kilometres.
        return EquatorialCoords.fromEcliptic(longitude, 0.d, eps, au * 149597870.7d);
    }

    public final BodyModel toBodyModel(EquatorialCoords coords, double jd, double deltaT) {
        return new BodyModel(coords);
    }
}
