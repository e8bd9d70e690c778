package com.ixranix.khaledhabbachi.gpsstatus.serviceAndInterface.orientation

/**
 * Receives CompassSensor's smoothed azimuth in degrees and the field strength in microtesla.
 */
interface CompassListener {
    /**
     * Azimuth and magnitude arrive through separate callbacks, one value each.
     */
    fun onAzimuthChanged(azimuth: Float)

    fun onMagnitudeChanged(magnitude: Float)
}
