/*
 * Auto-register entry for the DCloudUniRequestMerchantTransfer package: registerMethods delegates
 * to that package's UniUTSMethodRegister, and registerComponents does nothing.
 */
package io.dcloud.uts.generated.module

import io.dcloud.uts.autoregister.UTSAutoRegisterEntry

import uts.sdk.modules.DCloudUniRequestMerchantTransfer.UniUTSMethodRegister

object IoDcloudUtsUniRequestMerchantTransferAutoRegister : UTSAutoRegisterEntry {
    override fun registerMethods() = UniUTSMethodRegister.registerUTSMethod()
    override fun registerComponents() {}
}
