/*
 * Brings up every generated module registrar in two passes. registerAll first asks each registrar,
 * reached through its static INSTANCE field, to register its components. Only after all of them
 * have done so does it ask the same registrars, in the same order, to register their methods. The
 * class holds no state of its own and cannot be instantiated, so registerAll is its whole
 * interface and the order of calls inside it is the only contract it keeps. A registrar added to
 * the build needs a line in both passes at matching positions. Any exception thrown by a registrar
 * leaves registerAll at once, skipping every call after it.
 */
package io.dcloud.uts.generated;

import io.dcloud.uts.generated.module.IoDcloudUniGetNetworkTypeAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUniGetlocationAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUniInstallApkAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUniModulesUniAddPhoneContactAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsImageAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsPromptAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniAccelerometerAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniActionSheetAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniArrayBufferToBase64AutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniBarcodeScanningAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniBase64ToArrayBufferAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniCalendarAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniCanvasDom2AutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniChooseLocationAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniChooseMediaAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniClipboardAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniCompassAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniCrashAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniCreateInnerAudioContextAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniCreateRequestPermissionListenerAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniDialogPageAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniEventAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniExitAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniFileSystemManagerAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniFormAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniGetAccessibilityInfoAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniGetAppAuthorizeSettingAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniGetAppBaseInfoAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniGetDeviceInfoAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniGetProviderAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniGetSystemInfoAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniGetSystemSettingAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniGyroscopeAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniKeyboardAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniLoadingAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniMakePhoneCallAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniMemoryAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniModalAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniNetworkAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniOauthAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniOpenAppAuthorizeSettingAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniOpenDocumentAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniOpenLocationAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniPaymentAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniPreviewImageAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniPrivacyAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniPullDownRefreshAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniRecorderAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniRequestMerchantTransferAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniRequestSystemPermissionAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniRpx2pxAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniScanCodeAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniScreenBrightnessAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniSecureNetworkAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniShareAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniShareWithSystemAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniShowLoadingAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniSseAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniStorageAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniThemeAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniVibrateAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniVideoAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniWebsocketAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniWeixinCommonAutoRegister;
import io.dcloud.uts.generated.module.UtsSdkModulesMpptFaultMonitorAutoRegister;
import io.dcloud.uts.generated.module.UtsSdkModulesMpptWifiProvisionAutoRegister;
import io.dcloud.uts.generated.module.UtsSdkModulesUniCameraAutoRegister;
import io.dcloud.uts.generated.module.UtsSdkModulesUniGetBackgroundAudioManagerAutoRegister;
import io.dcloud.uts.generated.module.UtsSdkModulesUniMapTencentAutoRegister;
import io.dcloud.uts.generated.module.UtsSdkModulesUniPushAutoRegister;
import io.dcloud.uts.generated.module.UtsSdkModulesUniWebViewAutoRegister;

/**
 * Final and holding only static code, so no subclass can add to or reorder the sequence that
 * registerAll runs.
 */
final public class StaticUTSAutoRegister {

	/**
	 * Private, so the class serves only as a holder for registerAll; nothing here reads instance
	 * state, so no instance is ever needed.
	 */
	private StaticUTSAutoRegister() {}

