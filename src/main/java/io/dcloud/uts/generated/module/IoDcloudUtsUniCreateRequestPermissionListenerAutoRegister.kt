/*
 * Auto-register entry for the DCloudUniCreateRequestPermissionListener package: registerMethods
 * delegates to that package's UniUTSMethodRegister, while registerComponents has an empty body.
 */
package io.dcloud.uts.generated.module

import io.dcloud.uts.autoregister.UTSAutoRegisterEntry

import uts.sdk.modules.DCloudUniCreateRequestPermissionListener.UniUTSMethodRegister

object IoDcloudUtsUniCreateRequestPermissionListenerAutoRegister : UTSAutoRegisterEntry {
    override fun registerMethods() = UniUTSMethodRegister.registerUTSMethod()
    override fun registerComponents() {}
}
