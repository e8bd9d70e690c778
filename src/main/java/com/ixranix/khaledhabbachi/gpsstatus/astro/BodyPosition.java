package com.ixranix.khaledhabbachi.gpsstatus.astro;

/**
 * A body's place in the sky in degrees, and the local hour at which it stands there (0 while it is
 * below the horizon).
 */
public final class BodyPosition {
    /**
     * Azimuth is measured from north eastwards, in degrees. An hour of 0 means either below the
     * horizon or local midnight.
     */
    private final double azimuth;
    private final double altitude;
    private final double hour;

    public BodyPosition(double azimuth, double altitude, double hour) {
        this.azimuth = azimuth;
        this.altitude = altitude;
        this.hour = hour;
    }

    public final double getAzimuth() {
        return azimuth;
    }

    public final double getAltitude() {
        return altitude;
    }

    public final double getHour() {
        return hour;
    }
}