	/**
	 * Runs 71 registerComponents calls followed by 71 registerMethods calls, one of each per
	 * imported registrar. Nothing records that it has run, so a second call repeats both passes
	 * from the start, and how often it is invoked is up to the caller. It returns nothing and
	 * reports no partial progress. For example, if the tenth component call throws, the nine
	 * before it have already taken effect, the other 61 component calls never run, and no
	 * registerMethods call runs at all.
	 */
	public static void registerAll() {
		// First pass: components for every registrar. Entries follow class-name order, with the
		// IoDcloud-prefixed registrars before the UtsSdkModules ones. The second pass uses the
		// same order, so the two lists can be compared line by line to confirm each registrar
		// appears once in each.
		IoDcloudUniGetNetworkTypeAutoRegister.INSTANCE.registerComponents();
		// IoDcloudUniGetNetworkType sorts before IoDcloudUniGetlocation because the ordering
		// compares character codes, and uppercase N comes before lowercase l; a new entry should
		// be placed by the same rule in both passes.
		IoDcloudUniGetlocationAutoRegister.INSTANCE.registerComponents();
		IoDcloudUniInstallApkAutoRegister.INSTANCE.registerComponents();
		IoDcloudUniModulesUniAddPhoneContactAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsImageAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsPromptAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniAccelerometerAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniActionSheetAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniArrayBufferToBase64AutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniBarcodeScanningAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniBase64ToArrayBufferAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniCalendarAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniCanvasDom2AutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniChooseLocationAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniChooseMediaAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniClipboardAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniCompassAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniCrashAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniCreateInnerAudioContextAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniCreateRequestPermissionListenerAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniDialogPageAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniEventAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniExitAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniFileSystemManagerAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniFormAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniGetAccessibilityInfoAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniGetAppAuthorizeSettingAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniGetAppBaseInfoAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniGetDeviceInfoAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniGetProviderAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniGetSystemInfoAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniGetSystemSettingAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniGyroscopeAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniKeyboardAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniLoadingAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniMakePhoneCallAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniMemoryAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniModalAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniNetworkAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniOauthAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniOpenAppAuthorizeSettingAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniOpenDocumentAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniOpenLocationAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniPaymentAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniPreviewImageAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniPrivacyAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniPullDownRefreshAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniRecorderAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniRequestMerchantTransferAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniRequestSystemPermissionAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniRpx2pxAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniScanCodeAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniScreenBrightnessAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniSecureNetworkAutoRegister.INSTANCE.registerComponents();
		// Share comes before ShareWithSystem because a name sorts ahead of any longer name it is a
		// prefix of; ShowLoading follows both since a precedes o.
		IoDcloudUtsUniShareAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniShareWithSystemAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniShowLoadingAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniSseAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniStorageAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniThemeAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniVibrateAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniVideoAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniWebsocketAutoRegister.INSTANCE.registerComponents();
		IoDcloudUtsUniWeixinCommonAutoRegister.INSTANCE.registerComponents();
		// The UtsSdkModules registrars sort after every IoDcloud one, so they close this pass and
		// close the method pass below in the same sequence.
		UtsSdkModulesMpptFaultMonitorAutoRegister.INSTANCE.registerComponents();
		UtsSdkModulesMpptWifiProvisionAutoRegister.INSTANCE.registerComponents();
		UtsSdkModulesUniCameraAutoRegister.INSTANCE.registerComponents();
		UtsSdkModulesUniGetBackgroundAudioManagerAutoRegister.INSTANCE.registerComponents();
		UtsSdkModulesUniMapTencentAutoRegister.INSTANCE.registerComponents();
		UtsSdkModulesUniPushAutoRegister.INSTANCE.registerComponents();
		// Last component registration. Once this returns, registerComponents has been called on
		// all 71 registrars, which is the state the method pass starts from.
		UtsSdkModulesUniWebViewAutoRegister.INSTANCE.registerComponents();

		// Second pass: methods, in exactly the order used above. Any registrar's registerMethods
		// runs only after all 71 registerComponents calls, not just its own. Calling both methods
		// per registrar in turn would lose that guarantee. The methods of, say, the first
		// registrar would then be registered while the remaining 70 had not yet registered
		// components.
		IoDcloudUniGetNetworkTypeAutoRegister.INSTANCE.registerMethods();
		IoDcloudUniGetlocationAutoRegister.INSTANCE.registerMethods();
		IoDcloudUniInstallApkAutoRegister.INSTANCE.registerMethods();
		IoDcloudUniModulesUniAddPhoneContactAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsImageAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsPromptAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniAccelerometerAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniActionSheetAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniArrayBufferToBase64AutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniBarcodeScanningAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniBase64ToArrayBufferAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniCalendarAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniCanvasDom2AutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniChooseLocationAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniChooseMediaAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniClipboardAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniCompassAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniCrashAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniCreateInnerAudioContextAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniCreateRequestPermissionListenerAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniDialogPageAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniEventAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniExitAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniFileSystemManagerAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniFormAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniGetAccessibilityInfoAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniGetAppAuthorizeSettingAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniGetAppBaseInfoAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniGetDeviceInfoAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniGetProviderAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniGetSystemInfoAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniGetSystemSettingAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniGyroscopeAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniKeyboardAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniLoadingAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniMakePhoneCallAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniMemoryAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniModalAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniNetworkAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniOauthAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniOpenAppAuthorizeSettingAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniOpenDocumentAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniOpenLocationAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniPaymentAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniPreviewImageAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniPrivacyAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniPullDownRefreshAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniRecorderAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniRequestMerchantTransferAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniRequestSystemPermissionAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniRpx2pxAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniScanCodeAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniScreenBrightnessAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniSecureNetworkAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniShareAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniShareWithSystemAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniShowLoadingAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniSseAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniStorageAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniThemeAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniVibrateAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniVideoAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniWebsocketAutoRegister.INSTANCE.registerMethods();
		IoDcloudUtsUniWeixinCommonAutoRegister.INSTANCE.registerMethods();
		// Same UtsSdkModules block as in the component pass, again at the end. A registrar listed
		// above but dropped here would have its components registered without its methods, and the
		// reverse would register methods with no prior component call for that registrar.
		UtsSdkModulesMpptFaultMonitorAutoRegister.INSTANCE.registerMethods();
		UtsSdkModulesMpptWifiProvisionAutoRegister.INSTANCE.registerMethods();
		UtsSdkModulesUniCameraAutoRegister.INSTANCE.registerMethods();
		UtsSdkModulesUniGetBackgroundAudioManagerAutoRegister.INSTANCE.registerMethods();
		UtsSdkModulesUniMapTencentAutoRegister.INSTANCE.registerMethods();
		UtsSdkModulesUniPushAutoRegister.INSTANCE.registerMethods();
		// Final call. Reaching the end of registerAll means every registrar finished both passes
		// without throwing, since any exception would have left the method before this point.
		UtsSdkModulesUniWebViewAutoRegister.INSTANCE.registerMethods();
	}
}
