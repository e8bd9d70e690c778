package com.ixranix.khaledhabbachi.gpsstatus.astro;

/**
 * The direction to Mecca (qibla), in degrees from north.
 */
public final class SolarTimes {
    /**
     * In [0, 360) when built by GeoPoint.directionTo.
     */
    private final double qibla;

    public SolarTimes(double qibla) {
        this.qibla = qibla;
    }

    public final double getQibla() {
        return qibla;
    }
}
