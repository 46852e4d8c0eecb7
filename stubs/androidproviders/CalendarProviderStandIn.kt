// Stands for Android's calendar provider (authority "com.android.calendar", CalendarContract), a
// part of the phone's system that Robolectric lacks. It keeps the calendars, events and reminders
// tables in memory and follows the provider's documented rules for what the app writes: only a sync
// adapter (caller_is_syncadapter=true, account_name, account_type) may insert a calendar; an event
// needs calendar_id, eventTimezone, dtstart and one of dtend or duration (duration when it
// repeats); a reminder marks its event hasAlarm. It starts with no calendar, as a phone without
// accounts; the test or example inserts a local calendar first, as a sync adapter would.
// Register it: Robolectric.buildContentProvider(CalendarProviderStandIn::class.java)
//   .create(ProviderInfo().apply { authority = "com.android.calendar" }).
// Selections are "column op ?" clauses joined by " AND " (op =, !=, <, <=, >, >=); rows come in _id
// order.
package androidproviders

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

class CalendarProviderStandIn : ContentProvider() {
    private val columns = mapOf(
        "calendars" to listOf("_id", "account_name", "account_type", "name", "calendar_displayName",
            "calendar_access_level", "ownerAccount", "visible", "sync_events", "calendar_timezone"),
        "events" to listOf("_id", "calendar_id", "title", "description", "eventLocation", "dtstart", "dtend",
            "duration", "allDay", "eventTimezone", "rrule", "hasAlarm"),
        "reminders" to listOf("_id", "event_id", "minutes", "method")
    )
    private val tables = columns.keys.associateWith { ArrayList<ContentValues>() }
    private var nextId = 1L

    override fun onCreate(): Boolean = true

    private fun table(uri: Uri): String =
        uri.pathSegments.firstOrNull()?.takeIf { it in tables } ?: throw IllegalArgumentException("Unknown URI $uri")

    /** The rows of uri's table (only the one with the id when the uri ends in one) matching selection. */
    private fun rows(uri: Uri, selection: String?, args: Array<out String>?): List<ContentValues> {
        val clauses = selection?.takeIf { it.isNotBlank() }?.split(Regex("(?i)\\s+AND\\s+")) ?: emptyList()
        var argIndex = 0
        val tests = clauses.map { clause ->
            val m = Regex("\\s*(\\w+)\\s*(=|!=|<=|>=|<|>)\\s*\\?\\s*").matchEntire(clause)
                ?: throw IllegalArgumentException("Unsupported selection: $clause")
            val arg = args!![argIndex++]
            val test = { row: ContentValues -> compare(row.getAsString(m.groupValues[1]), arg, m.groupValues[2]) }
            test
        }
        val id = uri.pathSegments.getOrNull(1)
        return tables.getValue(table(uri)).filter { row ->
            (id == null || row.getAsString("_id") == id) && tests.all { it(row) }
        }
    }

    private fun compare(value: String?, arg: String, op: String): Boolean {
        if (value == null) return false
        val a = value.toDoubleOrNull()
        val b = arg.toDoubleOrNull()
        val c = if (a != null && b != null) a.compareTo(b) else value.compareTo(arg)
        return when (op) { "=" -> c == 0; "!=" -> c != 0; "<" -> c < 0; "<=" -> c <= 0; ">" -> c > 0; else -> c >= 0 }
    }

    @Synchronized
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val names = projection ?: columns.getValue(table(uri)).toTypedArray()
        val cursor = MatrixCursor(names)
        rows(uri, selection, selectionArgs).forEach { row -> cursor.addRow(names.map { row.get(it) }) }
        return cursor
    }

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val name = table(uri)
        val row = ContentValues(values ?: ContentValues())
        row.keySet().firstOrNull { it !in columns.getValue(name) }?.let { throw IllegalArgumentException("Unknown column $it") }
        fun has(column: String) = !row.getAsString(column).isNullOrEmpty()
        when (name) {
            "calendars" -> {
                if (uri.getQueryParameter("caller_is_syncadapter") != "true") {
                    throw UnsupportedOperationException("Only sync adapters may insert calendars")
                }
                row.put("account_name", uri.getQueryParameter("account_name"))
                row.put("account_type", uri.getQueryParameter("account_type"))
            }
            "events" -> {
                require(rows(Uri.parse("content://com.android.calendar/calendars"), "_id = ?", arrayOf(row.getAsString("calendar_id") ?: "")).isNotEmpty()) { "Event values must include a valid calendar_id" }
                require(has("eventTimezone")) { "Event values must include an eventTimezone" }
                require(has("dtstart")) { "DTSTART cannot be empty." }
                require(has("dtend") != has("duration")) { "An event needs one of DTEND and DURATION" }
                require(!has("rrule") || has("duration")) { "A recurring event needs DURATION" }
            }
            "reminders" -> {
                val event = rows(Uri.parse("content://com.android.calendar/events"), "_id = ?", arrayOf(row.getAsString("event_id") ?: ""))
                require(event.isNotEmpty()) { "Reminder values must include a valid event_id" }
                event[0].put("hasAlarm", 1)
            }
        }
        val id = nextId++
        row.put("_id", id)
        tables.getValue(name).add(row)
        return ContentUris.withAppendedId(Uri.parse("content://com.android.calendar/$name"), id)
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val gone = rows(uri, selection, selectionArgs)
        tables.getValue(table(uri)).removeAll(gone.toSet())
        return gone.size
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("The app updates no calendar rows")

    override fun getType(uri: Uri): String? = null
}
