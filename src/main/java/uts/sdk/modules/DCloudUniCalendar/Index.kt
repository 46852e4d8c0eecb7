/*
 * Validates and normalizes a request to add a phone calendar event, then adds it in one of two
 * ways. If both calendar permissions are granted, it writes the event through
 * CalendarNative.addEvent. Otherwise it opens the system insert-event screen and waits for that
 * screen's activity result. The single and repeat pipelines share the same checks, the same
 * defaulting into NormalizedCalendarOptions, the same JSON conversion and the same native-code
 * mapping. Each request ends by calling success or fail on the caller's options, and then
 * complete. The module-level resultCallback keeps the one activity-result listener this module has
 * registered, so it can be removed later.
 */
package uts.sdk.modules.DCloudUniCalendar

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus

/**
 * The same code is passed to startActivityForResult and checked in the listener, so results from
 * other activity requests are ignored.
 */
val CALENDAR_INSERT_REQUEST_CODE: Int = 18242
/**
 * This is null when no listener is registered; startInsertEventActivity sets it and
 * clearActivityResultCallback clears it.
 */
var resultCallback: ((requestCode: Int, resultCode: Int, data: Intent?) -> Unit)? = null

val CalendarUniErrorSubject = "uni-calendar";

/**
 * Maps error codes to messages. getCalendarErrorMessage returns "" for any code not listed here.
 */
val CalendarUniErrors = Map<Number, String>(
  _uA(
    _uA(601, "title is required"),
    _uA(602, "startTime is invalid"),
    _uA(603, "endTime is invalid"),
    _uA(604, "alarmOffset requires alarm"),
    _uA(606, "repeat rule is invalid"),
    _uA(607, "calendar service is unavailable"),
    _uA(608, "add calendar event failed"),
    _uA(609, "calendar creation canceled")
  )
)

/**
 * Returns false for null and for "", but a whitespace-only string counts as text.
 */
fun hasText(value: String?): Boolean {
    return value != null && value.length > 0
}

/**
 * Pushes into the array it is given and returns that same array, so the caller's array is changed.
 */
fun appendDescriptionLine(lines: UTSArray<String>, value: String?): UTSArray<String> {
    if (hasText(value)) {
        lines.push(value as String)
    }
    return lines
}

/**
 * Example: description "Meet" and path "/p" give "Meet\n[source]\npath: /p", and a path alone
 * gives "[source]\npath: /p". Returns null when both are null or empty.
 */
fun buildCalendarDescription(description: String?, path: String?): String? {
    var lines = appendDescriptionLine(UTSArray<String>(), description)
    if (hasText(path)) {
        lines.push("[source]")
        lines.push("path: " + path)
    }
    if (numberEquals(lines.length, 0)) {
        return null
    }
    return lines.join("\n")
}

/**
 * Checks run in a fixed order and the first failure's code is returned. An endTime equal to
 * startTime passes. An alarmOffset is rejected with 604 unless alarm is exactly true.
 */
fun validateBaseOptions(options: AddPhoneCalendarOptions): Number? {
    if (options.title.length == 0) {
        return 601
    }
    if (options.startTime <= 0) {
        return 602
    }
    if (options.endTime != null && (options.endTime as Number) < options.startTime) {
        return 603
    }
    if (options.alarmOffset != null && options.alarm != true) {
        return 604
    }
    return null
}

fun validateRepeatOptions(options: AddPhoneRepeatCalendarOptions): Number? {
    if (options.title.length == 0) {
        return 601
    }
    if (options.startTime <= 0) {
        return 602
    }
    if (options.endTime != null && (options.endTime as Number) < options.startTime) {
        return 603
    }
    if (options.alarmOffset != null && options.alarm != true) {
        return 604
    }
    // A repeatEndTime earlier than startTime is rejected; an equal value passes.
    if (options.repeatEndTime != null && (options.repeatEndTime as Number) < options.startTime) {
        return 606
    }
    // monthly repeats are only accepted for start days 1 to 28
    if (options.repeatInterval == "month") {
        // getDate gives the day of the month for startTime in local time.
        val start = Date(options.startTime)
        if (start.getDate() > 28) {
            return 606
        }
    }
    return null
}

