/*
 * Auto-register entry for the DCloudUniOpenLocation package: registerMethods delegates to its
 * UniUTSMethodRegister, and registerComponents does nothing.
 */
package io.dcloud.uts.generated.module

import io.dcloud.uts.autoregister.UTSAutoRegisterEntry

import uts.sdk.modules.DCloudUniOpenLocation.UniUTSMethodRegister

object IoDcloudUtsUniOpenLocationAutoRegister : UTSAutoRegisterEntry {
    override fun registerMethods() = UniUTSMethodRegister.registerUTSMethod()
    override fun registerComponents() {}
}
