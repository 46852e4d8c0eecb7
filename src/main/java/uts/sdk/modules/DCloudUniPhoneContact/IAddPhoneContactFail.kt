/*
 * IUniError subtype for add-contact failures that redeclares errCode as a mutable Number.
 */
package uts.sdk.modules.DCloudUniPhoneContact

import io.dcloud.uniapp.IUniError

interface IAddPhoneContactFail : IUniError {
    override var errCode: Number
}
