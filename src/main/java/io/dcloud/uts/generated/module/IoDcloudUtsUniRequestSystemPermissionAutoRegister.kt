/*
 * Auto-register entry for the DCloudUniRequestSystemPermission package: registerMethods delegates
 * to that package's UniUTSMethodRegister, and registerComponents does nothing.
 */
package io.dcloud.uts.generated.module

import io.dcloud.uts.autoregister.UTSAutoRegisterEntry

import uts.sdk.modules.DCloudUniRequestSystemPermission.UniUTSMethodRegister

object IoDcloudUtsUniRequestSystemPermissionAutoRegister : UTSAutoRegisterEntry {
    override fun registerMethods() = UniUTSMethodRegister.registerUTSMethod()
    override fun registerComponents() {}
}
