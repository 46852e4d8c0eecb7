/*
 * Carries one chosen contact's display name, one phone number and a list of numbers, all
 * non-nullable and marked @JsonNotNull.
 */
package uts.sdk.modules.DCloudUniPhoneContact

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class ChooseContactSelection(
    @JsonNotNull
    open var displayName: String,
    @JsonNotNull
    open var phoneNumber: String,
    @JsonNotNull
    open var phoneNumberList: UTSArray<String>
) : UTSObject() {
    
}