/**
 * An endTime that is missing, 0 or negative is filled in. Example: with startTime 1000 it becomes
 * 3601000 for a timed event, or 86401000 when allDay is true. When alarm is true and no offset is
 * given, alarmOffset becomes 0; otherwise it is null. Both repeat fields are left null.
 */
fun normalizeCalendarOptions(options: AddPhoneCalendarOptions): NormalizedCalendarOptions {
    val allDay = options.allDay == true
    val startTime = options.startTime
    var endTime = options.endTime ?: 0
    if (endTime <= 0) {
        if (allDay) {
            endTime = startTime + (24 * 60 * 60 * 1000)
        } else {
            endTime = startTime + (60 * 60 * 1000)
        }
    }
    return NormalizedCalendarOptions(
        options.title,
        startTime,
        endTime,
        allDay,
        buildCalendarDescription(options.notes, options.path),
        options.location,
        options.alarm == true,
        if (options.alarm == true) { (options.alarmOffset ?: 0) } else { null },
        options.path,
        null,
        null
    )
}

/**
 * Defaulting works as in normalizeCalendarOptions, but repeatInterval and repeatEndTime are passed
 * through unchanged.
 */
fun normalizeRepeatCalendarOptions(options: AddPhoneRepeatCalendarOptions): NormalizedCalendarOptions {
    val allDay = options.allDay == true
    val startTime = options.startTime
    var endTime = options.endTime ?: 0
    if (endTime <= 0) {
        if (allDay) {
            endTime = startTime + (24 * 60 * 60 * 1000)
        } else {
            endTime = startTime + (60 * 60 * 1000)
        }
    }
    return NormalizedCalendarOptions(
        options.title,
        startTime,
        endTime,
        allDay,
        buildCalendarDescription(options.notes, options.path),
        options.location,
        options.alarm == true,
        if (options.alarm == true) { (options.alarmOffset ?: 0) } else { null },
        options.path,
        options.repeatInterval,
        options.repeatEndTime
    )
}

fun getCalendarErrorMessage(errCode: Number): String {
    return CalendarUniErrors.get(errCode) ?: ""
}

/**
 * errMsg replaces the Impl's own message only when it is non-null. data is always assigned, even
 * when it is null.
 */
fun createAddPhoneCalendarFail(errCode: Number, errMsg: String? = null, data: UTSJSONObject? = null, cause: UTSError? = null): AddPhoneCalendarFailImpl {
    val fail = AddPhoneCalendarFailImpl(errCode)
    if (errMsg != null) {
        fail.errMsg = errMsg
    }
    fail.data = data
    if (cause != null) {
        fail.cause = cause
    }
    return fail
}

fun createAddPhoneRepeatCalendarFail(errCode: Number, errMsg: String? = null, data: UTSJSONObject? = null, cause: UTSError? = null): AddPhoneRepeatCalendarFailImpl {
    val fail = AddPhoneRepeatCalendarFailImpl(errCode)
    if (errMsg != null) {
        fail.errMsg = errMsg
    }
    fail.data = data
    if (cause != null) {
        fail.cause = cause
    }
    return fail
}

fun createAddPhoneCalendarSuccess(errMsg: String): AddPhoneCalendarSuccess {
    return AddPhoneCalendarSuccess(errMsg)
}

fun createAddPhoneRepeatCalendarSuccess(errMsg: String): AddPhoneRepeatCalendarSuccess {
    return AddPhoneRepeatCalendarSuccess(errMsg)
}

/**
 * complete receives the same result object that success received, and it runs after success.
 */
fun callCalendarSuccess(options: AddPhoneCalendarOptions, errMsg: String) {
    val result = createAddPhoneCalendarSuccess(errMsg)
    options.success?.invoke(result)
    options.complete?.invoke(result)
}

fun callRepeatSuccess(options: AddPhoneRepeatCalendarOptions, errMsg: String) {
    val result = createAddPhoneRepeatCalendarSuccess(errMsg)
    options.success?.invoke(result)
    options.complete?.invoke(result)
}

