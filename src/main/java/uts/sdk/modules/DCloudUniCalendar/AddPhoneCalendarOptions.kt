package uts.sdk.modules.DCloudUniCalendar

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Times are milliseconds since the epoch; alarmOffset is how many seconds before the start the
 * reminder fires.
 */
open class AddPhoneCalendarOptions(
	@JsonNotNull
	open var title: String,
	@JsonNotNull
	open var startTime: Number,
	open var allDay: Boolean? = null,
	open var notes: String? = null,
	open var location: String? = null,
	open var endTime: Number? = null,
	open var alarm: Boolean? = null,
	open var alarmOffset: Number? = null,
	open var path: String? = null,
	open var signature: String? = null,
	open var success: ((res: AddPhoneCalendarSuccess) -> Unit)? = null,
	open var fail: ((err: IAddPhoneCalendarFail) -> Unit)? = null,
	open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
