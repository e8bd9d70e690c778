package com.ixranix.khaledhabbachi.gpsstatus.astro;

/**
 * The sun's transit, rise and set for a place and day.
 */
public final class SunTimes {
    private final SunModel sunModel = new SunModel();

    /**
     * Fills times with transit (meridian), sunrise and sunset in local hours of the local day that
     * holds jd.
     */
    public final void computeTimes(double[] times, double jd, double latitude, double longitude, float tzHours) {
        final double deltaT = AstroUtils.astro.deltaT(jd);
        // The centre is 50' below the horizon at rise and set: refraction and the sun's radius.
        double[] rts = AstroUtils.astro.riseTransitSet(t -> sunModel.getCoords(t, deltaT), jd, latitude, longitude,
                tzHours, -0.8333d);
        // riseTransitSet returns rise, transit, set, but times holds transit first. times needs at
        // least 3 elements. Rise and set are NaN under midnight sun or polar night.
        times[0] = rts[1];
        times[1] = rts[0];
        times[2] = rts[2];
    }
}
