/*
 * Has the same contact fields as ChooseContactSelection plus errMsg. The two classes are not
 * linked by inheritance, so a change to one must be copied to the other by hand.
 */
package uts.sdk.modules.DCloudUniPhoneContact

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class ChooseContactSuccess(
    @JsonNotNull
    open var displayName: String,
    @JsonNotNull
    open var phoneNumber: String,
    @JsonNotNull
    open var phoneNumberList: UTSArray<String>, // used when multiple numbers exist

    @JsonNotNull
    open var errMsg: String
) : UTSObject() {
    
}
