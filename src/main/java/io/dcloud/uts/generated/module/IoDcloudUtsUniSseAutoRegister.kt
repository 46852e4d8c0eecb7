/*
 * Auto-register entry for DCloudUniSse: registerMethods delegates to its UniUTSMethodRegister, and
 * registerComponents does nothing.
 */
package io.dcloud.uts.generated.module

import io.dcloud.uts.autoregister.UTSAutoRegisterEntry

import uts.sdk.modules.DCloudUniSse.UniUTSMethodRegister

object IoDcloudUtsUniSseAutoRegister : UTSAutoRegisterEntry {
    override fun registerMethods() = UniUTSMethodRegister.registerUTSMethod()
    override fun registerComponents() {}
}