/**
 * fail runs before complete, and both receive the same fail object.
 */
fun callCalendarFail(options: AddPhoneCalendarOptions, fail: IAddPhoneCalendarFail) {
    options.fail?.invoke(fail)
    options.complete?.invoke(fail)
}

fun callRepeatFail(options: AddPhoneRepeatCalendarOptions, fail: IAddPhoneRepeatCalendarFail) {
    options.fail?.invoke(fail)
    options.complete?.invoke(fail)
}

fun createData(code: Number): UTSJSONObject {
    return _uO("platformCode" to code)
}

/**
 * Native 701 or 702 becomes 607 and 704 becomes 606; any other code, such as 703, becomes 608.
 * Example: 705 gives 608 with data.platformCode 705.
 */
fun mapAddPhoneCalendarNativeCode(code: Number): IAddPhoneCalendarFail {
    val errCode =
        if (numberEquals(code, 701) || numberEquals(code, 702)) { 607 } else
        if (numberEquals(code, 704)) { 606 } else { 608 }
    return createAddPhoneCalendarFail(errCode, "addPhoneCalendar:fail", createData(code))
}

fun mapAddPhoneRepeatCalendarNativeCode(code: Number): IAddPhoneRepeatCalendarFail {
    val errCode =
        if (numberEquals(code, 701) || numberEquals(code, 702)) { 607 } else
        if (numberEquals(code, 704)) { 606 } else { 608 }
    return createAddPhoneRepeatCalendarFail(errCode, "addPhoneRepeatCalendar:fail", createData(code))
}

/**
 * Every field is included, so fields that are null, such as the repeat fields of a single event,
 * are sent as null values.
 */
fun toNativeOptions(normalized: NormalizedCalendarOptions): UTSJSONObject {
    return _uO(
        "title" to normalized.title,
        "startTime" to normalized.startTime,
        "endTime" to normalized.endTime,
        "allDay" to normalized.allDay,
        "notes" to normalized.notes,
        "location" to normalized.location,
        "alarm" to normalized.alarm,
        "alarmOffset" to normalized.alarmOffset,
        "path" to normalized.path,
        "repeatInterval" to normalized.repeatInterval,
        "repeatEndTime" to normalized.repeatEndTime
    )
}

/**
 * Removes the listener from UTSAndroid and forgets it. Does nothing when no listener is
 * registered.
 */
fun clearActivityResultCallback() {
    if (resultCallback != null) {
        UTSAndroid.offAppActivityResult(resultCallback as (requestCode: Int, resultCode: Int, data: Intent?) -> Unit)
        resultCallback = null
    }
}

/**
 * READ_CALENDAR and WRITE_CALENDAR must both be granted; if either is missing, the caller falls
 * back to the insert screen.
 */
fun hasCalendarPermissions(activity: Activity): Boolean {
    return activity.checkSelfPermission("android.permission.READ_CALENDAR") == PackageManager.PERMISSION_GRANTED &&
        activity.checkSelfPermission("android.permission.WRITE_CALENDAR") == PackageManager.PERMISSION_GRANTED
}

fun createAddPhoneCalendarCancelFail(): IAddPhoneCalendarFail {
    return createAddPhoneCalendarFail(609, "addPhoneCalendar:fail user cancelled")
}

fun createAddPhoneRepeatCalendarCancelFail(): IAddPhoneRepeatCalendarFail {
    return createAddPhoneRepeatCalendarFail(609, "addPhoneRepeatCalendar:fail user cancelled")
}

/**
 * With no activity, onCancel runs at once, so the caller reports a cancel failure with code 609.
 */
