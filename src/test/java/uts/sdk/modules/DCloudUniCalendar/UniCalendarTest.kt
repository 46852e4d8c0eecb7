/*
 * Drives the uni-calendar module through UTSBridge against a content provider registered under
 * CalendarContract.AUTHORITY, so inserted calendars, events and reminders can be queried back.
 * addCalendar grants permissions and adds a calendar whose access level decides whether a writable
 * one exists. call keeps the single callback argument, and row reads columns of a table's first
 * row. Each test then compares stored columns or error codes with expected values.
 */
package uts.sdk.modules.DCloudUniCalendar

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import androidproviders.CalendarProviderStandIn
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class UniCalendarTest {
    private lateinit var activity: UniAppActivity
    private val results = ArrayList<Any?>()
    /**
     * 2030-03-14 09:00:00.000 in the default zone; the expected values below are derived from it.
     */
    private val start = Calendar.getInstance().apply { set(2030, Calendar.MARCH, 14, 9, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis

    private inner class Recorder : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? = results.add(args[0])
    }

    @Before
    fun setUp() {
        Robolectric.buildContentProvider(CalendarProviderStandIn::class.java)
            .create(ProviderInfo().apply { authority = CalendarContract.AUTHORITY })
        activity = Robolectric.buildActivity(UniAppActivity::class.java).setup().get()
        UniUTSMethodRegister.registerUTSMethod()
    }

    /** Grants the calendar permissions and adds a local calendar with the given access level, as a sync adapter. */
    private fun addCalendar(accessLevel: Int) {
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // The sync-adapter flag and the local account go in as query parameters, the form
        // CalendarContract defines for sync-adapter writes.
        val uri = Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(Calendars.ACCOUNT_NAME, "local").appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build()
        activity.contentResolver.insert(uri, ContentValues().apply { put(Calendars.NAME, "local"); put(Calendars.CALENDAR_ACCESS_LEVEL, accessLevel) })
    }

    private fun call(methodId: Int, vararg fields: Pair<String, Any?>): Any? {
        results.clear()
        UTSBridge.callUTSMethod("_uni-calendar", methodId, arrayOf(_uO(*fields, "success" to Recorder(), "fail" to Recorder())))
        // Both callbacks append to results. The result is null when neither fired, as on the
        // insert-screen path, or when more than one did.
        return results.singleOrNull()
    }

    private fun row(table: android.net.Uri, vararg columns: String): List<Any?> =
        activity.contentResolver.query(table, columns, null, null, null)!!.use { c -> c.moveToFirst(); columns.indices.map { c.getString(it) } }

    private fun assertFail(errCode: Int, platformCode: Int?, result: Any?) {
        val fail = result as io.dcloud.uniapp.UniError
        assertEquals(errCode, fail.errCode)
        assertEquals("uni-calendar", fail.errSubject)
        // platformCode is read from the error's data object; when the error has no data, the
        // expected value is null.
        assertEquals(platformCode, (fail.data as UTSJSONObject?)?.get("platformCode"))
    }

    @Test
    fun addPhoneCalendarWritesEventAndReminder() {
        addCalendar(Calendars.CAL_ACCESS_OWNER)
        // startTime and endTime are epoch milliseconds, and alarmOffset is in seconds.
        val ok = call(0, "title" to "Inspect", "startTime" to start, "endTime" to start + 1800000, "notes" to "Bring ID",
            "path" to "/p", "location" to "Roof", "alarm" to true, "alarmOffset" to 600)
        assertEquals("addPhoneCalendar:ok", (ok as AddPhoneCalendarSuccess).errMsg)
        // The notes get a "[source]" block with the path appended, and HAS_ALARM is stored as 1.
        assertEquals(listOf("Inspect", "$start", "${start + 1800000}", "Bring ID\n[source]\npath: /p", "Roof", "1"),
            row(Events.CONTENT_URI, Events.TITLE, Events.DTSTART, Events.DTEND, Events.DESCRIPTION, Events.EVENT_LOCATION, Events.HAS_ALARM))
        // An alarmOffset of 600 s becomes a 10-minute alert reminder.
        assertEquals(listOf("10", "${Reminders.METHOD_ALERT}"), row(Reminders.CONTENT_URI, Reminders.MINUTES, Reminders.METHOD))
    }

    @Test
    fun addPhoneCalendarWithoutPermissionsUsesInsertScreen() {
        // Without calendar permissions the module opens the system insert screen. RESULT_OK then
        // reports success and RESULT_CANCELED fails with 609.
        for ((resultCode, expected) in listOf(Activity.RESULT_OK to "addPhoneCalendar:ok", Activity.RESULT_CANCELED to "609")) {
            // No callback fires until the insert screen returns a result.
            assertNull(call(0, "title" to "Inspect", "startTime" to start, "allDay" to true))
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_INSERT, started.intent.action)
            assertEquals("Inspect", started.intent.getStringExtra(Events.TITLE))
            // With allDay and no endTime, the end is one day after the start: start + 86400000 ms.
            assertEquals(start + 86400000, started.intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))
            shadowOf(activity).receiveResult(started.intent, resultCode, null)
            val result = results.single()
            assertEquals(expected, if (result is AddPhoneCalendarSuccess) result.errMsg else "${(result as AddPhoneCalendarFailImpl).errCode}")
        }
    }

    @Test
    fun addPhoneRepeatCalendarStoresRule() {
        addCalendar(Calendars.CAL_ACCESS_OWNER)
        // June 1 2030 at UTC midnight, so UNTIL prints as 20300601T000000Z.
        val end = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).apply { clear(); set(2030, Calendar.JUNE, 1) }.timeInMillis
        val ok = call(1, "title" to "Wash panels", "startTime" to start, "repeatInterval" to "week", "repeatEndTime" to end)
        assertEquals("addPhoneRepeatCalendar:ok", (ok as AddPhoneRepeatCalendarSuccess).errMsg)
        // With no endTime the event stores DURATION P3600S (one hour) and no DTEND.
        assertEquals(listOf("FREQ=WEEKLY;UNTIL=20300601T000000Z", "P3600S", null),
            row(Events.CONTENT_URI, Events.RRULE, Events.DURATION, Events.DTEND))
    }

    @Test
    fun allDayRepeatEndsOnItsLastLocalDayEastOfUtc() {
        addCalendar(Calendars.CAL_ACCESS_OWNER)
        val zone = TimeZone.getDefault()
        // Shanghai is UTC+8, so a local midnight falls on the previous UTC day.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        try {
            fun local(year: Int, hour: Int) = Calendar.getInstance().apply { clear(); set(year, Calendar.SEPTEMBER, 20, hour, 0) }.timeInMillis
            call(1, "title" to "Panel check", "startTime" to local(2030, 10), "endTime" to local(2030, 11), "allDay" to true,
                "repeatInterval" to "year", "repeatEndTime" to local(2035, 0))
            // The all-day event starts at UTC midnight of its local date, September 20.
            val utcMidnight = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { clear(); set(2030, Calendar.SEPTEMBER, 20) }.timeInMillis
            // The repeat end, 2035-09-20 00:00 in Shanghai, is 2035-09-19 16:00 UTC. UNTIL still
            // keeps the local date 20350920, so the last local occurrence is included.
            assertEquals(listOf("FREQ=YEARLY;UNTIL=20350920T000000Z", "$utcMidnight"), row(Events.CONTENT_URI, Events.RRULE, Events.DTSTART))
        } finally {
            // Restores the JVM default zone, which later tests would otherwise inherit.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun noWritableCalendarIsServiceUnavailable() {
        // A read-only calendar leaves no writable one, so the call fails with 607 and platform
        // code 702.
        addCalendar(Calendars.CAL_ACCESS_READ)
        assertFail(607, 702, call(0, "title" to "Inspect", "startTime" to start))
    }

    @Test
    fun validationRules() {
        addCalendar(Calendars.CAL_ACCESS_OWNER)
        // An empty title fails first, with 601 and the message "title is required".
        val fail = call(0, "title" to "", "startTime" to -1)
        assertFail(601, null, fail)
        assertEquals("title is required", (fail as AddPhoneCalendarFailImpl).errMsg)
        // An endTime 1 ms before startTime gives 603.
        assertFail(603, null, call(0, "title" to "t", "startTime" to start, "endTime" to start - 1))
        // An offset of 600 succeeds, but 60 fails with 604.
        assertFail(604, null, call(0, "title" to "t", "startTime" to start, "alarmOffset" to 60))
        fun monthly(day: Int) = call(1, "title" to "t", "repeatInterval" to "month",
            "startTime" to Calendar.getInstance().apply { timeInMillis = start; set(Calendar.DAY_OF_MONTH, day) }.timeInMillis)
        // A monthly repeat may start on day 28 but not on day 29.
        assertTrue(monthly(28) is AddPhoneRepeatCalendarSuccess)
        assertFail(606, null, monthly(29))
        // A repeat end before the start fails with 606 and no platform code; an unknown interval
        // fails with 606 and platform code 704.
        assertFail(606, null, call(1, "title" to "t", "startTime" to start, "repeatInterval" to "week", "repeatEndTime" to start - 1))
        assertFail(606, 704, call(1, "title" to "t", "startTime" to start, "repeatInterval" to "fortnight"))
    }
}
