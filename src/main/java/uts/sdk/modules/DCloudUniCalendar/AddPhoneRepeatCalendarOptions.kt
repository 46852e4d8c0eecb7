package uts.sdk.modules.DCloudUniCalendar

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * The fields of AddPhoneCalendarOptions plus the repeat: repeatInterval is "day", "week", "month"
 * or "year", and the repeat ends at repeatEndTime, or never when it is not given.
 */
open class AddPhoneRepeatCalendarOptions(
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
	@JsonNotNull
	open var repeatInterval: String,
	open var repeatEndTime: Number? = null,
	open var success: ((res: AddPhoneRepeatCalendarSuccess) -> Unit)? = null,
	open var fail: ((err: IAddPhoneRepeatCalendarFail) -> Unit)? = null,
	open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
