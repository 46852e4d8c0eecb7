/*
 * Drives the mppt-wifi-provision module through UTSBridge by method id, as a JavaScript caller
 * would. It runs under Robolectric with a live UniAppActivity, shadowed permission, location and
 * Wi-Fi state, and an EspController listening on the loopback. setUp must point
 * provisionTargetHost at the loopback before any job sends; it then builds the activity, registers
 * the methods, grants both location permissions and puts the phone on network Lab. Jobs that keep
 * running answer through a Rec callback. start() records each one so tearDown can send cancel (id
 * 14), wait until every job has answered, and only then stop the controller. Answers arrive as
 * ProvisionResult, whose code the tests compare.
 */
package uts.sdk.modules.mpptWifiProvision

import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import espcontroller.EspController
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** The "mppt-wifi-provision" jobs as the app's JavaScript calls them, against the stand-in controller. */
@RunWith(RobolectricTestRunner::class)
class WifiProvisionJobsTest {
    /**
     * Records the arguments of every invoke. The list is a CopyOnWriteArrayList, so the test can
     * read calls while a job's thread adds to it without a ConcurrentModificationException.
     */
    class Rec : UTSCallback() {
        val calls = CopyOnWriteArrayList<List<Any?>>()
        override fun invoke(vararg args: Any?): Any? {
            calls.add(args.toList())
            return null
        }
        /**
         * The code of the first answer; it throws if nothing has arrived yet, so callers await
         * first.
         */
        fun code() = (calls[0][0] as ProvisionResult).code.toInt()
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: UniAppActivity
    /**
     * Null unless a test starts one; tearDown stops it last.
     */
    private var controller: EspController? = null
    /**
     * Every callback handed out by start; each must answer before tearDown ends.
     */
    private val running = ArrayList<Rec>()
    private val mac = byteArrayOf(0x18, 0xfe.toByte(), 0x34, 0x0a, 0x0b, 0x0c)

    @Before
    fun setUp() {
        // Every datagram goes to this machine, never to the protocol's own addresses.
        provisionTargetHost = "127.0.0.1"
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(UniAppActivity::class.java).setup().get()
        UniUTSMethodRegister.registerUTSMethod()
        shadowOf(app).grantPermissions(PERM_FINE, PERM_COARSE)
        location(true)
        wifi("Lab", true)
    }

    @After
    fun tearDown() {
        // Cancel first, then wait for each job's answer, and only then stop the controller, so the
        // jobs end while it still listens.
        call(14)
        running.forEach { rec -> await { rec.calls.isNotEmpty() } }
        controller?.stop()
    }

    private fun call(id: Int, vararg args: Any?): Any? = UTSBridge.callUTSMethod("mppt-wifi-provision", id, arrayOf(*args))

    /**
     * The callback is added to running before the call, so tearDown waits on it even if the call
     * throws.
     */
    private fun start(id: Int, options: Any?): Rec = Rec().also { running.add(it); call(id, options, it) }

    /**
     * Fails with "timed out" after ms of wall time; it idles the main looper each round so answers
     * posted there run.
     */
    private fun await(ms: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun controller() = EspController("127.0.0.1", mac).also { controller = it; it.start() }

    private fun wifi(ssid: String, on: Boolean) {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(ssid)
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:01")
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"))
        // The same connection info goes on the WifiManager of both contexts, so reads through
        // either one see network Lab.
        for (ctx in listOf(app, activity)) {
            val wm = ctx.getSystemService(WifiManager::class.java)!!
            shadowOf(wm).setConnectionInfo(info)
            shadowOf(wm).setWifiState(if (on) WifiManager.WIFI_STATE_ENABLED else WifiManager.WIFI_STATE_DISABLED)
        }
    }

    private fun location(on: Boolean) {
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setLocationEnabled(on)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, on)
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, on)
    }

    @Test
    fun getWifiNameGivesTheConnectedNetwork() {
        val rec = Rec()
        // The answer arrives before call returns, so the single recorded call is read at once.
        call(10, rec)
        val r = rec.calls.single()[0] as ProvisionResult
        assertEquals(listOf(1, "Lab", "aa:bb:cc:dd:ee:01"), listOf(r.code.toInt(), r.ssid, r.bssid))
    }

    @Test
    fun getWifiNameNamesWhyTheNetworkIsUnknown() {
        // Android hides the SSID while permission, location or Wi-Fi is missing.
        wifi("<unknown ssid>", true)
        shadowOf(app).denyPermissions(PERM_FINE, PERM_COARSE)
        val codes = ArrayList<Int>()
        val read = { Rec().also { call(10, it); codes.add(it.code()) } }
        read()
        shadowOf(app).grantPermissions(PERM_FINE)
        location(false)
        read()
        location(true)
        wifi("<unknown ssid>", false)
        read()
        // The codes in order: no permission gives 8, location off gives 9, Wi-Fi off gives 7.
        assertEquals(listOf(8, 9, 7), codes)
    }

    @Test
    fun startEsptouchProvisionsTheController() {
        val c = controller()
        // The BSSID is given in upper case with dashes; the controller decodes it as lower case
        // with colons.
        val rec = start(11, _uO("ssid" to "Lab", "pwd" to "secret12", "bssid" to "AA-BB-CC-DD-EE-01", "broadcast" to 1))
        await { rec.calls.isNotEmpty() }
        val r = rec.calls[0][0] as ProvisionResult
        // bssid is the controller's mac in hex and ip is the loopback, as the controller reports
        // them back.
        assertEquals(listOf(1, "18fe340a0b0c", "127.0.0.1"), listOf(r.code.toInt(), r.bssid, r.ip))
        val s = c.esptouch()
        assertEquals(listOf("Lab", "secret12", "aa:bb:cc:dd:ee:01", "127.0.0.1"), listOf(s.ssid, s.password, s.bssid, s.phoneIp))
    }

