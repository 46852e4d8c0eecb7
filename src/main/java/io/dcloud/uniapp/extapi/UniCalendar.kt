/*
 * Re-exports the calendar module's two functions as function-reference values, so this package
 * exposes them without adding behavior.
 */
package io.dcloud.uniapp.extapi

import uts.sdk.modules.DCloudUniCalendar.addPhoneCalendar as utsAddPhoneCalendar
import uts.sdk.modules.DCloudUniCalendar.addPhoneRepeatCalendar as utsAddPhoneRepeatCalendar

val addPhoneCalendar = ::utsAddPhoneCalendar

val addPhoneRepeatCalendar = ::utsAddPhoneRepeatCalendar
