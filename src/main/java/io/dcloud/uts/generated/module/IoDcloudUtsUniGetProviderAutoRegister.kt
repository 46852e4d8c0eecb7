/*
 * When registerMethods is invoked, this entry hands over to UniUTSMethodRegister to bind the
 * getProvider bridge methods.
 */
package io.dcloud.uts.generated.module

import io.dcloud.uts.autoregister.UTSAutoRegisterEntry

import uts.sdk.modules.DCloudUniGetProvider.UniUTSMethodRegister

object IoDcloudUtsUniGetProviderAutoRegister : UTSAutoRegisterEntry {
    override fun registerMethods() = UniUTSMethodRegister.registerUTSMethod()
    /**
     * Only methods come from DCloudUniGetProvider; it has no components.
     */
    override fun registerComponents() {}
}
