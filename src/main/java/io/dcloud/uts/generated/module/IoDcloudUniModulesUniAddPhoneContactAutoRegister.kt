/*
 * Auto-register entry for the DCloudUniPhoneContact package: registerMethods delegates to its
 * UniUTSMethodRegister, and registerComponents does nothing.
 */
package io.dcloud.uts.generated.module

import io.dcloud.uts.autoregister.UTSAutoRegisterEntry

import uts.sdk.modules.DCloudUniPhoneContact.UniUTSMethodRegister

object IoDcloudUniModulesUniAddPhoneContactAutoRegister : UTSAutoRegisterEntry {
    override fun registerMethods() = UniUTSMethodRegister.registerUTSMethod()
    override fun registerComponents() {}
}
