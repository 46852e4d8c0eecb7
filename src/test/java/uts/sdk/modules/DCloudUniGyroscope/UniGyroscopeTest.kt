/*
 * Drives the gyroscope module under Robolectric by calling it by method id through UTSBridge and
 * feeding it events through the shadow SensorManager of a started UniAppActivity. setUp adds one
 * gyroscope sensor and registers the module's methods. Each test then either reads what a Recorder
 * captured or checks the shadow's listener list. tearDown calls methods 1 and 3 after every test.
 */
package uts.sdk.modules.DCloudUniGyroscope

import android.hardware.Sensor
import android.hardware.SensorManager
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSensorManager

@RunWith(RobolectricTestRunner::class)
class UniGyroscopeTest {
    /**
     * Taken in setUp from the activity's SensorManager, which is the manager the module registers
     * with, as the listener-count checks show.
     */
    private lateinit var sensors: ShadowSensorManager
    /**
     * The same instance is added to the manager and used to build events, so every sent event
     * carries the sensor the module listens to.
     */
    private val gyroscope: Sensor = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE)

    /**
     * Keeps only the first argument of each call. A fail Recorder built on a success Recorder's
     * list shares that list, so start can read whichever callback fired.
     */
    private class Recorder(val results: ArrayList<Any?> = ArrayList()) : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? = results.add(args[0])
    }

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(UniAppActivity::class.java).setup().get()
        sensors = shadowOf(activity.getSystemService(SensorManager::class.java))
        sensors.addSensor(gyroscope)
        // Must run before any call, since callUTSMethod looks the method ids up in what this
        // registers.
        UniUTSMethodRegister.registerUTSMethod()
    }

    @After
    fun tearDown() {
        // Methods 1 and 3, which the tests use to drop a change callback and to stop the sensor,
        // are called here with no arguments.
        call(1)
        call(3)
    }

    /**
     * The varargs are spread into a new array, so call(1) passes an empty argument array rather
     * than a single null.
     */
    private fun call(methodId: Int, vararg args: Any?) = UTSBridge.callUTSMethod("_uni-gyroscope", methodId, arrayOf(*args))

    /**
     * Builds one event with values in x, y, z order and delivers it to every listener registered
     * on the shadow.
     */
    private fun send(x: Float, y: Float, z: Float) =
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, floatArrayOf(x, y, z)).build())

    /**
     * Casts every recorded result, so any non-event entry in the list fails the test with a
     * ClassCastException.
     */
    private fun xyz(cb: Recorder) = cb.results.map { (it as OnGyroscopeChangeCallbackResult).let { r -> listOf(r.x, r.y, r.z) } }

    /** Starts with the given options and returns what success or fail received. */
    private fun start(vararg options: Pair<String, Any?>): Any? {
        val cb = Recorder()
        // Success and fail write to one list, so single() fails if neither of them fired or if
        // both did.
        call(2, _uO(*options, "success" to cb, "fail" to Recorder(cb.results)))
        return cb.results.single()
    }

    @Test
    fun startGyroscopeRegistersSensor() {
        // With the "game" interval, success carries errMsg "startGyroscope:ok".
        assertEquals("startGyroscope:ok", (start("interval" to "game") as StartGyroscopeSuccess).errMsg)
        assertEquals(1, sensors.listeners.size)
    }

    @Test
    fun onGyroscopeChangeDeliversEvents() {
        val cb = Recorder()
        // Subscribing alone starts the sensor.
        call(0, cb)
        // Traced: 0.5, -1 and 2 arrive unchanged as x, y and z.
        send(0.5f, -1f, 2f)
        assertEquals(listOf(listOf(0.5f, -1f, 2f)), xyz(cb))
    }

    @Test
    fun offGyroscopeChangeStopsThatCallback() {
        val kept = Recorder()
        val dropped = Recorder()
        call(0, kept)
        call(0, dropped)
        // Removal is by callback instance: kept still receives the event, exactly once, and
        // dropped receives nothing.
        call(1, dropped)
        send(1f, 2f, 3f)
        assertEquals(1, kept.results.size)
        assertEquals(0, dropped.results.size)
    }

    @Test
    fun stopGyroscopeUnregistersSensor() {
        val cb = Recorder()
        call(0, cb)
        val stop = Recorder()
        // Stopping answers through success and leaves the shadow with no listener. A callback
        // still subscribed then receives nothing.
        call(3, _uO("success" to stop))
        assertEquals("stopGyroscope:ok", (stop.results.single() as StopGyroscopeSuccess).errMsg)
        assertTrue(sensors.listeners.isEmpty())
        send(1f, 2f, 3f)
        assertEquals(0, cb.results.size)
    }

    @Test
    fun startFailuresCarryPlatformCodes() {
        // The code must appear both as errCode and as data.platformCode, with subject
        // "uni-gyroscope".
        fun assertFail(code: Int, result: Any?) {
            val fail = result as StartGyroscopeFailImpl
            assertEquals(listOf(code, "uni-gyroscope", "startGyroscope:fail", code),
                listOf(fail.errCode, fail.errSubject, fail.errMsg, (fail.data as UTSJSONObject).get("platformCode")))
        }
        // With no gyroscope sensor on the manager, start fails with 702.
        sensors.removeSensor(gyroscope)
        assertFail(702, start())
        sensors.addSensor(gyroscope)
        // The sensor is present but registration is forced to fail, which gives 703 and leaves no
        // listener behind.
        sensors.setForceListenersToFail(true)
        assertFail(703, start("interval" to "ui"))
        assertTrue(sensors.listeners.isEmpty())
    }
}
