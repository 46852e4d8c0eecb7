/*
 * Implements addPhoneContact and chooseContact. addPhoneContact validates the options and asks
 * through an action sheet whether to create or extend a contact. It then compresses any avatar,
 * fills an insert intent through applyContactExtras and AddPhoneContactNative, and waits for the
 * contacts editor's result. chooseContact obtains READ_CONTACTS, opens the phone picker, then
 * reads the picked row and every number of that contact. Both flows keep a one-shot
 * activity-result listener in a top-level variable, registered before the activity starts, and
 * report through fail or success, each followed by complete.
 */
package uts.sdk.modules.DCloudUniPhoneContact

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.ContactsContract

import io.dcloud.uniapp.extapi.compressImage
import io.dcloud.uniapp.extapi.getAppBaseInfo
import io.dcloud.uniapp.extapi.showActionSheet
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString_number_nullable

import uts.sdk.modules.DCloudUniActionSheet.ShowActionSheetOptions
import uts.sdk.modules.DCloudUniMedia.CompressImageOptions
import uts.sdk.modules.uniAddPhoneContact.AddPhoneContactNative

/**
 * The pending chooseContact result listener, or null; the listener reads it back to unregister
 * itself with the same object that was registered.
 */
var chooseContactResultCallback: ((requestCode: Int, resultCode: Int, data: Intent?) -> Unit)? =
    null

/**
 * The same role for addPhoneContact; the two flows use separate variables, so a pending pick and a
 * pending add do not overwrite each other.
 */
var addPhoneContactResultCallback: ((requestCode: Int, resultCode: Int, data: Intent?) -> Unit)? = null

/**
 * The avatar is compressed to 200x200 at quality 80 before insertion.
 */
val CONTACT_AVATAR_COMPRESS_QUALITY: Number = 80

val CONTACT_AVATAR_COMPRESS_WIDTH: Number = 200

val CONTACT_AVATAR_COMPRESS_HEIGHT: Number = 200

val AddPhoneContactUniErrorSubject: String = "uni-addPhoneContact"

val ChooseContactUniErrorSubject: String = "uni-phoneContact"

/**
 * Error codes 601–603 are reused by chooseContact with different meanings. The platform codes
 * 701–704 are distinct across both APIs.
 */
val ADD_PHONE_CONTACT_ERR_INVALID_PARAMETER: Number = 601

val ADD_PHONE_CONTACT_ERR_PERMISSION_DENIED: Number = 602

val ADD_PHONE_CONTACT_ERR_SAVE_FAILED: Number = 603

/**
 * Platform codes travel in the error's data as platformCode, beside errCode: 701 when no activity
 * is available, 702 when the editor or the action sheet ends without a save.
 */
val ADD_PHONE_CONTACT_ANDROID_ACTIVITY_UNAVAILABLE_PLATFORM_CODE: Number = 701

val ADD_PHONE_CONTACT_ANDROID_NATIVE_FAILED_PLATFORM_CODE: Number = 702

val CHOOSE_CONTACT_ERR_PERMISSION_DENIED: Number = 601

val CHOOSE_CONTACT_ERR_NO_PHONE_NUMBER: Number = 602

val CHOOSE_CONTACT_ERR_OPERATION_FAILED: Number = 603

/**
 * 703 when chooseContact finds no activity, 704 when the picker is cancelled or its result cannot
 * be read.
 */
val CHOOSE_CONTACT_ANDROID_ACTIVITY_UNAVAILABLE_PLATFORM_CODE: Number = 703

val CHOOSE_CONTACT_ANDROID_NATIVE_FAILED_PLATFORM_CODE: Number = 704

/**
 * Read by createAddPhoneContactFail only when no explicit errMsg is passed.
 */
val AddPhoneContactUniErrors: Map<Number, String> = Map<Number, String>(
    _uA(
        _uA(
            ADD_PHONE_CONTACT_ERR_INVALID_PARAMETER,
            "addPhoneContact:fail invalid parameter",
        ),
        _uA(
            ADD_PHONE_CONTACT_ERR_PERMISSION_DENIED,
            "addPhoneContact:fail permission denied",
        ),
        _uA(
            ADD_PHONE_CONTACT_ERR_SAVE_FAILED,
            "addPhoneContact:fail save contact failed",
        ),
    )
)

