/*
 * Auto-register entry for the DCloudUniCamera package that, unlike the method-only entries, fills
 * both hooks: methods go to UniUTSMethodRegister, components to UniCameraElementRegister.
 */
package io.dcloud.uts.generated.module

import io.dcloud.uts.autoregister.UTSAutoRegisterEntry

import uts.sdk.modules.DCloudUniCamera.UniCameraElementRegister
import uts.sdk.modules.DCloudUniCamera.UniUTSMethodRegister

object UtsSdkModulesUniCameraAutoRegister : UTSAutoRegisterEntry {
    override fun registerMethods() = UniUTSMethodRegister.registerUTSMethod()
    override fun registerComponents() = UniCameraElementRegister.registerComponent()
}