    @Test
    fun cancelEndsAnUnansweredEsptouch() {
        // A plain socket holds the ESPTouch port and never answers; receive throws after 5 s if no
        // datagram comes.
        DatagramSocket(InetSocketAddress("127.0.0.1", EspController.ESPTOUCH_PORT)).use { silent ->
            silent.soTimeout = 5000
            val rec = start(11, _uO("ssid" to "Lab", "pwd" to "", "bssid" to "aa:bb:cc:dd:ee:01", "broadcast" to 0))
            // Blocks until the job's first datagram arrives, so the cancel below reaches a job
            // that is already sending.
            silent.receive(DatagramPacket(ByteArray(1024), 1024))
            val cancel = Rec()
            call(14, cancel)
            await { rec.calls.isNotEmpty() }
            // The cancel call itself answers 1; the cancelled job answers 4.
            assertEquals(listOf(1, 4), listOf(cancel.code(), rec.code()))
        }
    }

    @Test
    fun startAirkissReachesTheControllerUntilCancelled() {
        val c = controller()
        val rec = start(12, _uO("ssid" to "Lab", "pwd" to "k1"))
        await { c.airkiss() != null }
        assertEquals(listOf("Lab", "k1"), listOf(c.airkiss().ssid, c.airkiss().password))
        // A second start stops the first one's sending at once.
        val again = start(12, _uO("ssid" to "Lab", "pwd" to "k2"))
        // The first job's answer must come within 3 s of the second start.
        await(3000) { rec.calls.isNotEmpty() }
        assertEquals(4, rec.code())
        call(14)
        await { again.calls.isNotEmpty() }
        assertEquals(4, again.code())
    }

    @Test
    fun startConfigPicksTheProtocolByType() {
        val c = controller()
        // type 2 runs ESPTouch: it answers 1, and the controller decodes no AirKiss.
        val esp = start(13, _uO("ssid" to "Lab", "pwd" to "x", "bssid" to "aa:bb:cc:dd:ee:01", "type" to 2))
        await { esp.calls.isNotEmpty() }
        assertEquals(1, esp.code())
        assertEquals(null, c.airkiss())
        // type 1 runs AirKiss; its answer is left to tearDown's cancel.
        start(13, _uO("ssid" to "Lab", "pwd" to "y", "type" to 1))
        await { c.airkiss() != null }
        assertEquals(listOf("x", "y"), listOf(c.esptouch().password, c.airkiss().password))
    }

    @Test
    fun stateAndPermissionChecks() {
        // Calls ids 0, 4, 5, 6 and 7; id 7 answers with a permission summary string.
        assertEquals(listOf(true, true, true, true, "fine=true coarse=true"), (listOf(0, 4, 5, 6, 7)).map { call(it) })
        shadowOf(app).denyPermissions(PERM_FINE)
        location(false)
        // After fine is denied and location is turned off, ids 0, 4 and 6 turn false while id 5
        // stays true.
        assertEquals(listOf(false, false, true, false, "fine=false coarse=true"), (listOf(0, 4, 5, 6, 7)).map { call(it) })
    }

    @Test
    fun requestWifiPermissionAsksTheHostAndAnswersOnce() {
        shadowOf(app).denyPermissions(PERM_FINE, PERM_COARSE)
        val rec = Rec()
        call(8, rec)
        // The host activity's last permission request, which holds both names.
        val req = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(PERM_FINE, PERM_COARSE), req.requestedPermissions.toList())
        shadowOf(app).grantPermissions(PERM_FINE, PERM_COARSE)
        val granted = PackageManager.PERMISSION_GRANTED
        // Delivers the user's answer as the activity would; rec must then hold exactly one call,
        // with true and false.
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(granted, granted))
        assertEquals(listOf(listOf<Any?>(true, false)), rec.calls)
    }

    @Test
    fun describeWifiReadStateSummarisesTheRead() {
        val text = call(1) as String
        assertTrue(text, text.contains("fine=true coarse=true locSvc=true wifiOn=true") && text.contains("ssid=\"Lab\" bssid=aa:bb:cc:dd:ee:01 src=connectionInfo"))
    }

    @Test
    fun bindAndUnbindSoftApNetwork() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // The first network gets Wi-Fi transport, so call 2 has one to bind the process to.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        val net = cm.allNetworks[0]
        shadowOf(cm).setNetworkCapabilities(net, caps)
        assertEquals(true, call(2))
        assertEquals(net, cm.boundNetworkForProcess)
        call(3)
        assertEquals(null, cm.boundNetworkForProcess)
    }

    @Test
    fun settingsAndUrlJobsStartTheirIntents() {
        // The URL is trimmed before the view intent is built; whitespace alone answers false.
        assertEquals(true, call(9, " https://example.com/help "))
        val view = shadowOf(app).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "https://example.com/help"), listOf(view.action, view.dataString))
        // Ids 15 and 16 each answer 1. They open the app-details screen for this package and the
        // location settings, the second with no data.
        val started = listOf(15, 16).map { id ->
            val rec = Rec().also { call(id, it) }
            shadowOf(app).nextStartedActivity.let { listOf(rec.code(), it.action, it.dataString) }
        }
        assertEquals(listOf(listOf(1, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:" + app.packageName),
            listOf(1, Settings.ACTION_LOCATION_SOURCE_SETTINGS, null)), started)
        assertFalse(call(9, "  ") as Boolean)
    }
}
