// Stand-in for the uni-app x runtime: the AutoRegister objects of the runtime's own modules (network,
// storage, prompt, media, location, oauth, share, payment, web-view and the rest) that the
// generated StaticUTSAutoRegister lists and this tree does not hold. In the runtime each one registers
// its module's methods and components; this tree holds none of those modules, so here each registers
// nothing and the start runs over them.
package io.dcloud.uts.generated.module

import io.dcloud.uts.autoregister.UTSAutoRegisterEntry

/** An entry of a runtime module that this tree does not hold: registers nothing. */
abstract class AbsentRuntimeModule : UTSAutoRegisterEntry {
    override fun registerMethods() {}
    override fun registerComponents() {}
}

object IoDcloudUniGetNetworkTypeAutoRegister : AbsentRuntimeModule()
object IoDcloudUniGetlocationAutoRegister : AbsentRuntimeModule()
object IoDcloudUniInstallApkAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsImageAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsPromptAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniActionSheetAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniArrayBufferToBase64AutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniBarcodeScanningAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniBase64ToArrayBufferAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniCanvasDom2AutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniChooseMediaAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniClipboardAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniCompassAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniCrashAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniCreateInnerAudioContextAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniDialogPageAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniEventAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniExitAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniFileSystemManagerAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniFormAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniGetAccessibilityInfoAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniGetAppAuthorizeSettingAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniGetAppBaseInfoAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniGetDeviceInfoAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniGetSystemInfoAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniGetSystemSettingAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniKeyboardAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniLoadingAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniModalAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniNetworkAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniOauthAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniOpenAppAuthorizeSettingAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniOpenDocumentAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniPaymentAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniPreviewImageAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniPrivacyAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniPullDownRefreshAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniRecorderAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniRpx2pxAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniScreenBrightnessAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniSecureNetworkAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniShareAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniShowLoadingAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniStorageAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniThemeAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniVideoAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniWebsocketAutoRegister : AbsentRuntimeModule()
object IoDcloudUtsUniWeixinCommonAutoRegister : AbsentRuntimeModule()
object UtsSdkModulesUniWebViewAutoRegister : AbsentRuntimeModule()
