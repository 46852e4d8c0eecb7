/*
 * Marker type for the error handed to addPhoneRepeatCalendar's fail callback.
 */
package uts.sdk.modules.DCloudUniCalendar

import io.dcloud.uniapp.IUniError

interface IAddPhoneRepeatCalendarFail : IUniError
