/*
 * Holds two required strings, createNew and addToExisting, both marked @JsonNotNull.
 */
package uts.sdk.modules.DCloudUniPhoneContact

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ContactActionSheetTexts(
    @JsonNotNull
    open var createNew: String,
    @JsonNotNull
    open var addToExisting: String
) : UTSObject() {
    
}
