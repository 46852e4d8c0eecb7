package uts.sdk.modules.DCloudUniPhoneContact

import io.dcloud.uts.UTSObject

/**
 * Carries no fields: the contact editor gives back nothing that is reported.
 */
open class AddPhoneContactSuccess : UTSObject() {
    
}
