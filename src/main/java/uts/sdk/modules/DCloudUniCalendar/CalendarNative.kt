/*
 * Writes events straight into the device calendar provider, or prepares the system insert-event
 * screen, from the same options object. addEvent picks a writable calendar, moves all-day times to
 * UTC midnights with utcDay, builds any recurrence with repeatRule, inserts the event and an
 * optional reminder, and reports the outcome as a number. createInsertEventIntent reuses
 * repeatRule, so both paths encode repeats alike.
 */
package uts.sdk.modules.DCloudUniCalendar

import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The system calendar (CalendarContract). addEvent returns 0 when the event is stored, 701 with no
 * app context, 702 when there is no calendar the app may add events to, 703 when the provider
 * refuses the event or its reminder, and 704 when repeatInterval is not "day", "week", "month" or
 * "year".
 */
object CalendarNative {
	/**
	 * The keys are the accepted repeatInterval values; any other non-null value makes addEvent
	 * return 704 and repeatRule return null.
	 */
	private val frequencies = mapOf("day" to "DAILY", "week" to "WEEKLY", "month" to "MONTHLY", "year" to "YEARLY")
	private const val DAY_MS = 24L * 60 * 60 * 1000

	/**
	 * The RRULE of the repeat, until repeatEndTime (in UTC) when given; null when not repeating. An
	 * all-day event repeats until the UTC midnight of repeatEndTime's local day, as its start is kept.
	 */
	private fun repeatRule(options: UTSJSONObject): String? {
		val freq = options.getString("repeatInterval")?.let { frequencies[it] } ?: return null
		// With repeatInterval "week" and no repeatEndTime the rule is just FREQ=WEEKLY, with no
		// end.
		val end = options.getNumber("repeatEndTime")?.toLong() ?: return "FREQ=" + freq
		val until = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US)
		until.timeZone = TimeZone.getTimeZone("UTC")
		return "FREQ=" + freq + ";UNTIL=" + until.format(java.util.Date(if (options["allDay"] == true) utcDay(end) else end))
	}

	/** UTC midnight of the local day of time: the provider keeps all-day events at UTC midnights. */
	private fun utcDay(time: Long): Long = Math.floorDiv(time + TimeZone.getDefault().getOffset(time), DAY_MS) * DAY_MS

	fun addEvent(options: UTSJSONObject): Number {
		val resolver = (UTSAndroid.getAppContext() ?: return 701).contentResolver
		val interval = options.getString("repeatInterval")
		// Checked before any provider query, so an unsupported interval gives 704 even when no
		// calendar could be found.
		if (interval != null && !frequencies.containsKey(interval)) {
			return 704
		}
		// The first calendar with at least contributor access; none (or no provider) gives 702.
		val calendarId = resolver.query(Calendars.CONTENT_URI, arrayOf(Calendars._ID), Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
			arrayOf(Calendars.CAL_ACCESS_CONTRIBUTOR.toString()), Calendars._ID)?.use { if (it.moveToFirst()) it.getLong(0) else null } ?: return 702
		val allDay = options["allDay"] == true
		var start = options.getNumber("startTime")!!.toLong()
		var end = options.getNumber("endTime")!!.toLong()
		// In a UTC+8 zone a start of 90_000_000 ms (09:00 local on day 1) becomes
		// floorDiv(118_800_000, 86_400_000) * 86_400_000 = 86_400_000; an end on that same local
		// day becomes start + DAY_MS = 172_800_000.
		if (allDay) {
			start = utcDay(start)
			// An all-day event covers at least its own day.
			end = maxOf(utcDay(end), start + DAY_MS)
		}
		val rule = repeatRule(options)
		val event = ContentValues()
		event.put(Events.CALENDAR_ID, calendarId)
		event.put(Events.DTSTART, start)
		// A repeating event takes a DURATION in place of DTEND.
		if (rule == null) {
			event.put(Events.DTEND, end)
		} else {
			event.put(Events.RRULE, rule)
			// The span in whole seconds: a one-day all-day event gives 86_400_000 / 1000, so
			// DURATION P86400S; milliseconds below a second are dropped.
			event.put(Events.DURATION, "P" + (end - start) / 1000 + "S")
		}
		event.put(Events.ALL_DAY, if (allDay) 1 else 0)
		// All-day events are stored in UTC to match the UTC-midnight times computed above; timed
		// events carry the device's zone id.
		event.put(Events.EVENT_TIMEZONE, if (allDay) "UTC" else TimeZone.getDefault().id)
		event.put(Events.TITLE, options.getString("title"))
		event.put(Events.DESCRIPTION, options.getString("notes"))
		event.put(Events.EVENT_LOCATION, options.getString("location"))
		try {
			// A null URI means the provider did not store the event, which is reported as 703.
			val eventUri = resolver.insert(Events.CONTENT_URI, event) ?: return 703
			if (options["alarm"] == true) {
				val reminder = ContentValues()
				// Linked by the numeric id at the end of the returned event URI; an alarmOffset of
				// 900 gives 15 minutes and 90 gives 1.
				reminder.put(Reminders.EVENT_ID, ContentUris.parseId(eventUri))
				// alarmOffset is in seconds; the reminder counts whole minutes before the start.
				reminder.put(Reminders.MINUTES, (options.getNumber("alarmOffset") ?: 0).toLong() / 60)
				reminder.put(Reminders.METHOD, Reminders.METHOD_ALERT)
				resolver.insert(Reminders.CONTENT_URI, reminder) ?: return 703
			}
		} catch (e: RuntimeException) {
			// The provider throws for values it refuses (IllegalArgumentException, SecurityException).
			return 703
		}
		return 0
	}

	/** The system's insert-event screen, filled with the event's fields. */
	fun createInsertEventIntent(options: UTSJSONObject): Intent {
		val intent = Intent(Intent.ACTION_INSERT, Events.CONTENT_URI)
		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, options.getNumber("startTime")!!.toLong())
		intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, options.getNumber("endTime")!!.toLong())
		intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, options["allDay"] == true)
		intent.putExtra(Events.TITLE, options.getString("title"))
		intent.putExtra(Events.DESCRIPTION, options.getString("notes"))
		intent.putExtra(Events.EVENT_LOCATION, options.getString("location"))
		intent.putExtra(Events.HAS_ALARM, options["alarm"] == true)
		// Added only for a known repeatInterval; an unknown one is simply left out here, where
		// addEvent would return 704.
		repeatRule(options)?.let { intent.putExtra(Events.RRULE, it) }
		return intent
	}
}
