/*
 * Gives every fault-monitor test the same Robolectric setup: a DeviceCloudServer on the loopback
 * serving a devices.json in a temporary folder, the application captured by FaultAppCtx, and the
 * module's UTS methods registered. startCloud runs in a fixed order: clock forward, context,
 * registration, an empty device list, then the server. stopAll stops the server and the poll
 * engine so nothing carries into the next test. Tests rewrite the same file through devices() and
 * dev() between polls, save settings that point at the server with auth(), and drive polling with
 * pollTick() or waitFor(). beacon(), text() and pollAlarms() read results back from the shadowed
 * notification and alarm managers.
 */
package uts.sdk.modules.mpptFaultMonitor

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import devicecloud.DeviceCloudServer
import io.dcloud.uts.UTSBridge
import java.nio.file.Files
import java.nio.file.Path
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowSystemClock

/**
 * The device cloud's stand-in on a temp devices.json, and the app's context. The module is
 * instrumented so its System.currentTimeMillis() is Robolectric's clock, which the tests move.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["uts.sdk.modules.mpptFaultMonitor"])
abstract class FaultPollFixture {
  /**
   * A fresh folder per test, deleted after it, so no test sees another test's devices.json.
   */
  @get:Rule val tmp = TemporaryFolder()
  companion object {
    // Kept in the companion so it outlasts the per-test instance: the first test moves the clock 1
    // hour, the second 2 hours, and so on, so each test starts later than any stamp left before
    // it.
    var hours = 0L
  }
  lateinit var app: Application
  lateinit var file: Path
  lateinit var cloud: DeviceCloudServer
  /**
   * Only valid after startCloud has set port.
   */
  val host get() = "http://127.0.0.1:$port/"
  var port = 0

  @Before fun startCloud() {
    // Robolectric's clock starts afresh each test, but the poll throttle (6 s), the clear grace
    // (10 s) and FaultGuard's counts keep their stamps in objects: each test starts an hour later.
    ShadowSystemClock.advanceBy(Duration.ofHours(++hours))
    app = RuntimeEnvironment.getApplication()
    FaultAppCtx.capture(app)
    UniUTSMethodRegister.registerUTSMethod()
    file = tmp.newFile("devices.json").toPath()
    // Writes {"devices":[]} so the server starts on a readable file; tests overwrite it later.
    devices()
    cloud = DeviceCloudServer(file)
    port = cloud.start()
  }

  @After fun stopAll() {
    cloud.stop()
    // The engine is an object, so it has to be stopped here or its ticks would run on into the
    // next test.
    FaultPollEngine.stop()
  }

  fun call(id: Int, vararg args: Any?): Any? = UTSBridge.callUTSMethod("mppt-fault-monitor", id, arrayOf(*args))

  /** A device line of devices.json; Voltage and SetVoltage in thousandths. */
  fun dev(sn: String, bat: Int = 0, lod: Int = 0, pvs: Int = 0, volt: Int = 13_000, minutesAgo: Int = 1): String {
    // CreateTime is Robolectric's clock minus minutesAgo, in the default time zone, so a device's
    // age follows the moved clock: minutesAgo 46 on a clock at 12:00:00 gives 11:14:00.
    val at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(ShadowSystem.currentTimeMillis() - minutesAgo * 60_000L))
    return """{"SN":"$sn","CreateTime":"$at","PVS":{"State":$pvs,"Rate":500},""" +
      """"BAT":{"State":$bat,"Voltage":$volt,"SetVoltage":14400},"LOD":{"State":$lod}}"""
  }

  /**
   * extra goes before the devices key and must end in a comma: "sessions":["S2"], gives
   * {"sessions":["S2"],"devices":[...]}.
   */
  fun devices(vararg d: String, extra: String = "") {
    Files.writeString(file, """{$extra"devices":[${d.joinToString(",")}]}""")
  }

  /**
   * Saves settings for session S1 against this server, with empty ignored and muted lists by
   * default.
   */
  fun auth(enabled: Boolean, ignored: String = "", muted: String = "") =
    FaultAuthStore.save(app, enabled, host, "S1", "", "", ignored, muted)

  /** One POLL_TICK broadcast as the alarm sends it; the receiver polls on the main thread. */
  fun pollTick() {
    // 7 s is past the 6 s throttle, so each tick is allowed to poll.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(7))
    app.sendBroadcast(Intent(FaultPollReceiver.ACTION_POLL).setClass(app, FaultPollReceiver::class.java))
    idle()
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  fun waitFor(what: String, cond: () -> Boolean) {
    // Waits up to 10 s by System.nanoTime and idles the main looper between checks so work posted
    // there runs; it fails with what if cond is still false.
    val end = System.nanoTime() + 10_000_000_000L
    while (!cond() && System.nanoTime() < end) {
      idle()
      Thread.sleep(10)
    }
    assertTrue(what, cond())
  }

  fun beacon(): Notification? =
    shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(FaultSoundBeacon.NOTIFY_ID)

  fun text(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

  /**
   * Keeps only the alarms whose PendingIntent carries ACTION_POLL.
   */
  fun pollAlarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    .filter { shadowOf(it.operation).savedIntent.action == FaultPollReceiver.ACTION_POLL }
}
