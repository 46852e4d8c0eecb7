/*
 * Result handed to addPhoneCalendar's success callback, carrying only an errMsg string.
 */
package uts.sdk.modules.DCloudUniCalendar

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class AddPhoneCalendarSuccess(
	@JsonNotNull
	open var errMsg: String
) : UTSObject()
