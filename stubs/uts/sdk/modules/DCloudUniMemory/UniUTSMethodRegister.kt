// Stand-in for the uni-app x runtime's module DCloudUniMemory (memory information), whose code this
// tree does not hold: its registers, which the AutoRegister entry in io/dcloud/uts/generated/module
// calls. They register nothing, so the start runs over the module.
package uts.sdk.modules.DCloudUniMemory

object UniUTSMethodRegister {
    fun registerUTSMethod() {}
}
