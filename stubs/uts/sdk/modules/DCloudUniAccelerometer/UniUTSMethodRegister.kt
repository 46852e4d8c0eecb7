// Stand-in for the uni-app x runtime's module DCloudUniAccelerometer (the accelerometer), whose
// code this tree does not hold: its registers, which the AutoRegister entry in
// io/dcloud/uts/generated/module calls. They register nothing, so the start runs over the module.
package uts.sdk.modules.DCloudUniAccelerometer

object UniUTSMethodRegister {
    fun registerUTSMethod() {}
}
