/*
 * A failure value for adding a phone contact: a UniError implementing IAddPhoneContactFail, tagged
 * with AddPhoneContactUniErrorSubject.
 */
package uts.sdk.modules.DCloudUniPhoneContact

import io.dcloud.uniapp.UniError

class AddPhoneContactFailImpl : UniError,
    IAddPhoneContactFail {
    override lateinit var errCode: Number

    constructor(errCode: Number) : super() {
        this.errCode = errCode
        this.errSubject = AddPhoneContactUniErrorSubject
    }
}
