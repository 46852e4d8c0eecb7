/*
 * Error for addPhoneRepeatCalendar failures, filled like AddPhoneCalendarFailImpl: the code, the
 * calendar subject and getCalendarErrorMessage's text.
 */
package uts.sdk.modules.DCloudUniCalendar

import io.dcloud.uniapp.UniError

open class AddPhoneRepeatCalendarFailImpl(errCode: Number) : UniError(), IAddPhoneRepeatCalendarFail
{
	override lateinit var errCode: Number

	init {
		this.errCode = errCode
		this.errSubject = CalendarUniErrorSubject
		// The table's text for the code is the default message; "" for codes not in the table.
		this.errMsg = getCalendarErrorMessage(errCode)
	}
}
