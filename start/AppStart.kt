// The start: launches the app under Robolectric (its host) as a device does and plays the app's
// JavaScript side from a file of calls. Run it (README, "The start"):
//   mvn -B test -Dtest=AppStart -Dcalls=start/example-calls.txt -Dsurefire.failIfNoSpecifiedTests=false
// Without -Dcalls it does nothing. One line of the file each:
//   <module> <methodId> <arguments as a JSON array>   a call through UTSBridge.callUTSMethod; its result
//        is printed (objects as their public properties). In the arguments, "fn:<name>" is a
//        callback that prints what it receives (the same name is the same callback) and "$<n>" is
//        the result of the n-th call.
//   wait <name> [ms] | wait <ms>   runs the app until callback <name> was called (at most ms, default
//        15000), or for ms.
//   host ...   the host's and the phone's part (see host() below); "${name}" in any later line is a
//        value a host step set (e.g. ${devicecloud}, the device cloud's address).
//   classic <class> <method> <arguments as a JSON array>   the classic runtime's JavaScript calls a
//        public static method of com.solrivex.controller.fault.<class> (by name and argument count),
//        the host activity passed for its first (Context or Activity) parameter.
// After each line and while "wait" runs, the phone starts and stops the services the app asked for
// and fires the alarms it set when they are due; what still runs is stopped at the end.
// Lines starting with # are comments. Events the app emits are printed as they come.
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.CalendarContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidproviders.CalendarProviderStandIn
import androidproviders.ContactsProviderStandIn
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelmsg.SendAuth
import devicecloud.DeviceCloudServer
import espcontroller.EspController
import io.dcloud.uniapp.extapi.emitListeners
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UniProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowWifiInfo
import uts.sdk.modules.mpptWifiProvision.provisionTargetHost
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/**
 * Plays a calls file line by line. results keeps each call's value for $n references, callbacks
 * and called record the named callbacks, and vars holds the values host steps set for ${name}.
 * services, startId and screens model the system's part between lines. onStop collects what host
 * steps started; start's finally runs it after the services are destroyed.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    /**
     * One entry per call line, null for one that threw, so $n always names the n-th call line.
     */
    private val results = ArrayList<Any?>()
    /**
     * Same name, same instance, so one callback can be passed to several calls.
     */
    private val callbacks = HashMap<String, PrintingCallback>()
    /**
     * Invoke counts per name. PrintingCallback.invoke writes them on whatever thread the app calls
     * it from, and wait reads them on the test thread.
     */
    private val called = ConcurrentHashMap<String, Int>()
    private val vars = HashMap<String, String>()
    private val onStop = ArrayList<() -> Unit>()
    /**
     * Activities started for a result and not yet answered, drained from the shadow by screen().
     */
    private val screens = ArrayList<ShadowActivity.IntentForResult>()
    /**
     * One controller per service class, kept from the class's first start until it is stopped.
     */
    private val services = HashMap<String, ServiceController<Service>>()
    /**
     * Rises with each startCommand, so every command gets a new start id.
     */
    private var startId = 0
    /**
     * Null until a gyroscope step runs; a rotate before it builds an event with no sensor.
     */
    private var gyroscope: Sensor? = null
    private lateinit var activity: Activity
    private lateinit var dir: File

    @Test fun start() {
        // Without the calls property the test returns at once and passes.
        val calls = File(System.getProperty("calls") ?: return)
        // Host steps resolve file names, such as devicecloud's devices.json, against this folder.
        dir = calls.absoluteFile.parentFile
        // Registered before the activity is built, so events from its start are printed too.
        emitListeners.add { name, data -> say("event $name ${show(data)}") }
        activity = Robolectric.buildActivity(UniAppActivity::class.java).setup().get()
        try {
            // Lines are trimmed, and blank and # lines are skipped. Each ${name} that has a value
            // in vars is replaced; others are kept as written. settle runs after every line, so
            // services and due alarms follow each step.
            calls.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                step(Regex("\\$\\{(\\w+)}").replace(line) { vars[it.groupValues[1]] ?: it.value })
                settle()
            }
        } finally {
            // Runs even when a line throws: services are destroyed first, then onStop stops
            // servers and the controller.
            services.values.forEach { it.destroy() }
            onStop.forEach { it() }
        }
    }

    /**
     * Runs what is due on the main looper, fires the alarms that are due (wall-clock ones by
     * System.currentTimeMillis, the others by SystemClock.elapsedRealtime) and hands the services
     * the app started or stopped to them.
     */
    private fun settle() {
        // First runs the work the last line posted, so the alarms and service starts it made are
        // seen.
        ShadowLooper.idleMainLooper()
        val app = RuntimeEnvironment.getApplication()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // An alarm is due when its trigger time has passed on its own clock: RTC and RTC_WAKEUP
        // against System.currentTimeMillis, the elapsed types against SystemClock.elapsedRealtime.
        alarms.scheduledAlarms.filter {
            it.triggerAtTime <= if (it.type == AlarmManager.RTC || it.type == AlarmManager.RTC_WAKEUP) System.currentTimeMillis() else SystemClock.elapsedRealtime()
        }.forEach { alarms.fireAlarm(it) }
        // Runs what the fired alarms posted, which can include service starts.
        ShadowLooper.idleMainLooper()
        // Drains the started-service queue. The first start of a class creates its controller, and
        // later starts reuse it with the new intent. Idling after each one lets onStartCommand
        // start further services within the same loop.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val service = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
            service.withIntent(intent).startCommand(0, ++startId)
            ShadowLooper.idleMainLooper()
        }
        // Services stopped with stopService are removed and destroyed; a stop for one never
        // started is ignored.
        while (true) services.remove((shadowOf(app).nextStoppedService ?: break).component!!.className)?.destroy()
        // Services that called stopSelf are destroyed and dropped as well.
        services.values.removeIf { shadowOf(it.get()).isStoppedBySelf.also { stopped -> if (stopped) it.destroy() } }
    }

    private fun step(line: String) {
        val words = line.split(Regex("\\s+"))
        // "wait 500" runs 500 ms with a condition that never holds. "wait cb 3000" runs until
        // callback cb has been called, for at most 3000 ms (15000 if no number is given), and
        // prints a note if it never was.
        when (words[0]) {
            "wait" -> words[1].toLongOrNull()?.let { runFor(it) { false } }
                ?: runFor(words.getOrNull(2)?.toLong() ?: 15000) { called.containsKey(words[1]) }
                    .also { if (!it) say("wait ${words[1]}: not called") }
            "host" -> host(words.drop(1))
            "classic" -> call(line) {
                val args = args(line, 3)
                // Takes the first public static method with that name whose parameter count is the
                // number of JSON arguments plus one, for the activity; arguments are not matched
                // by type.
                val method = Class.forName("com.solrivex.controller.fault." + words[1]).methods.firstOrNull {
                    it.name == words[2] && Modifier.isStatic(it.modifiers) && it.parameterCount == args.size + 1
                } ?: throw NoSuchMethodException("${words[1]}.${words[2]} with ${args.size} arguments")
                val result = method.invoke(null, activity, *args)
                // A void method's null becomes Unit, which show prints as undefined.
                if (method.returnType == Void.TYPE) Unit else result
            }
            else -> call(line) { UTSBridge.callUTSMethod(words[0], words[1].toInt(), args(line, 2)) }
        }
    }

    /** The JSON array that follows the line's first words, as the app's JavaScript hands it over. */
    private fun args(line: String, words: Int): Array<Any?> =
        JSONArray(line.split(Regex("\\s+"), words + 1).getOrElse(words) { "[]" }).let { a -> Array(a.length()) { arg(a.get(it)) } }

    private fun call(line: String, invoke: () -> Any?) {
        // The number this call gets, matching its later place in results.
        val n = results.size + 1
        say("[$n] > $line")
        val result = try {
            invoke()
        } catch (e: Throwable) {
            // Reflective calls wrap the thrown error in InvocationTargetException; its target is
            // what gets printed.
            val cause = (e as? InvocationTargetException)?.targetException ?: e
            say("[$n] ! ${cause.javaClass.simpleName}: ${cause.message}")
            // A failed call still takes its number, with null as its value.
            results.add(null)
            return
        }
        results.add(result)
        say("[$n] = ${show(result)}")
    }

    /** The next screen the app started for a result: the system's permission screen, or another one. */
    private fun screen(permissions: Boolean): ShadowActivity.IntentForResult? {
        // Moves every newly started for-result activity into screens, then takes the oldest one of
        // the wanted kind; the others wait for a later answer or result step.
        while (true) screens.add(shadowOf(activity).nextStartedActivityForResult ?: break)
        return screens.firstOrNull { (it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) == permissions }?.also { screens.remove(it) }
    }

    /**
     * The host's and the phone's part:
     *   devicecloud <devices.json>      starts the device cloud stand-in (path beside the calls file); sets ${devicecloud}
     *   calendar                        the phone's calendar provider with one local calendar
     *   contacts                        the phone's contacts provider
     *   contact <id> <number> <name>    a phone number of contact <id> in it
     *   wifi <ssid> <bssid>             the phone is on that Wi-Fi network (at 127.0.0.1), location on
     *   controller                      the controller stand-in waits for its Wi-Fi setup on 127.0.0.1
     *   gyroscope                       the phone has a gyroscope
     *   rotate <x> <y> <z>              the gyroscope reads these rates
     *   provider <service> <id>         a provider the app is configured with (UTSAndroid.providers)
     *   weixin-login <code> <state>     WeChat answers the app's login request
     *   grant <permission>...           permissions the user granted before
     *   answer grant|deny               the user answers the permission dialog on screen
     *   tap <index>|cancel              the user taps that item of the dialog on screen, or dismisses it
     *   result <code> [<data uri>]      the activity the app started for a result finishes with code (-1 ok,
     *                                   0 cancel); prints the extras it was started with
     *   notifications                   prints the notifications the app shows
     */
    private fun host(words: List<String>) {
        val app = RuntimeEnvironment.getApplication()
        when (words[0]) {
            "devicecloud" -> {
                // The path is relative to the calls file's folder.
                val server = DeviceCloudServer(File(dir, words[1]).toPath())
                // start() answers the port; the address goes into vars for later ${devicecloud}
                // lines.
                vars["devicecloud"] = "http://127.0.0.1:" + server.start() + "/"
                onStop.add { server.stop() }
                say("host: device cloud at ${vars["devicecloud"]}")
            }
            "calendar" -> {
                // Creating the provider registers it under the calendar authority, so the app's
                // content resolver reaches it.
                Robolectric.buildContentProvider(CalendarProviderStandIn::class.java).create(ProviderInfo().apply { authority = CalendarContract.AUTHORITY })
                // The calendar is inserted as a sync adapter for a local account, since the
                // calendar provider contract allows writes to that table only from a sync adapter.
                val calendars = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "phone")
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build()
                app.contentResolver.insert(calendars, ContentValues().apply {
                    put(CalendarContract.Calendars.ACCOUNT_NAME, "phone")
                    put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                    put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Phone")
                    put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
                })
                say("host: calendar provider with a local calendar")
            }
            "contacts" -> {
                Robolectric.buildContentProvider(ContactsProviderStandIn::class.java).create(ProviderInfo().apply { authority = "com.android.contacts" })
                say("host: contacts provider")
            }
            "contact" -> {
                // The display name is every word after the number, so names may contain spaces.
                val uri = app.contentResolver.insert(Phone.CONTENT_URI, ContentValues().apply {
                    put(Phone.CONTACT_ID, words[1])
                    put(Phone.NUMBER, words[2])
                    put(Phone.DISPLAY_NAME, words.drop(3).joinToString(" "))
                })
                say("host: contact ${words.drop(3).joinToString(" ")} ${words[2]} at $uri")
            }
            "wifi" -> {
                val info = ShadowWifiInfo.newInstance()
                shadowOf(info).setSSID(words[1])
                shadowOf(info).setBSSID(words[2])
                shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"))
                // Set on the WifiManager of both contexts, so reads through the application or the
                // activity agree.
                for (ctx in listOf(app, activity)) {
                    shadowOf(ctx.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
                    shadowOf(ctx.getSystemService(WifiManager::class.java)).setWifiState(WifiManager.WIFI_STATE_ENABLED)
                }
                val location = shadowOf(app.getSystemService(LocationManager::class.java))
                location.setLocationEnabled(true)
                location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
                location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
                say("host: on Wi-Fi ${words[1]} (${words[2]}) at 127.0.0.1, location on")
            }
            "controller" -> {
                // The wifi module's datagrams go to this machine, where the controller listens.
                provisionTargetHost = "127.0.0.1"
                // Stopped by onStop at the end of the run.
                val controller = EspController("127.0.0.1", byteArrayOf(0x18, 0xfe.toByte(), 0x34, 0x0a, 0x0b, 0x0c))
                controller.start()
                onStop.add { controller.stop() }
                say("host: controller listening on 127.0.0.1")
            }
            "gyroscope" -> {
                gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE)
                // Added to the activity's SensorManager, which is where rotate later sends its
                // events.
                shadowOf(activity.getSystemService(SensorManager::class.java)).addSensor(gyroscope)
                say("host: the phone has a gyroscope")
            }
            "rotate" -> shadowOf(activity.getSystemService(SensorManager::class.java)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(gyroscope, floatArrayOf(words[1].toFloat(), words[2].toFloat(), words[3].toFloat())).build())
            "weixin-login" -> {
                // WeChat replies to a login through its SDK's channel, to <package>.wxapi.WXEntryActivity.
                val args = MMessageActV2.Args()
                args.targetPkgName = app.packageName
                args.content = "weixin://sendresp?appid=wx0000000000000000"
                args.bundle = Bundle().also {
                    SendAuth.Resp().apply { code = words[1]; state = words[2] }.toBundle(it)
                    it.putString("wx_token_key", "com.tencent.mm.openapi.token")
                }
                // send posts the response as an activity intent. The test takes that intent,
                // resolves it through the manifest to the alias's target activity, and sets that
                // activity up with it, so the app's entry activity handles the login answer.
                MMessageActV2.send(app, args)
                val intent = shadowOf(app).nextStartedActivity
                val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.targetActivity
                say("host: WeChat replies to the login with code ${words[1]}")
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildActivity(Class.forName(target) as Class<Activity>, intent).setup()
            }
            "provider" -> {
                // The service's list is created on first use, so several providers can collect
                // under one service.
                UTSAndroid.providers.getOrPut(words[1]) { UTSArray() }.add(UniProvider(words[2]))
                say("host: provider ${words[2]} for ${words[1]}")
            }
            "grant" -> {
                shadowOf(app).grantPermissions(*words.drop(1).toTypedArray())
                say("host: the user granted ${words.drop(1).joinToString()}")
            }
            "answer" -> {
                // The system's permission screen finishes with the names and the user's answers.
                val request = screen(true) ?: return say("host: no permission dialog")
                // The permission names come from the request the app made, not from the step line.
                val names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
                val grant = words[1] == "grant"
                // Granted before the result arrives, so checks made while the result is handled
                // see the permissions.
                if (grant) shadowOf(app).grantPermissions(*names)
                say("host: user ${words[1]}s ${names.joinToString()}")
                // The screen always finishes with RESULT_OK; the user's answer is in the
                // per-permission results, all granted or all denied.
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        IntArray(names.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }))
            }
            "tap" -> {
                // Only the latest alert dialog counts, and only while it is showing.
                val dialog = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } ?: return say("host: no dialog on screen")
                say("host: the user taps ${words[1]}")
                // An index clicks that list item; cancel dismisses the dialog.
                if (words[1] == "cancel") dialog.cancel() else shadowOf(dialog).clickOnItem(words[1].toInt())
            }
            "result" -> {
                val started = screen(false) ?: return say("host: no activity started for a result")
                say("host: ${started.intent} finishes with ${words[1]}")
                // The extras are printed sorted by key, at the top depth.
                started.intent.extras?.let { e -> say("host: its extras ${fields(e.keySet().sorted().associateWith { @Suppress("DEPRECATION") e.get(it) }, 0)}") }
                // Code -1 means ok and 0 means cancel; a data uri, if given, comes back as the
                // result intent's data.
                shadowOf(activity).receiveResult(started.intent, words[1].toInt(), words.getOrNull(2)?.let { Intent().setData(Uri.parse(it)) })
            }
            "notifications" -> (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications.forEach {
                // Only the title and text of each active notification are printed.
                val extras = it.notification.extras
                say("notification ${it.id}: ${extras.getCharSequence("android.title")} | ${extras.getCharSequence("android.text")}")
            }
            else -> say("host: unknown step ${words[0]}")
        }
    }

    /** Runs the main looper and the services, its clock going with real time, until done or ms have passed. */
    private fun runFor(ms: Long, done: () -> Boolean): Boolean {
        // Each round settles, checks done, sleeps 20 ms, then idles the main looper for the real
        // time that passed, so its clock keeps up: a round that took 23 ms runs 23 ms of posted
        // work.
        var now = System.currentTimeMillis()
        val end = now + ms
        while (now < end) {
            settle()
            if (done()) return true
            Thread.sleep(20)
            val last = now
            now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
        }
        // A last check after time runs out, so a condition met in the final round still counts.
        return done()
    }

    /** A JSON value as the app's JavaScript hands it over. */
    private fun arg(v: Any?): Any? = when {
        // JSON null becomes Kotlin null.
        v == JSONObject.NULL -> null
        // Objects and arrays are rebuilt as UTSJSONObject and UTSArray, with their members
        // converted the same way.
        v is JSONObject -> UTSJSONObject().also { o -> v.keys().forEach { o[it] = arg(v.get(it)) } }
        v is JSONArray -> UTSArray<Any?>().also { a -> for (i in 0 until v.length()) a.add(arg(v.get(i))) }
        // "fn:name" gives the named PrintingCallback, created on first use.
        v is String && v.startsWith("fn:") -> callbacks.getOrPut(v.substring(3)) { PrintingCallback(v.substring(3)) }
        // "$n" gives the n-th call's result. A number past the calls made so far throws inside
        // call and is printed as a failed call.
        v is String && v.matches(Regex("\\$\\d+")) -> results[v.substring(1).toInt() - 1]
        else -> v
    }

    /**
     * An inner class, so it can print through say and count into called.
     */
    private inner class PrintingCallback(val name: String) : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? {
            say("callback $name ${args.joinToString(", ") { show(it) }}")
            // Counted after printing; wait looks only at whether the name is present.
            called.merge(name, 1, Int::plus)
            return null
        }
    }

    /**
     * Synchronised on System.out, so lines from callbacks on other threads come out whole.
     */
    private fun say(text: String) = synchronized(System.out) { println(text) }

    /** A value as JSON; an object as its public properties (getters), a function as "function". */
    private fun show(v: Any?, depth: Int = 0): String = when {
        // At the top level a Unit result, such as one from a void method, prints undefined;
        // nested, it prints null.
        v == Unit && depth == 0 -> "undefined"
        v == null || v == Unit -> "null"
        v is String -> JSONObject.quote(v)
        // Whole doubles lose the fraction: 3.0 prints 3, while 2.5 stays 2.5.
        v is Double && v % 1.0 == 0.0 -> v.toLong().toString()
        v is Number || v is Boolean -> v.toString()
        v is UTSJSONObject -> fields(v.values, depth)
        v is kotlin.collections.Map<*, *> -> fields(v, depth)
        v is Iterable<*> -> v.joinToString(",", "[", "]") { show(it, depth + 1) }
        v is Array<*> -> v.joinToString(",", "[", "]") { show(it, depth + 1) }
        v is Function<*> || v is UTSCallback -> "\"function\""
        // Past depth 3, or for android. and java. classes, the value is printed as its quoted
        // toString, which also ends the recursion.
        depth > 3 || v.javaClass.name.startsWith("android.") || v.javaClass.name.startsWith("java.") -> JSONObject.quote(v.toString())
        else -> v.javaClass.methods.filter {
            it.parameterCount == 0 && !Modifier.isStatic(it.modifiers) && it.name != "getClass" &&
                (it.name.length > 3 && it.name.startsWith("get") || it.name.startsWith("is") && it.returnType == Boolean::class.javaPrimitiveType)
        }.sortedBy { it.name }.associate { m ->
            m.name.removePrefix("get").replaceFirstChar { it.lowercase() } to runCatching { m.invoke(v) }.getOrElse { "?" }
        }.let { if (it.isEmpty()) JSONObject.quote(v.javaClass.simpleName) else fields(it, depth) }
    }

    /**
     * Keys are quoted through toString; values are shown one level deeper.
     */
    private fun fields(m: kotlin.collections.Map<*, *>, depth: Int) =
        m.entries.joinToString(",", "{", "}") { JSONObject.quote(it.key.toString()) + ":" + show(it.value, depth + 1) }
}
