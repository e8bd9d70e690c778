package com.ixranix.khaledhabbachi.gpsstatus.astro;

/**
 * The moon's rise, transit and set for a place and day.
 */
public final class MoonTimes {
    private final MoonModel moonModel = new MoonModel();

    /**
     * Moonrise, moon transit and moonset in local hours of the local day that holds jd. The
     * refraction at the horizon follows temperature and pressure; a height above the ground lowers
     * the horizon.
     */
    public final double[] computeTimes(double jd, double latitude, double longitude, float tzHours,
                                       int temperatureC, int pressureMbar, int altitudeM, boolean refraction) {
        final double deltaT = AstroUtils.astro.deltaT(jd);
        // Parallax is taken once, from the moon's place at jd, and used for the whole day. It is
        // about 0.95 degree at 385000 km.
        double parallax = Math.toDegrees(Math.asin(6378.14d / moonModel.getCoords(jd, deltaT).getDistance()));
        // Example: 0.7275 × 0.95 gives 0.69 degree. Refraction at 10 °C and 1010 mbar removes
        // 0.5667, leaving h0 about 0.12.
        double h0 = 0.7275d * parallax - 0.0353d * Math.sqrt(Math.max(0, altitudeM));
        if (refraction) {
            h0 -= 0.5667d * (pressureMbar / 1010.d) * (283.d / (273.d + temperatureC));
        }
        // deltaT stays fixed for the day, while each pass recomputes the moon's place at its own
        // t.
        return AstroUtils.astro.riseTransitSet(t -> moonModel.getCoords(t, deltaT), jd, latitude, longitude,
                tzHours, h0);
    }
}
