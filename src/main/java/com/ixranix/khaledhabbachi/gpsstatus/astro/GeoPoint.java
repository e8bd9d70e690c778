package com.ixranix.khaledhabbachi.gpsstatus.astro;

/**
 * A point on the earth in degrees.
 */
public final class GeoPoint {
    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * The initial great-circle bearing towards other, in degrees from north.
     */
    public final SolarTimes directionTo(GeoPoint other) {
        double phi1 = Math.toRadians(latitude);
        double phi2 = Math.toRadians(other.latitude);
        double dLon = Math.toRadians(other.longitude - longitude);
        // normalize maps the result to [0, 360). When both points coincide, atan2(0, 0) gives 0,
        // which is north.
        double bearing = Math.atan2(Math.sin(dLon) * Math.cos(phi2),
                Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon));
        return new SolarTimes(AstroUtils.astro.normalize(Math.toDegrees(bearing)));
    }
}
