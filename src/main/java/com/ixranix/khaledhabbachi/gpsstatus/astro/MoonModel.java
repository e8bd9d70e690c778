/*
 * Computes the moon's apparent right ascension, declination and distance from the earth's centre
 * for a UT Julian day. getCoords sums the periodic terms of the two tables over four arguments
 * built from t, then adds a few further terms. It then turns the ecliptic place into equatorial
 * coordinates through EquatorialCoords.fromEcliptic. MoonTimes calls it again and again while
 * searching for rise, transit and set, so each call stands alone and the model keeps no state
 * between calls.
 */
package com.ixranix.khaledhabbachi.gpsstatus.astro;

/**
 * The moon's apparent place from the main periodic terms of the lunar theory (a few hundredths of
 * a degree).
 */
public final class MoonModel {
    // D, M, M', F and the coefficients of longitude (1e-6 degree) and distance (1e-3 km)
    private static final int[][] LR = {
            {0, 0, 1, 0, 6288774, -20905355}, {2, 0, -1, 0, 1274027, -3699111},
            {2, 0, 0, 0, 658314, -2955968}, {0, 0, 2, 0, 213618, -569925},
            {0, 1, 0, 0, -185116, 48888}, {0, 0, 0, 2, -114332, -3149},
            {2, 0, -2, 0, 58793, 246158}, {2, -1, -1, 0, 57066, -152138},
            {2, 0, 1, 0, 53322, -170733}, {2, -1, 0, 0, 45758, -204586},
            {0, 1, -1, 0, -40923, -129620}, {1, 0, 0, 0, -34720, 108743},
            {0, 1, 1, 0, -30383, 104755}, {2, 0, 0, -2, 15327, 10321},
            {0, 0, 1, 2, -12528, 0}, {0, 0, 1, -2, 10980, 79661},
            {4, 0, -1, 0, 10675, -34782}, {0, 0, 3, 0, 10034, -23210},
            {4, 0, -2, 0, 8548, -21636}, {2, 1, -1, 0, -7888, 24208},
            {2, 1, 0, 0, -6766, 30824}, {1, 0, -1, 0, -5163, -8379},
            {1, 1, 0, 0, 4987, -16675}, {2, -1, 1, 0, 4036, -12831},
            {2, 0, 2, 0, 3994, -10445}, {4, 0, 0, 0, 3861, -11650},
            {2, 0, -3, 0, 3665, 14403}, {0, 1, -2, 0, -2689, -7003},
    };
    // D, M, M', F and the coefficients of latitude (1e-6 degree)
    private static final int[][] B = {
            {0, 0, 0, 1, 5128122}, {0, 0, 1, 1, 280602}, {0, 0, 1, -1, 277693},
            {2, 0, 0, -1, 173237}, {2, 0, -1, 1, 55413}, {2, 0, -1, -1, 46271},
            {2, 0, 0, 1, 32573}, {0, 0, 2, 1, 17198}, {2, 0, 1, -1, 9266},
            {0, 0, 2, -1, 8822}, {2, -1, 0, -1, 8216}, {2, 0, -2, -1, 4324},
            {2, 0, 1, 1, 4200}, {2, 1, 0, -1, -3359},
    };

    public final EquatorialCoords getCoords(double jd, double deltaT) {
        // Julian centuries of terrestrial time from 2451545.0: dividing deltaT in seconds by 86400
        // turns it into days, so jd 2451545 with deltaT 64 gives a t of about 2.03e-8.
        double t = (jd + deltaT / 86400.d - 2451545.d) / 36525.d;
        // The mean longitude stays in degrees because it is only added to the sums at the end; the
        // four arguments below go straight to radians for the sine and cosine terms.
        double lp = 218.3164477d + 481267.88123421d * t - 0.0015786d * t * t;
        double d = Math.toRadians(297.8501921d + 445267.1114034d * t - 0.0018819d * t * t);
        double m = Math.toRadians(357.5291092d + 35999.0502909d * t - 0.0001536d * t * t);
        double mp = Math.toRadians(134.9633964d + 477198.8675055d * t + 0.0087414d * t * t);
        double f = Math.toRadians(93.2720950d + 483202.0175233d * t - 0.0036539d * t * t);
        double a1 = Math.toRadians(119.75d + 131.849d * t);
        double a2 = Math.toRadians(53.09d + 479264.290d * t);
        double a3 = Math.toRadians(313.45d + 481266.484d * t);
        // Scales the terms that depend on the sun's anomaly: each row is multiplied by e raised to
        // the absolute multiple of M, so rows with M of 1 or -1 get e and rows with 0 get 1.
        double e = 1 - 0.002516d * t - 0.0000074d * t * t;
        double sl = 0, sr = 0, sb = 0;
        for (int[] row : LR) {
            double arg = row[0] * d + row[1] * m + row[2] * mp + row[3] * f;
            double factor = Math.pow(e, Math.abs(row[1]));
            sl += factor * row[4] * Math.sin(arg);
            // Distance terms use the cosine of the same argument; sl stays in millionths of a
            // degree and sr in thousandths of a kilometre until the end.
            sr += factor * row[5] * Math.cos(arg);
        }
        for (int[] row : B) {
            double arg = row[0] * d + row[1] * m + row[2] * mp + row[3] * f;
            sb += Math.pow(e, Math.abs(row[1])) * row[4] * Math.sin(arg);
        }
        double lpr = Math.toRadians(lp);
        // Further longitude terms from a1, a2 and the mean longitude less F, in the same
        // millionths of a degree as the table sum.
        sl += 3958 * Math.sin(a1) + 1962 * Math.sin(lpr - f) + 318 * Math.sin(a2);
        sb += -2235 * Math.sin(lpr) + 382 * Math.sin(a3) + 175 * Math.sin(a1 - f) + 175 * Math.sin(a1 + f)
                + 127 * Math.sin(lpr - mp) - 115 * Math.sin(lpr + mp);
        double omega = Math.toRadians(125.04452d - 1934.136261d * t);
        // Apparent longitude is the table sum scaled to degrees, plus a nutation term from the
        // node omega.
        double longitude = lp + sl / 1000000.d - 0.00478d * Math.sin(omega);
        double eps = 23.439291d - 0.0130042d * t + 0.00256d * Math.cos(omega);
        // Latitude leaves millionths of a degree. Distance is 385000.56 km plus sr in kilometres,
        // so a zero sum gives 385000.56.
        return EquatorialCoords.fromEcliptic(longitude, sb / 1000000.d, eps, 385000.56d + sr / 1000.d);
    }

    public final BodyModel toBodyModel(EquatorialCoords coords, double jd, double deltaT) {
        return new BodyModel(coords);
    }
}
