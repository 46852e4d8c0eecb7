/*
 * Bundles the three optional callbacks for choosing a contact. Each defaults to null, and the init
 * block, which sits after the property declarations, copies each one into its property.
 */
package uts.sdk.modules.DCloudUniPhoneContact

import io.dcloud.uts.UTSObject

open class ChooseContactOptions(
    success: ((res: ChooseContactSuccess) -> Unit)? = null,
    fail: ((err: IChooseContactFail) -> Unit)? = null,
    complete: ((res: Any) -> Unit)? = null
) : UTSObject() {
    open var success: ((res: ChooseContactSuccess) -> Unit)? = null
    open var fail: ((err: IChooseContactFail) -> Unit)? = null
    open var complete: ((res: Any) -> Unit)? = null


    init {
        this.success = success
        this.fail = fail
        this.complete = complete
    }
}