/**
 * The same for chooseContact errors, read by createChooseContactFail.
 */
val ChooseContactUniErrors: Map<Number, String> = Map<Number, String>(
    _uA(
        _uA(
            CHOOSE_CONTACT_ERR_PERMISSION_DENIED,
            "chooseContact:fail permission denied",
        ),
        _uA(
            CHOOSE_CONTACT_ERR_NO_PHONE_NUMBER,
            "chooseContact:fail selected contact has no phone number",
        ),
        _uA(
            CHOOSE_CONTACT_ERR_OPERATION_FAILED,
            "chooseContact:fail choose contact failed",
        ),
    )
)

/**
 * Distinct request codes let each listener ignore the other flow's result.
 */
val ADD_PHONE_CONTACT_REQUEST_CODE = 12451

val CHOOSE_CONTACT_REQUEST_CODE = 12452

/**
 * Decides whether an optional field is passed on at all, in prepareAddPhoneContactOptions and
 * applyContactExtras.
 */
fun hasText(value: Any?): Boolean {
    if (value == null) {
        return false
    }
    // The value must be null or a String. Any other type throws ClassCastException. An empty
    // string counts as no text.
    return (value as String).length > 0
}

/**
 * Every field of AddPhoneContactOptions must be listed here: one left out is lost whenever a photo
 * is given, since only then does the copy reach the editor.
 */
fun cloneAddPhoneContactOptions(options: AddPhoneContactOptions): AddPhoneContactOptions {
    return AddPhoneContactOptions(
        photoFilePath = options.photoFilePath,
        nickName = options.nickName,
        lastName = options.lastName,
        middleName = options.middleName,
        firstName = options.firstName,
        remark = options.remark,
        mobilePhoneNumber = options.mobilePhoneNumber,
        weChatNumber = options.weChatNumber,
        addressCountry = options.addressCountry,
        addressState = options.addressState,
        addressCity = options.addressCity,
        addressStreet = options.addressStreet,
        addressPostalCode = options.addressPostalCode,
        organization = options.organization,
        title = options.title,
        workFaxNumber = options.workFaxNumber,
        workPhoneNumber = options.workPhoneNumber,
        hostNumber = options.hostNumber,
        email = options.email,
        url = options.url,
        workAddressCountry = options.workAddressCountry,
        workAddressState = options.workAddressState,
        workAddressCity = options.workAddressCity,
        workAddressStreet = options.workAddressStreet,
        workAddressPostalCode = options.workAddressPostalCode,
        homeFaxNumber = options.homeFaxNumber,
        homePhoneNumber = options.homePhoneNumber,
        homeAddressCountry = options.homeAddressCountry,
        homeAddressState = options.homeAddressState,
        homeAddressCity = options.homeAddressCity,
        homeAddressStreet = options.homeAddressStreet,
        homeAddressPostalCode = options.homeAddressPostalCode,
        success = options.success,
        fail = options.fail,
        complete = options.complete
    )
}

/**
 * null becomes "", which matches no branch and falls through to English.
 */
fun normalizeLanguageTag(language: String?): String {
    return language ?: ""
}

fun isTraditionalChinese(language: String): Boolean {
    // Only these exact tags match. "zh-Hant-TW" matches neither Chinese check and gets English.
    return language == "zh-HK" || language == "zh-TW" || language == "zh-MO" || language == "zh-Hant"
}

fun isSimplifiedChinese(language: String): Boolean {
    // Checked before the traditional list. Matching is exact, so "zh-Hans-CN" is listed by itself
    // while "zh-Hans-SG" falls through to English.
    return language == "zh-CN" || language == "zh-SG" || language == "zh-Hans" || language == "zh" || language == "zh-Hans-CN"
}

