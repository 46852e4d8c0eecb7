/*
 * Auto-register entry for DCloudUniMemory: registerMethods delegates to its UniUTSMethodRegister,
 * and registerComponents does nothing.
 */
package io.dcloud.uts.generated.module

import io.dcloud.uts.autoregister.UTSAutoRegisterEntry

import uts.sdk.modules.DCloudUniMemory.UniUTSMethodRegister

object IoDcloudUtsUniMemoryAutoRegister : UTSAutoRegisterEntry {
    override fun registerMethods() = UniUTSMethodRegister.registerUTSMethod()
    override fun registerComponents() {}
}