fun startInsertEventActivity(normalized: NormalizedCalendarOptions, onSuccess: () -> Unit, onCancel: () -> Unit) {
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        onCancel()
        return
    }
    // Any listener from an earlier request is dropped first, and that request's callbacks will
    // then never run.
    clearActivityResultCallback()
    // Results with other request codes leave the listener in place. A matching result unregisters
    // the listener before any callback runs, so it acts only once. Every result code other than
    // RESULT_OK is treated as a cancel, and the Intent is not read.
    resultCallback = { requestCode: Int, resultCode: Int, data: Intent? ->
        if (requestCode == CALENDAR_INSERT_REQUEST_CODE) {
            clearActivityResultCallback()
            if (resultCode == Activity.RESULT_OK) {
                onSuccess()
            } else {
                onCancel()
            }
        }
    }
    // The listener is registered before the activity starts, so the result cannot arrive while no
    // listener is in place.
    UTSAndroid.onAppActivityResult(resultCallback as (requestCode: Int, resultCode: Int, data: Intent?) -> Unit)
    activity.startActivityForResult(CalendarNative.createInsertEventIntent(toNativeOptions(normalized)), CALENDAR_INSERT_REQUEST_CODE)
}

/**
 * Returns the native status code, where 0 means the event was added.
 */
fun performDirectAdd(normalized: NormalizedCalendarOptions): Number {
    return CalendarNative.addEvent(toNativeOptions(normalized))
}

/**
 * The action string becomes the success message prefix, so "addPhoneCalendar" gives
 * "addPhoneCalendar:ok".
 */
fun performAddCalendar(options: AddPhoneCalendarOptions, normalized: NormalizedCalendarOptions, action: String) {
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        // A missing activity is reported as native 701, which maps to 607.
        callCalendarFail(options, mapAddPhoneCalendarNativeCode(701))
        return
    }
    if (hasCalendarPermissions(activity)) {
        val code = performDirectAdd(normalized)
        // Any nonzero native code is mapped through mapAddPhoneCalendarNativeCode and keeps its
        // raw value in data.platformCode.
        if (!numberEquals(code, 0)) {
            callCalendarFail(options, mapAddPhoneCalendarNativeCode(code))
            return
        }
        callCalendarSuccess(options, action + ":ok")
        return
    }
    // without calendar permissions the system calendar screen inserts the event
    startInsertEventActivity(normalized, {
        callCalendarSuccess(options, action + ":ok")
    }, {
        callCalendarFail(options, createAddPhoneCalendarCancelFail())
    })
}

/**
 * Follows the same flow as performAddCalendar but uses the repeat result types and messages.
 */
fun performAddRepeat(options: AddPhoneRepeatCalendarOptions, normalized: NormalizedCalendarOptions, action: String) {
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        callRepeatFail(options, mapAddPhoneRepeatCalendarNativeCode(701))
        return
    }
    if (hasCalendarPermissions(activity)) {
        val code = performDirectAdd(normalized)
        if (!numberEquals(code, 0)) {
            callRepeatFail(options, mapAddPhoneRepeatCalendarNativeCode(code))
            return
        }
        callRepeatSuccess(options, action + ":ok")
        return
    }
    startInsertEventActivity(normalized, {
        callRepeatSuccess(options, action + ":ok")
    }, {
        callRepeatFail(options, createAddPhoneRepeatCalendarCancelFail())
    })
}

fun addPhoneCalendar(options: AddPhoneCalendarOptions) {
    val paramsError = validateBaseOptions(options)
    if (paramsError != null) {
        // No errMsg is passed here, so the message is whatever AddPhoneCalendarFailImpl sets from
        // the code.
        callCalendarFail(options, createAddPhoneCalendarFail(paramsError))
        return
    }
    val normalized = normalizeCalendarOptions(options)
    performAddCalendar(options, normalized, "addPhoneCalendar")
}

fun addPhoneRepeatCalendar(options: AddPhoneRepeatCalendarOptions) {
    val paramsError = validateRepeatOptions(options)
    if (paramsError != null) {
        // Validation failures stop here, before anything is normalized or any activity is looked
        // up.
        callRepeatFail(options, createAddPhoneRepeatCalendarFail(paramsError))
        return
    }
    val normalized = normalizeRepeatCalendarOptions(options)
    performAddRepeat(options, normalized, "addPhoneRepeatCalendar")
}