fun getActionSheetTexts(): ContactActionSheetTexts {
    // The app language is read on every call, so a language change shows the next time the sheet
    // opens.
    val language = normalizeLanguageTag(getAppBaseInfo(null).appLanguage)
    // The simplified check runs first, and a bare "zh" is treated as simplified.
    if (isSimplifiedChinese(language)) {
        // For example "zh", "zh-CN" and "zh-SG" all get these labels.
        return ContactActionSheetTexts(
            createNew = "创建新联系人",
            addToExisting = "添加到现有联系人"
        )
    }
    if (isTraditionalChinese(language)) {
        return ContactActionSheetTexts(
            createNew = "新增聯絡人",
            addToExisting = "加入現有聯絡人"
        )
    }
    // A bare "fr" or any "fr-" region tag, such as "fr-CA", selects French. Latin below works the
    // same way.
    if (language == "fr" || language.startsWith("fr-")) {
        return ContactActionSheetTexts(
            createNew = "Creer un nouveau contact",
            addToExisting = "Ajouter a un contact existant"
        )
    }
    if (language == "la" || language.startsWith("la-")) {
        return ContactActionSheetTexts(
            createNew = "Crea contactum novum",
            addToExisting = "Adde ad contactum existentem"
        )
    }
    // Every other tag ends here, e.g. "", "en-US" or "de".
    return ContactActionSheetTexts(
        createNew = "Create New Contact",
        addToExisting = "Add to Existing Contact"
    )
}

/**
 * Returns false only after calling reject once, so the caller just stops; true means nothing was
 * reported.
 */
fun validateAddPhoneContactOptions(options: AddPhoneContactOptions, reject: (message: String) -> Unit): Boolean {
    val firstName = options.firstName
    // firstName is the only required field, and an empty string is rejected like null.
    if (firstName == null || firstName.isEmpty()) {
        reject("addPhoneContact:fail parameter.firstName should not be empty")
        return false
    }
    return true
}

/**
 * onPrepared runs once: at once without a photo, otherwise from whichever of compressImage's
 * success or fail callbacks runs.
 */
fun prepareAddPhoneContactOptions(options: AddPhoneContactOptions, onPrepared: (options: AddPhoneContactOptions) -> Unit) {
    // Without a photo, the original object is passed on unchanged and no compression runs.
    if (!hasText(options.photoFilePath)) {
        onPrepared(options)
        return
    }
    // The photo path is replaced on a copy, so the caller's options keep the original path. The
    // callbacks are shared, not copied.
    val preparedOptions = cloneAddPhoneContactOptions(options)
    // The avatar is shrunk before it is handed to the contact editor; on failure the original path is kept
    compressImage(
        CompressImageOptions(
            src = options.photoFilePath ?: "",
            quality = CONTACT_AVATAR_COMPRESS_QUALITY,
            compressedWidth = CONTACT_AVATAR_COMPRESS_WIDTH,
            compressedHeight = CONTACT_AVATAR_COMPRESS_HEIGHT,
            success = { res ->
                if (res.tempFilePath.length > 0) {
                    // A successful compression with an empty tempFilePath leaves the original path
                    // on the copy.
                    preparedOptions.photoFilePath = res.tempFilePath
                }
                onPrepared(preparedOptions)
            },
            fail = {
                onPrepared(preparedOptions)
            }
        )
    )
}

/**
 * The item order must match the tapIndex test below: 0 means "create", any other index "existing".
 */
fun showAddPhoneContactActionSheet(onSelect: (mode: String) -> Unit, onCancel: () -> Unit) {
    val actionSheetTexts = getActionSheetTexts()
    showActionSheet(
        ShowActionSheetOptions(
            itemList = _uA(
                actionSheetTexts.createNew,
                actionSheetTexts.addToExisting
            ),
            success = { res ->
                if (numberEquals(res.tapIndex, 0)) {
                    onSelect("create")
                } else {
                    onSelect("existing")
                }
            },
            fail = {
                onCancel()
            }
        )
    )
}

/**
 * The error data object, e.g. platformCode 701 for a missing activity.
 */
