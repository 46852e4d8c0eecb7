/*
 * Exposes the phone-contact module to the UTS bridge. The registered handler picks addPhoneContact
 * or chooseContact by numeric method id and takes one UTSJSONObject argument. It turns that
 * argument into a typed options object by copying string fields by key. Each JavaScript callback
 * is wrapped in a Kotlin function value that is cached on its UTSCallback. The handler only exists
 * after registerUTSMethod has run.
 */
package uts.sdk.modules.DCloudUniPhoneContact

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * The class holds no state; all of its work is in companion functions.
 */
class UniUTSMethodRegister {
	companion object {
		/**
		 * Each field is read by key and cast to String?, so a null value stays null. A non-String
		 * value, such as a number, makes the cast throw ClassCastException before any contact work
		 * starts.
		 */
		fun createUTSAddPhoneContactOptions(options: UTSJSONObject): AddPhoneContactOptions {
			return AddPhoneContactOptions(
				photoFilePath = options.get("photoFilePath") as String?,
				nickName = options.get("nickName") as String?,
				lastName = options.get("lastName") as String?,
				middleName = options.get("middleName") as String?,
				firstName = options.get("firstName") as String?,
				remark = options.get("remark") as String?,
				mobilePhoneNumber = options.get("mobilePhoneNumber") as String?,
				weChatNumber = options.get("weChatNumber") as String?,
				addressCountry = options.get("addressCountry") as String?,
				addressState = options.get("addressState") as String?,
				addressCity = options.get("addressCity") as String?,
				addressStreet = options.get("addressStreet") as String?,
				addressPostalCode = options.get("addressPostalCode") as String?,
				organization = options.get("organization") as String?,
				title = options.get("title") as String?,
				workFaxNumber = options.get("workFaxNumber") as String?,
				workPhoneNumber = options.get("workPhoneNumber") as String?,
				hostNumber = options.get("hostNumber") as String?,
				email = options.get("email") as String?,
				url = options.get("url") as String?,
				workAddressCountry = options.get("workAddressCountry") as String?,
				workAddressState = options.get("workAddressState") as String?,
				workAddressCity = options.get("workAddressCity") as String?,
				workAddressStreet = options.get("workAddressStreet") as String?,
				workAddressPostalCode = options.get("workAddressPostalCode") as String?,
				homeFaxNumber = options.get("homeFaxNumber") as String?,
				homePhoneNumber = options.get("homePhoneNumber") as String?,
				homeAddressCountry = options.get("homeAddressCountry") as String?,
				homeAddressState = options.get("homeAddressState") as String?,
				homeAddressCity = options.get("homeAddressCity") as String?,
				homeAddressStreet = options.get("homeAddressStreet") as String?,
				homeAddressPostalCode = options.get("homeAddressPostalCode") as String?,
				success = if (options.hasOwnProperty("success") && options.get("success") != null) {
					// the wrapper is cached on the callback so it is created only once
					var fnJS = (options.get("success") as UTSCallback).fnJS
					// The first conversion builds a wrapper that looks up "success" again on each
					// call and invokes it with the result. Later conversions that use the same
					// UTSCallback reuse the stored wrapper.
					if (fnJS == null) {
						fnJS = fun(success: AddPhoneContactSuccess){
							(options.get("success") as UTSCallback).invoke(success)
						}
						(options.get("success") as UTSCallback).fnJS = fnJS
					}
					// The cast gives the cached value the parameter type that
					// AddPhoneContactOptions expects for success.
					fnJS as (result: AddPhoneContactSuccess) -> Unit
				} else {
					// The key counts as absent when it is missing or set to null, so success stays
					// unset.
					null
				},
				fail = if (options.hasOwnProperty("fail") && options.get("fail") != null) {
					var fnJS = (options.get("fail") as UTSCallback).fnJS
					if (fnJS == null) {
						// This follows the same lazy wrap-and-cache steps as success, but the
						// wrapper takes an IAddPhoneContactFail.
						fnJS = fun(fail: IAddPhoneContactFail){
							(options.get("fail") as UTSCallback).invoke(fail)
						}
						(options.get("fail") as UTSCallback).fnJS = fnJS
					}
					fnJS as (result: IAddPhoneContactFail) -> Unit
				} else {
					null
				},
				complete = if (options.hasOwnProperty("complete") && options.get("complete") != null) {
					var fnJS = (options.get("complete") as UTSCallback).fnJS
					if (fnJS == null) {
						// The complete wrapper takes Any, so whatever value it receives is passed
						// on to the JavaScript callback unchanged.
						fnJS = fun(complete: Any){
							(options.get("complete") as UTSCallback).invoke(complete)
						}
						(options.get("complete") as UTSCallback).fnJS = fnJS
					}
					fnJS as (result: Any) -> Unit
				} else {
					null
				})
		}
		
		/**
		 * The three callbacks are converted exactly as in createUTSAddPhoneContactOptions. The
		 * options object carries no data fields, so any other keys in the object are ignored.
		 */
		fun createUTSChooseContactOptions(options: UTSJSONObject): ChooseContactOptions {
			return ChooseContactOptions(success = if (options.hasOwnProperty("success") && options.get("success") != null) {
				// the wrapper is cached on the callback so it is created only once
				var fnJS = (options.get("success") as UTSCallback).fnJS
				if (fnJS == null) {
					fnJS = fun(success: ChooseContactSuccess){
						(options.get("success") as UTSCallback).invoke(success)
					}
					(options.get("success") as UTSCallback).fnJS = fnJS
				}
				fnJS as (result: ChooseContactSuccess) -> Unit
			} else {
				null
			},fail = if (options.hasOwnProperty("fail") && options.get("fail") != null) {
				var fnJS = (options.get("fail") as UTSCallback).fnJS
				if (fnJS == null) {
					fnJS = fun(fail: IChooseContactFail){
						(options.get("fail") as UTSCallback).invoke(fail)
					}
					(options.get("fail") as UTSCallback).fnJS = fnJS
				}
				fnJS as (result: IChooseContactFail) -> Unit
			} else {
				null
			},complete = if (options.hasOwnProperty("complete") && options.get("complete") != null) {
				var fnJS = (options.get("complete") as UTSCallback).fnJS
				if (fnJS == null) {
					fnJS = fun(complete: Any){
						(options.get("complete") as UTSCallback).invoke(complete)
					}
					(options.get("complete") as UTSCallback).fnJS = fnJS
				}
				fnJS as (result: Any) -> Unit
			} else {
				null
			})
		}
		
		fun registerUTSMethod() {
			// One handler serves the whole module. Method id 0 goes to addPhoneContact, id 1 goes
			// to chooseContact, and any other id throws.
			UTSBridge.registerUTSMethod("_uni-phoneContact",fun(methodId : Number,args : Array<Any?>) {
				// numberEquals is used because methodId arrives as a general Number rather than a
				// fixed integer type.
				if (numberEquals(methodId, 0)) {
					// Exactly one argument is accepted. For example, two arguments throw
					// "addPhoneContact parameters length error, got 2 parameters". A first
					// argument that is not a UTSJSONObject fails the cast instead.
					if (args.size == 1) {
						addPhoneContact(this.createUTSAddPhoneContactOptions(args[0] as UTSJSONObject));
					} else {
						throw UTSError("addPhoneContact parameters length error, got "+(args.size)+ " parameters");
					}
				} else if (numberEquals(methodId, 1)) {
					// chooseContact follows the same one-argument rule, and its error message
					// names chooseContact.
					if (args.size == 1) {
						chooseContact(this.createUTSChooseContactOptions(args[0] as UTSJSONObject));
					} else {
						throw UTSError("chooseContact parameters length error, got "+(args.size)+ " parameters");
					}
				} else {
					// toString(10) formats the unknown id in base 10 for the error message.
					throw UTSError("methodId "+(methodId.toString(10))+" not found in module _uni-phoneContact");
				}
			});
		}
		
	}
}
