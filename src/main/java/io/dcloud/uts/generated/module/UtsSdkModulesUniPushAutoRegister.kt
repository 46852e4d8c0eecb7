/*
 * Auto-register entry for DCloudUniPush: registerMethods delegates to its UniUTSMethodRegister,
 * and registerComponents does nothing.
 */
package io.dcloud.uts.generated.module

import io.dcloud.uts.autoregister.UTSAutoRegisterEntry

import uts.sdk.modules.DCloudUniPush.UniUTSMethodRegister

object UtsSdkModulesUniPushAutoRegister : UTSAutoRegisterEntry {
    override fun registerMethods() = UniUTSMethodRegister.registerUTSMethod()
    override fun registerComponents() {}
}