fun createPlatformCodeData(platformCode: Number): UTSJSONObject {
    return _uO("platformCode" to platformCode)
}

fun createAddPhoneContactFail(errCode: Number, errMsg: String? = null, platformCode: Number? = null): AddPhoneContactFailImpl {
    // errMsg is assigned after construction, so it replaces whatever message
    // AddPhoneContactFailImpl starts with.
    val fail = AddPhoneContactFailImpl(errCode)
    // An explicit message wins over the table text. An unknown code with no message gives "".
    fail.errMsg = errMsg ?: AddPhoneContactUniErrors.get(errCode) ?: ""
    // data is set only when a platform code is given, so errors such as permission denied carry no
    // data.
    if (platformCode != null) {
        fail.data = createPlatformCodeData(platformCode)
    }
    return fail
}

/**
 * Same rules as createAddPhoneContactFail: explicit message, then the chooseContact table, then
 * ""; data only with a platform code.
 */
fun createChooseContactFail(errCode: Number, errMsg: String? = null, platformCode: Number? = null): ChooseContactFailImpl {
    val fail = ChooseContactFailImpl(errCode)
    fail.errMsg = errMsg ?: ChooseContactUniErrors.get(errCode) ?: ""
    if (platformCode != null) {
        fail.data = createPlatformCodeData(platformCode)
    }
    return fail
}

fun resolveSuccess(options: AddPhoneContactOptions) {
    val result = AddPhoneContactSuccess()
    // success runs before complete, and both receive the same result object.
    options.success?.invoke(result)
    options.complete?.invoke(result)
}

/**
 * fail and then complete get the same error object; an unset callback is skipped.
 */
fun rejectWithCode(options: AddPhoneContactOptions, errCode: Number, errMsg: String, platformCode: Number? = null) {
    val fail = createAddPhoneContactFail(errCode, errMsg, platformCode)
    options.fail?.invoke(fail)
    options.complete?.invoke(fail)
}

fun resolveChooseContactSuccess(options: ChooseContactOptions, selection: ChooseContactSelection) {
    // phoneNumber is the picked number, phoneNumberList the whole deduplicated list.
    val success = ChooseContactSuccess(
        displayName = selection.displayName,
        phoneNumber = selection.phoneNumber,
        phoneNumberList = selection.phoneNumberList,
        errMsg = "chooseContact:ok"
    )
    // errMsg is always "chooseContact:ok" on success.
    options.success?.invoke(success)
    options.complete?.invoke(success)
}

/**
 * Mirrors rejectWithCode for chooseContact, with the same fail-then-complete order.
 */
fun rejectChooseContactWithCode(options: ChooseContactOptions, errCode: Number, errMsg: String, platformCode: Number? = null) {
    val fail = createChooseContactFail(errCode, errMsg, platformCode)
    options.fail?.invoke(fail)
    options.complete?.invoke(fail)
}

/**
 * Parts are joined with no separator, in last, middle, first order: lastName "Zhang", firstName
 * "San" gives "ZhangSan".
 */
fun composeName(options: AddPhoneContactOptions): String {
    // A null part is skipped: lastName null, middleName "B", firstName "A" gives "BA".
    var name = ""
    if (options.lastName != null) {
        name += options.lastName
    }
    if (options.middleName != null) {
        name += options.middleName
    }
    if (options.firstName != null) {
        name += options.firstName
    }
    return name
}

// Joins the non-null address parts with single spaces
fun composeAddress(country: Any?, state: Any?, city: Any?, street: Any?, postalCode: Any?): String {
    // Example: "China", null, "Beijing", "Main St", "100000" gives "China Beijing Main St 100000".
    // The first present part gets no leading space.
    var address = ""
    if (country != null) {
        // A part given as a number, such as postalCode 100000, is converted with
        // toString_number_nullable in base 10.
        address += country.toString_number_nullable(10)
    }
    if (state != null) {
        if (address.length > 0) {
            address += " "
        }
        address += state.toString_number_nullable(10)
    }
    if (city != null) {
        if (address.length > 0) {
            address += " "
        }
        address += city.toString_number_nullable(10)
    }
    if (street != null) {
        if (address.length > 0) {
            address += " "
        }
        address += street.toString_number_nullable(10)
    }
    if (postalCode != null) {
        if (address.length > 0) {
            address += " "
        }
        address += postalCode.toString_number_nullable(10)
    }
    return address
}

