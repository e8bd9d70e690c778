package com.ixranix.khaledhabbachi.gpsstatus.astro;

import java.util.Calendar;

/**
 * A body at its place in the sky, seen from a point on the earth.
 */
public final class BodyModel {
    /**
     * Equatorial radius in kilometres, the same unit as EquatorialCoords' distance.
     */
    private static final double EARTH_RADIUS = 6378.14d;
    private final EquatorialCoords coords;

    public BodyModel(EquatorialCoords coords) {
        this.coords = coords;
    }

    /**
     * Azimuth (from north, eastwards) and altitude in degrees at jd, corrected for parallax; the
     * hour is the local hour of jd while the body is above the horizon (lowered by the dip of an
     * observer at alt metres), 0 while it is below.
     */
    public final BodyPosition riseSet(double lon, double lat, double alt, double jd, double deltaT) {
        double phi = Math.toRadians(lat);
        double delta = Math.toRadians(coords.getDeclination());
        double h = Math.toRadians(AstroUtils.astro.siderealTime(jd, lon) - coords.getRightAscension());
        double altitude = Math.asin(Math.sin(phi) * Math.sin(delta) + Math.cos(phi) * Math.cos(delta) * Math.cos(h));
        // Parallax lowers the altitude by asin(R / distance) times its cosine. On the horizon this
        // is about 0.95 degree for the moon at 385000 km and about 0.0024 for the sun.
        altitude -= Math.asin(EARTH_RADIUS / coords.getDistance()) * Math.cos(altitude);
        double azimuth = Math.atan2(-Math.cos(delta) * Math.sin(h),
                Math.sin(delta) * Math.cos(phi) - Math.cos(delta) * Math.cos(h) * Math.sin(phi));
        double altitudeDegrees = Math.toDegrees(altitude);
        double hour = 0.d;
        // A negative alt counts as 0; at 100 m the horizon drops 0.353 degree. At 14:30 device
        // time, hour is 14.5.
        if (altitudeDegrees > -0.0353d * Math.sqrt(Math.max(0.d, alt))) {
            Calendar calendar = AstroUtils.astro.toCalendar(jd);
            hour = calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) / 60.d;
        }
        return new BodyPosition(AstroUtils.astro.normalize(Math.toDegrees(azimuth)), altitudeDegrees, hour);
    }
}
