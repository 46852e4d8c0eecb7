/*
 * IUniError subtype for choose-contact failures that redeclares errCode as a mutable Number.
 */
package uts.sdk.modules.DCloudUniPhoneContact

import io.dcloud.uniapp.IUniError

interface IChooseContactFail : IUniError {
    override var errCode: Number
}