/**
 * remark is the only source of the note; null becomes "" and applyContactExtras then leaves NOTES
 * out.
 */
fun composeNote(options: AddPhoneContactOptions): String {
    return options.remark ?: ""
}

/**
 * Skips null, "" and any number already listed, keeping first-seen order; a non-string value makes
 * the cast throw.
 */
fun appendUniquePhoneNumber(phoneNumbers: UTSArray<String>, phoneNumber: Any?) {
    if (phoneNumber == null || (phoneNumber as String).isEmpty()) {
        return
    }
    var index: Number = 0
    while (index < phoneNumbers.length) {
        if (phoneNumbers[index] == phoneNumber) {
            return
        }
        index++
    }
    // Appended at the end, so the list runs: picked number, then the provider's rows in their
    // order.
    phoneNumbers.push(phoneNumber)
}

fun queryAndroidPhoneNumbers(activity: Activity, contactId: Any?, selectedPhoneNumber: String): UTSArray<String> {
    val phoneNumbers = UTSArray<String>()
    // The picked number is added first, so it always heads the list. Matches are exact strings, so
    // "138 0000" and "1380000" are both kept.
    appendUniquePhoneNumber(phoneNumbers, selectedPhoneNumber)
    // Without a contact id, only the picked number is returned.
    if (contactId == null || (contactId as String).isEmpty()) {
        return phoneNumbers
    }
    // Only NUMBER is read, and the selection keeps the rows that belong to the picked contact.
    val projection = arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)
    val selection = "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} = ?"
    // contactId is bound as a selection argument, not written into the SQL text.
    val selectionArgs = arrayOf(contactId)
    // A null cursor leaves the picked number alone in the list.
    val cursor = activity.getContentResolver().query(
        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        projection,
        selection,
        selectionArgs,
        null
    ) ?: return phoneNumbers
    // False when the contact has no phone rows, which again leaves only the picked number.
    if (cursor.moveToFirst()) {
        do {
            val index = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
            appendUniquePhoneNumber(phoneNumbers, cursor.getString(index))
        } while (cursor.moveToNext())
    }
    cursor.close()
    return phoneNumbers
}

/**
 * Reads the one Phone row the picker returned, with its display name, number and contact id, then
 * gathers the contact's other numbers.
 */
fun resolveChooseContactSelection(activity: Activity, data: Any?): ChooseContactSelection? {
    if (data == null) {
        return null
    }
    // Anything other than an Intent in data makes this cast throw.
    val uri = (data as Intent).getData() ?: return null
    val projection = arrayOf(
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
        ContactsContract.CommonDataKinds.Phone.CONTACT_ID
    )
    val cursor = activity.getContentResolver().query(
        uri,
        projection,
        null,
        null,
        null
    ) ?: return null
    // An empty cursor is closed before returning, so no row means no selection.
    if (!cursor.moveToFirst()) {
        cursor.close()
        return null
    }
    // getColumnIndexOrThrow throws if the returned row lacks one of the projected columns.
    val nameIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
    val numberIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
    val contactIdIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
    // A null name or number becomes "", and appendUniquePhoneNumber then skips the empty number.
    val displayName = cursor.getString(nameIndex) ?: ""
    val selectedPhoneNumber = cursor.getString(numberIndex) ?: ""
    val contactId = cursor.getString(contactIdIndex)
    // Closed before the second query, so only one cursor is open at a time.
    cursor.close()
    return ChooseContactSelection(
        displayName = displayName,
        phoneNumber = selectedPhoneNumber,
        phoneNumberList = queryAndroidPhoneNumbers(activity, contactId, selectedPhoneNumber)
    )
}

