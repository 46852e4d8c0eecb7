/*
 * Carries one calendar event's fields as a UTSObject: title, start and end times and the allDay
 * and alarm flags are @JsonNotNull, the other fields nullable and defaulting to null.
 */
package uts.sdk.modules.DCloudUniCalendar

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class NormalizedCalendarOptions(
	@JsonNotNull
	open var title: String,
	@JsonNotNull
	open var startTime: Number,
	@JsonNotNull
	open var endTime: Number,
	@JsonNotNull
	open var allDay: Boolean = false,
	open var notes: String? = null,
	open var location: String? = null,
	@JsonNotNull
	open var alarm: Boolean = false,
	open var alarmOffset: Number? = null,
	open var path: String? = null,
	open var repeatInterval: String? = null,
	open var repeatEndTime: Number? = null
) : UTSObject()
