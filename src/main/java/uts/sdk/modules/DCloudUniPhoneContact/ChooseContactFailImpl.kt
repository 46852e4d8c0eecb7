/*
 * A failure value for choosing a contact: a UniError implementing IChooseContactFail, tagged with
 * ChooseContactUniErrorSubject.
 */
package uts.sdk.modules.DCloudUniPhoneContact

import io.dcloud.uniapp.UniError

class ChooseContactFailImpl : UniError, IChooseContactFail {
    override lateinit var errCode: Number

    constructor(errCode: Number) : super() {
        this.errCode = errCode
        this.errSubject = ChooseContactUniErrorSubject
    }
}