/**
 * onGranted runs at once when access is already granted; otherwise the request's callbacks choose
 * between the two.
 */
fun requestChooseContactPermission(activity: Activity, onGranted: () -> Unit, onDenied: () -> Unit) {
    val permissionList: UTSArray<String> = _uA(Manifest.permission.READ_CONTACTS)
    // An existing grant skips the system prompt.
    if (UTSAndroid.checkSystemPermissionGranted(activity, permissionList)) {
        onGranted()
        return
    }
    // Any outcome delivered through the second callback counts as denied.
    UTSAndroid.requestSystemPermission(
        activity,
        permissionList,
        { allRight, grantedList ->
            // A partial grant is still treated as granted
            if (allRight || grantedList.length > 0) {
                onGranted()
            } else {
                onDenied()
            }
        },
        { _, _ ->
            onDenied()
        }
    )
}

/**
 * Optional fields without text are left out of the intent, so the editor gets no empty extras.
 */
fun applyContactExtras(intent: Intent, options: AddPhoneContactOptions, activity: Activity) {
    // NAME is always set. After validation it contains at least firstName.
    intent.putExtra(ContactsContract.Intents.Insert.NAME, composeName(options))
    if (hasText(options.organization)) {
        intent.putExtra(
            ContactsContract.Intents.Insert.COMPANY,
            options.organization ?: ""
        )
    }
    if (hasText(options.title)) {
        intent.putExtra(
            ContactsContract.Intents.Insert.JOB_TITLE,
            options.title ?: ""
        )
    }
    // Mobile, work and home numbers fill the primary, secondary and tertiary phone slots of the
    // insert intent.
    if (hasText(options.mobilePhoneNumber)) {
        intent.putExtra(
            ContactsContract.Intents.Insert.PHONE,
            options.mobilePhoneNumber ?: ""
        )
    }
    if (hasText(options.workPhoneNumber)) {
        intent.putExtra(
            ContactsContract.Intents.Insert.SECONDARY_PHONE,
            options.workPhoneNumber ?: ""
        )
    }
    if (hasText(options.homePhoneNumber)) {
        intent.putExtra(
            ContactsContract.Intents.Insert.TERTIARY_PHONE,
            options.homePhoneNumber ?: ""
        )
    }
    if (hasText(options.email)) {
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, options.email ?: "")
    }
    // Only the main address goes to POSTAL; work and home addresses go to AddPhoneContactNative
    // below.
    val address = composeAddress(
        options.addressCountry,
        options.addressState,
        options.addressCity,
        options.addressStreet,
        options.addressPostalCode
    )
    // An address with no parts is left out rather than inserted empty.
    if (address.length > 0) {
        intent.putExtra(ContactsContract.Intents.Insert.POSTAL, address)
    }
    val note = composeNote(options)
    if (note.length > 0) {
        intent.putExtra(ContactsContract.Intents.Insert.NOTES, note)
    }
    // url, weChatNumber, the work and home address parts and both fax numbers are handed over
    // unfiltered, nulls included.
    AddPhoneContactNative.applySupplementalInsertData(
        intent,
        options.url,
        options.weChatNumber,
        options.workAddressCountry,
        options.workAddressState,
        options.workAddressCity,
        options.workAddressStreet,
        options.workAddressPostalCode,
        options.homeAddressCountry,
        options.homeAddressState,
        options.homeAddressCity,
        options.homeAddressStreet,
        options.homeAddressPostalCode,
        options.workFaxNumber,
        options.homeFaxNumber
    )
    // This path may be the compressed temp file from prepareAddPhoneContactOptions.
    if (hasText(options.photoFilePath)) {
        AddPhoneContactNative.applyAvatarInsertData(intent, activity, options.photoFilePath)
    }
}

