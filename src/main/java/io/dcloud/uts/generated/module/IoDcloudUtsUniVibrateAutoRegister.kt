/*
 * Auto-register entry for the DCloudUniVibrate package: registerMethods delegates to its
 * UniUTSMethodRegister, and registerComponents does nothing.
 */
package io.dcloud.uts.generated.module

import io.dcloud.uts.autoregister.UTSAutoRegisterEntry

import uts.sdk.modules.DCloudUniVibrate.UniUTSMethodRegister

object IoDcloudUtsUniVibrateAutoRegister : UTSAutoRegisterEntry {
    override fun registerMethods() = UniUTSMethodRegister.registerUTSMethod()
    override fun registerComponents() {}
}
