/*
 * Error contract for gyroscope failures, requiring a settable numeric error code.
 */
package uts.sdk.modules.DCloudUniGyroscope

import io.dcloud.uniapp.IUniError

interface IGyroscopeError : IUniError
{
	override var errCode: Number
}