fun startContactEditorActivity(options: AddPhoneContactOptions, mode: String) {
    val activity = UTSAndroid.getUniActivity()
    // Fails with save-failed and platform code 701 before any listener is set.
    if (activity == null) {
        rejectWithCode(
            options,
            ADD_PHONE_CONTACT_ERR_SAVE_FAILED,
            "addPhoneContact:fail android activity is null",
            ADD_PHONE_CONTACT_ANDROID_ACTIVITY_UNAVAILABLE_PLATFORM_CODE
        )
        return
    }
    // "existing" opens ACTION_INSERT_OR_EDIT on a single-contact item type, where the user picks
    // the contact to extend. Any other mode opens ACTION_INSERT on the contacts directory type.
    val intent = if (mode == "existing")
        Intent(Intent.ACTION_INSERT_OR_EDIT)
    else
        Intent(Intent.ACTION_INSERT)
    if (mode == "existing") {
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE)
    } else {
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE)
    }
    // Extras are applied before the listener is assigned, so an exception here leaves no listener
    // registered.
    applyContactExtras(intent, options, activity)
    // One pending editor result at a time. The listener ignores other request codes, unregisters
    // itself on its own code, and then clears the variable, so it runs only once.
    addPhoneContactResultCallback = { requestCode: Int, resultCode: Int, _: Intent? ->
        if (requestCode == ADD_PHONE_CONTACT_REQUEST_CODE) {
            // The stored reference is this same lambda, assigned before registration, so the
            // matching object is removed.
            if (addPhoneContactResultCallback != null) {
                UTSAndroid.offAppActivityResult(addPhoneContactResultCallback!!)
            }
            // Cleared before reporting, so a new addPhoneContact started from a callback can
            // install its own listener.
            addPhoneContactResultCallback = null
            // Every result code other than RESULT_CANCELED, including custom ones, is reported as
            // success, because the editor gives back no contact data that is checked
            // here.
            if (resultCode == Activity.RESULT_CANCELED) {
                // Cancelling the editor reuses the save-failed code with platform code 702, like a
                // dismissed action sheet.
                rejectWithCode(
                    options,
                    ADD_PHONE_CONTACT_ERR_SAVE_FAILED,
                    "addPhoneContact:fail user cancelled",
                    ADD_PHONE_CONTACT_ANDROID_NATIVE_FAILED_PLATFORM_CODE
                )
            } else {
                resolveSuccess(options)
            }
        }
    }
    // Register before starting the activity so the result cannot arrive before anyone is
    // listening.
    UTSAndroid.onAppActivityResult(addPhoneContactResultCallback!!)
    // The code must be ADD_PHONE_CONTACT_REQUEST_CODE, the one the listener waits for; with any
    // other the call is never reported and the listener stays registered.
    activity.startActivityForResult(intent, ADD_PHONE_CONTACT_REQUEST_CODE)
}

