/*
 * Auto-register entry for the DCloudUniMapTencent package that fills both hooks: registerMethods
 * delegates to UniUTSMethodRegister, and registerComponents delegates to UniMapElementRegister.
 */
package io.dcloud.uts.generated.module

import io.dcloud.uts.autoregister.UTSAutoRegisterEntry

import uts.sdk.modules.DCloudUniMapTencent.UniMapElementRegister
import uts.sdk.modules.DCloudUniMapTencent.UniUTSMethodRegister

object UtsSdkModulesUniMapTencentAutoRegister : UTSAutoRegisterEntry {
    override fun registerMethods() = UniUTSMethodRegister.registerUTSMethod()
    override fun registerComponents() = UniMapElementRegister.registerComponent()
}
