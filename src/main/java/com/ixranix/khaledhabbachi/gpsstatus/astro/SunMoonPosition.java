/*
 * Computes, for one Julian day and observer location, the moon and sun equatorial coordinates,
 * their rise times, the direction to a fixed point, and the moon's illuminated fraction.
 * Everything is worked out once in the constructor and then only read back through the getters.
 */
package com.ixranix.khaledhabbachi.gpsstatus.astro;

public final class SunMoonPosition {
    private final SunModel sunModel = new SunModel();
    private final MoonModel moonModel = new MoonModel();
    /**
     * Coordinate and body-model fields are filled only in the constructor; they serve as
     * intermediate results for the rise times.
     */
    private EquatorialCoords moonCoords;
    private EquatorialCoords sunCoords;
    private BodyModel moonTimes;
    private BodyModel sunTimes;
    private final BodyPosition moonRise;
    private final BodyPosition sunRise;
    private final SolarTimes qibla;
    private final double moonIllumination;

    /**
     * Order matters: coordinates come first, because both the elongation and the body models are
     * built from them, and the rise times are built from the body models.
     */
    public SunMoonPosition(double jd, double latitude, double longitude, double altitude, double deltaT) {
        GeoPoint here = new GeoPoint(latitude, longitude);
        moonCoords = moonModel.getCoords(jd, deltaT);
        // The sun is sampled at jd minus a fixed small offset, while the moon uses jd unchanged.
        sunCoords = sunModel.getCoords(jd - 0.005777777777777778d, deltaT);
        // The elongation is the right-ascension difference converted from degrees to radians;
        // illumination then equals (1 - cos e) / 2, so a 90° difference gives 0.5, 0° gives 0 and
        // 180° gives 1.
        double elongation = Math.toRadians(sunCoords.getRightAscension() - moonCoords.getRightAscension());
        moonTimes = moonModel.toBodyModel(moonCoords, jd, deltaT);
        sunTimes = sunModel.toBodyModel(sunCoords, jd, deltaT);
        // riseSet takes longitude before latitude, the reverse of this constructor's parameter
        // order.
        moonRise = moonTimes.riseSet(longitude, latitude, altitude, jd, deltaT);
        sunRise = sunTimes.riseSet(longitude, latitude, altitude, jd, deltaT);
        // Direction from this point towards Mecca
        qibla = here.directionTo(new GeoPoint(21.42248d, 39.826203d));
        // Approximate illuminated fraction of the moon
        moonIllumination = (1.d + Math.cos(Math.PI - elongation)) / 2.d;
    }

    public final BodyPosition getSunRise() {
        return sunRise;
    }

    public final BodyPosition getMoonRise() {
        return moonRise;
    }

    public final double getMoonIllumination() {
        return moonIllumination;
    }

    public final SolarTimes getQibla() {
        return qibla;
    }
}
