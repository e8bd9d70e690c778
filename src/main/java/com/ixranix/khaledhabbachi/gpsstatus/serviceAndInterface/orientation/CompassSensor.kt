/*
 * Turns raw sensor readings into a smoothed compass heading and a magnetic field strength, and
 * reports both to a CompassListener. Below the KITKAT_WATCH API level, orientation sensor angles
 * are used directly. On later levels, accelerometer and magnetometer readings are low-pass
 * filtered and turned into azimuth, pitch and roll through a rotation matrix. Every angle triple
 * goes through addRotation, which averages the last ten samples and adds the display rotation.
 * Sensors are looked up on construction, start registers this listener and stop releases it.
 */
package com.ixranix.khaledhabbachi.gpsstatus.serviceAndInterface.orientation

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class CompassSensor(private val listener: CompassListener, private val activity: Activity) : SensorEventListener {

    private lateinit var sensorManager: SensorManager
    private var magneticSensor: Sensor? = null
    private var accelerometerSensor: Sensor? = null
    private var orientationSensor: Sensor? = null

    /**
     * Ring of windowSize slots, each holding [cos, sin] for azimuth, pitch and roll; sumMatrix
     * holds the running totals of the same six values.
     */
    private lateinit var rotationBuffer: Array<Array<FloatArray>>
    /**
     * sampleCount grows up to windowSize, and writeIndex is the slot overwritten next.
     */
    private var sampleCount: Int = 0
    private var writeIndex: Int = 0
    private lateinit var sumMatrix: Array<FloatArray>
    /**
     * Low-pass filtered vectors that start at zero and move toward the real readings over several
     * events.
     */
    private val gravity = FloatArray(3)
    private val geomagnetic = FloatArray(3)

    /**
     * Indexed by the display rotation constant (0 to 3), giving the degrees added to the heading.
     */
    private val rotationDegrees = intArrayOf(0, 90, 180, 270)
    private val windowSize = 10

    init {
        initialize()
    }

    /**
     * Angles are averaged as unit vectors so wraparound does no harm: samples at 350° and 10° sum
     * to about (1.97, 0) and give 0°, not 180°.
     */
    private fun addRotation(azimuth: Double, pitch: Double, roll: Double) {
        // With the window full, the oldest slot's values leave the sums before the slot is
        // overwritten, so the sums never cover more than windowSize samples.
        if (sampleCount == windowSize) {
            sumMatrix[0][0] -= rotationBuffer[writeIndex][0][0]
            sumMatrix[0][1] -= rotationBuffer[writeIndex][0][1]
            sumMatrix[1][0] -= rotationBuffer[writeIndex][1][0]
            sumMatrix[1][1] -= rotationBuffer[writeIndex][1][1]
            sumMatrix[2][0] -= rotationBuffer[writeIndex][2][0]
            sumMatrix[2][1] -= rotationBuffer[writeIndex][2][1]
        } else {
            sampleCount++
        }

        rotationBuffer[writeIndex][0][0] = cos(azimuth).toFloat()
        rotationBuffer[writeIndex][0][1] = sin(azimuth).toFloat()

        rotationBuffer[writeIndex][1][0] = cos(pitch).toFloat()
        rotationBuffer[writeIndex][1][1] = sin(pitch).toFloat()

        rotationBuffer[writeIndex][2][0] = cos(roll).toFloat()
        rotationBuffer[writeIndex][2][1] = sin(roll).toFloat()

        sumMatrix[0][0] += rotationBuffer[writeIndex][0][0]
        sumMatrix[0][1] += rotationBuffer[writeIndex][0][1]

        sumMatrix[1][0] += rotationBuffer[writeIndex][1][0]
        sumMatrix[1][1] += rotationBuffer[writeIndex][1][1]

        sumMatrix[2][0] += rotationBuffer[writeIndex][2][0]
        sumMatrix[2][1] += rotationBuffer[writeIndex][2][1]

        writeIndex++

        if (writeIndex == windowSize) {
            writeIndex = 0
        }

        // atan2 of the summed sine and cosine gives the direction of the mean vector; the length
        // of the sum does not matter.
        var baseDegrees = Math.toDegrees(atan2(sumMatrix[0][1].toDouble(), sumMatrix[0][0].toDouble())).toFloat()

        // atan2 returns -180 to 180, so negatives are moved into 0 to 360; for example, -90
        // becomes 270. The display offset is added after this step and is not wrapped.
        if (baseDegrees < 0) {
            baseDegrees = (baseDegrees + 360) % 360
        }

        // Extra degrees for screen orientation
        baseDegrees += rotationDegrees[activity.windowManager.defaultDisplay.rotation]

        listener.onAzimuthChanged(baseDegrees)
    }

    /**
     * getDefaultSensor yields null for a sensor the device lacks, so any of the three fields can
     * stay null.
     */
    private fun initialize() {
        // Init the sma window vars
        sampleCount = 0
        writeIndex = 0
        rotationBuffer = Array(windowSize) { Array(3) { FloatArray(2) } }
        sumMatrix = Array(3) { FloatArray(2) }
        sumMatrix[0][0] = 0f
        sumMatrix[0][1] = 0f
        sumMatrix[1][0] = 0f
        sumMatrix[1][1] = 0f
        sumMatrix[2][0] = 0f
        sumMatrix[2][1] = 0f

        // Get the sensor manager
        sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        // Accelerometer sensor (compatibility with Android < KitKat and Android >= KitKat)
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION)
        }
    }

    fun stop() {
        sensorManager.unregisterListener(this)
    }

    /**
     * Unregistering first means repeated start calls do not stack registrations. The accelerometer
     * is registered on every API level.
     */
    fun start() {
        sensorManager.unregisterListener(this)
        // Start the sensor manager
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL)
            sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL)
        } else {
            sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL)
        }
        sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    override fun onSensorChanged(event: SensorEvent) {
        // Rotation
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            if (event.sensor.type == Sensor.TYPE_ORIENTATION) {
                // Azimuth, pitch, roll
                addRotation(
                        Math.toRadians(event.values[0].toDouble()),
                        Math.toRadians(event.values[1].toDouble()),
                        Math.toRadians(event.values[2].toDouble()))
            }
        } else {
            // Calculate the rotation matrix yourself
            if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                // Exponential smoothing where each event adds 10% of the new reading. Starting
                // from zero, a reading of 9.8 gives 0.98 after one event.
                val alpha = 0.9f
                gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0]
                gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1]
                gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2]
            }

            if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                val alpha = 0.9f
                geomagnetic[0] = alpha * geomagnetic[0] + (1 - alpha) * event.values[0]
                geomagnetic[1] = alpha * geomagnetic[1] + (1 - alpha) * event.values[1]
                geomagnetic[2] = alpha * geomagnetic[2] + (1 - alpha) * event.values[2]
            }

            // Runs on events of either type, so once getRotationMatrix succeeds, both
            // accelerometer and magnetometer events produce a heading.
            val R = FloatArray(9)
            val I = FloatArray(9)

            if (SensorManager.getRotationMatrix(R, I, gravity, geomagnetic)) {
                // Orientation contains azimuth, pitch and roll
                val orientation = FloatArray(3)
                // getOrientation returns radians, matching the older branch after toRadians.
                SensorManager.getOrientation(R, orientation)
                addRotation(
                        orientation[0].toDouble(),
                        orientation[1].toDouble(),
                        orientation[2].toDouble()
                )
            }


        }
        // Uses the raw, unfiltered values on every API level; for example, (30, 0, 40) gives 50.
        if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            val magnitude = sqrt(
                    event.values[0].toDouble().pow(2.0) + event.values[1].toDouble().pow(2.0) + event.values[2].toDouble().pow(2.0)
            ).toFloat()
            listener.onMagnitudeChanged(magnitude)
        }
    }
}
