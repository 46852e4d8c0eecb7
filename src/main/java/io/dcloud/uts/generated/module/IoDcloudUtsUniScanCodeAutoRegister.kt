/*
 * Auto-register entry for the DCloudUniScanCode package: registerMethods delegates to its
 * UniUTSMethodRegister, and registerComponents does nothing.
 */
package io.dcloud.uts.generated.module

import io.dcloud.uts.autoregister.UTSAutoRegisterEntry

import uts.sdk.modules.DCloudUniScanCode.UniUTSMethodRegister

object IoDcloudUtsUniScanCodeAutoRegister : UTSAutoRegisterEntry {
    override fun registerMethods() = UniUTSMethodRegister.registerUTSMethod()
    override fun registerComponents() {}
}
