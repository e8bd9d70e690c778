package com.ixranix.khaledhabbachi.gpsstatus.astro;

/**
 * Apparent right ascension and declination in degrees, with the distance from the earth's centre
 * in kilometres.
 */
public final class EquatorialCoords {
    /**
     * fromEcliptic gives a right ascension in [0, 360). The constructor keeps whatever values it
     * is given.
     */
    private final double rightAscension;
    private final double declination;
    private final double distance;

    public EquatorialCoords(double rightAscension, double declination, double distance) {
        this.rightAscension = rightAscension;
        this.declination = declination;
        this.distance = distance;
    }

    /**
     * Builds the coordinates from ecliptic longitude and latitude, in degrees, for the obliquity
     * eps.
     */
    static EquatorialCoords fromEcliptic(double longitude, double latitude, double eps, double distance) {
        double l = Math.toRadians(longitude);
        double b = Math.toRadians(latitude);
        double e = Math.toRadians(eps);
        // atan2 keeps the quadrant; normalize then maps its (-180, 180] onto [0, 360).
        double ra = Math.atan2(Math.sin(l) * Math.cos(e) - Math.tan(b) * Math.sin(e), Math.cos(l));
        // asin keeps the declination within [-90, 90].
        double dec = Math.asin(Math.sin(b) * Math.cos(e) + Math.cos(b) * Math.sin(e) * Math.sin(l));
        return new EquatorialCoords(AstroUtils.astro.normalize(Math.toDegrees(ra)), Math.toDegrees(dec), distance);
    }

    public final double getRightAscension() {
        return rightAscension;
    }

    public final double getDeclination() {
        return declination;
    }

    public final double getDistance() {
        return distance;
    }
}