fun startChooseContactActivity(options: ChooseContactOptions) {
    val activity = UTSAndroid.getUniActivity()
    // Checked before the permission request, which needs the activity.
    if (activity == null) {
        rejectChooseContactWithCode(
            options,
            CHOOSE_CONTACT_ERR_OPERATION_FAILED,
            "chooseContact:fail android activity is null",
            CHOOSE_CONTACT_ANDROID_ACTIVITY_UNAVAILABLE_PLATFORM_CODE
        )
        return
    }
    requestChooseContactPermission(
        activity,
        {
            // ACTION_PICK on the Phone table lets the user pick one number, and the returned URI
            // names that phone row.
            val intent = Intent(
                Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI
            )
            // Same pattern as the add flow: the listener handles only CHOOSE_CONTACT_REQUEST_CODE,
            // unregisters itself, and clears the variable before reporting.
            chooseContactResultCallback = { requestCode: Int, resultCode: Int, data: Intent? ->
                if (requestCode == CHOOSE_CONTACT_REQUEST_CODE) {
                    if (chooseContactResultCallback != null) {
                        UTSAndroid.offAppActivityResult(chooseContactResultCallback!!)
                    }
                    chooseContactResultCallback = null
                    // A cancelled picker fails with operation-failed and platform code 704,
                    // whatever data came back.
                    if (resultCode == Activity.RESULT_CANCELED) {
                        rejectChooseContactWithCode(
                            options,
                            CHOOSE_CONTACT_ERR_OPERATION_FAILED,
                            "chooseContact:fail user cancelled",
                            CHOOSE_CONTACT_ANDROID_NATIVE_FAILED_PLATFORM_CODE
                        )
                    } else {
                        // Null when the result intent or its URI is missing, the query returns no
                        // cursor, or the cursor is empty.
                        val selection = resolveChooseContactSelection(activity, data)
                        if (selection == null) {
                            // Platform 704 covers both an unreadable result and a cancel; the
                            // message tells them apart.
                            rejectChooseContactWithCode(
                                options,
                                CHOOSE_CONTACT_ERR_OPERATION_FAILED,
                                "chooseContact:fail unable to resolve selected contact",
                                CHOOSE_CONTACT_ANDROID_NATIVE_FAILED_PLATFORM_CODE
                            )
                        } else if (numberEquals(selection.phoneNumberList.length, 0)) {
                            // No platform code is given, so this failure carries no data.
                            rejectChooseContactWithCode(
                                options,
                                CHOOSE_CONTACT_ERR_NO_PHONE_NUMBER,
                                "chooseContact:fail selected contact has no phone number"
                            )
                        } else {
                            // Reached with at least one number, the picked one first when it was
                            // non-empty.
                            resolveChooseContactSuccess(options, selection)
                        }
                    }
                }
            }
            UTSAndroid.onAppActivityResult(chooseContactResultCallback!!)
            // Started from inside onGranted, so the picker opens only after access is granted; its
            // code must match the listener's filter above.
            activity.startActivityForResult(intent, CHOOSE_CONTACT_REQUEST_CODE)
        },
        {
            // Denial reports 601 with no platform code, so the error carries no data.
            rejectChooseContactWithCode(
                options,
                CHOOSE_CONTACT_ERR_PERMISSION_DENIED,
                "chooseContact:fail permission denied"
            )
        }
    )
}

/**
 * Order: validate, check the activity, show the sheet, compress the avatar, open the editor. Each
 * step reports through success/fail/complete exactly once.
 */
val addPhoneContact: (options: AddPhoneContactOptions) -> Unit = fun(options: AddPhoneContactOptions) {
    // reject is called synchronously inside validation, so fail and complete have already run when
    // isValid is false.
    val isValid = validateAddPhoneContactOptions(options, { errMsg ->
        rejectWithCode(
            options,
            ADD_PHONE_CONTACT_ERR_INVALID_PARAMETER,
            errMsg
        )
    })
    if (!isValid) {
        return
    }
    // Checked before the action sheet, so the user is not asked to choose and then failed.
    // startContactEditorActivity checks again, since the activity may be gone after the sheet and
    // compression.
    if (UTSAndroid.getUniActivity() == null) {
        rejectWithCode(
            options,
            ADD_PHONE_CONTACT_ERR_SAVE_FAILED,
            "addPhoneContact:fail android activity is null",
            ADD_PHONE_CONTACT_ANDROID_ACTIVITY_UNAVAILABLE_PLATFORM_CODE
        )
        return
    }
    // The chosen mode flows through prepareAddPhoneContactOptions to the editor, and when a photo
    // was given it is the prepared copy, not options, that reaches it.
    showAddPhoneContactActionSheet({ mode ->
        prepareAddPhoneContactOptions(options, { preparedOptions ->
            startContactEditorActivity(preparedOptions, mode)
        })
    }, {
        // A dismissed or failed action sheet is reported as a user cancel with the save-failed
        // code and platform code 702.
        rejectWithCode(
            options,
            ADD_PHONE_CONTACT_ERR_SAVE_FAILED,
            "addPhoneContact:fail user cancelled",
            ADD_PHONE_CONTACT_ANDROID_NATIVE_FAILED_PLATFORM_CODE
        )
    })
}

/**
 * Hands the options straight to startChooseContactActivity, which checks the activity and the
 * permission.
 */
val chooseContact: (options: ChooseContactOptions) -> Unit = fun(options: ChooseContactOptions) {
    startChooseContactActivity(options)
}
