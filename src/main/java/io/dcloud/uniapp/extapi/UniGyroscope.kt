/*
 * Exposes the gyroscope module's start, stop and change-listener functions in this package as
 * function references, adding no logic of their own.
 */
package io.dcloud.uniapp.extapi

import uts.sdk.modules.DCloudUniGyroscope.offGyroscopeChange as utsOffGyroscopeChange
import uts.sdk.modules.DCloudUniGyroscope.onGyroscopeChange as utsOnGyroscopeChange
import uts.sdk.modules.DCloudUniGyroscope.startGyroscope as utsStartGyroscope
import uts.sdk.modules.DCloudUniGyroscope.stopGyroscope as utsStopGyroscope

val startGyroscope = ::utsStartGyroscope

val stopGyroscope = ::utsStopGyroscope

val onGyroscopeChange = ::utsOnGyroscopeChange

val offGyroscopeChange = ::utsOffGyroscopeChange
