// Stand-in for the uni-app x runtime's module DCloudUniShareWithSystem (sharing through the system
// share sheet), whose code this tree does not hold: its registers, which the AutoRegister entry in
// io/dcloud/uts/generated/module calls. They register nothing, so the start runs over the module.
package uts.sdk.modules.DCloudUniShareWithSystem

object UniUTSMethodRegister {
    fun registerUTSMethod() {}
}
