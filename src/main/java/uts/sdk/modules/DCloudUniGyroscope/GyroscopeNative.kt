/*
 * Holds one process-wide gyroscope subscription. start registers the single sensorListener at the
 * chosen rate and remembers the manager, stop unregisters it, and setListener only chooses which
 * callback the readings reach. The registration and the callback are independent: readings that
 * arrive with no callback set are dropped, and a callback set before start fires only once start
 * succeeds.
 */
package uts.sdk.modules.DCloudUniGyroscope

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import io.dcloud.uts.UTSAndroid

/**
 * The device's gyroscope through SensorManager. start and stop return 0, or 701 when there is no
 * sensor manager, 702 when the device has no gyroscope, 703 when the listener cannot be registered.
 * Events with fewer than three values (704, sensor data invalid) are not passed on.
 */
object GyroscopeNative {
	private var listener: ((Number, Number, Number) -> Unit)? = null
	private var sensorManager: SensorManager? = null

	private val sensorListener = object : SensorEventListener {
		override fun onSensorChanged(event: SensorEvent) {
			if (event.values.size >= 3) {
				listener?.invoke(event.values[0], event.values[1], event.values[2])
			}
		}

		override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
	}

	fun setListener(callback: (Number, Number, Number) -> Unit) {
		listener = callback
	}

	fun removeListener() {
		listener = null
	}

	fun start(interval: String): Number {
		val manager = UTSAndroid.getAppContext()?.getSystemService(Context.SENSOR_SERVICE) as SensorManager? ?: return 701
		val sensor = manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) ?: return 702
		// Any other value, e.g. "fast", gets SENSOR_DELAY_NORMAL.
		val delay = when (interval) {
			"game" -> SensorManager.SENSOR_DELAY_GAME
			"ui" -> SensorManager.SENSOR_DELAY_UI
			else -> SensorManager.SENSOR_DELAY_NORMAL
		}
		if (!manager.registerListener(sensorListener, sensor, delay)) {
			return 703
		}
		// Stored only after registration succeeds, so stop returns 701 when start never did.
		sensorManager = manager
		return 0
	}

	fun stop(): Number {
		val manager = sensorManager ?: return 701
		manager.unregisterListener(sensorListener)
		sensorManager = null
		return 0
	}
}
