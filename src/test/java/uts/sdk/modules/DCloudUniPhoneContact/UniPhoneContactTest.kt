/*
 * Tests the phone-contact module. addPhoneContact runs through an action sheet and the system
 * contact editor. chooseContact runs through the READ_CONTACTS request and the phone picker. setUp
 * creates ContactsProviderStandIn under ContactsContract.AUTHORITY before the activity, so inserts
 * made by the test and the module's queries go to the same provider. Activity results are fed back
 * with receiveResult on the exact intent the module started. The default locale is restored after
 * each test because the label test changes it.
 */
package uts.sdk.modules.DCloudUniPhoneContact

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Im
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.CommonDataKinds.Website
import android.provider.ContactsContract.Intents.Insert
import androidproviders.ContactsProviderStandIn
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class UniPhoneContactTest {
    private lateinit var activity: UniAppActivity
    /**
     * Shared by every Recorder and cleared by call, so it holds only the outcome of the latest
     * call.
     */
    private val results = ArrayList<Any?>()
    /**
     * Captured when the test instance is built, before any test changes the default, so tearDown
     * can restore it.
     */
    private val locale = Locale.getDefault()

    /**
     * An inner class so that it appends to the enclosing test's results list.
     */
    private inner class Recorder : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? = results.add(args[0])
    }

    @Before
    fun setUp() {
        // Built before the activity, so the provider is already registered under the contacts
        // authority when the module runs.
        Robolectric.buildContentProvider(ContactsProviderStandIn::class.java)
            .create(ProviderInfo().apply { authority = ContactsContract.AUTHORITY })
        activity = Robolectric.buildActivity(UniAppActivity::class.java).setup().get()
        UniUTSMethodRegister.registerUTSMethod()
    }

    @After
    fun tearDown() = Locale.setDefault(locale)

    private fun call(methodId: Int, vararg fields: Pair<String, Any?>) {
        results.clear()
        // The options go as one UTSJSONObject, the only argument. Success and fail are separate
        // Recorders that write to the same list.
        UTSBridge.callUTSMethod("_uni-phoneContact", methodId, arrayOf(_uO(*fields, "success" to Recorder(), "fail" to Recorder())))
    }

    /**
     * This is the latest dialog shown in the process, so it is the sheet opened by the most recent
     * call.
     */
    private fun sheet(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Consumes the next activity started for a result, so each call to this helper takes a
     * different start.
     */
    private fun editorStarted(): Intent = shadowOf(activity).nextStartedActivityForResult.intent

    /**
     * Robolectric matches the result to a pending start by its intent, so this must be the intent
     * returned from editorStarted.
     */
    private fun deliver(intent: Intent, resultCode: Int, data: Intent? = null) = shadowOf(activity).receiveResult(intent, resultCode, data)

    /**
     * Checks errCode, data.platformCode and errMsg together. When data is null, platformCode
     * compares as null.
     */
    private fun failOf(code: Int, platformCode: Int?, message: String) {
        val fail = results.single() as io.dcloud.uniapp.UniError
        assertEquals(listOf(code, platformCode, message), listOf(fail.errCode, (fail.data as UTSJSONObject?)?.get("platformCode"), fail.errMsg))
    }

    /**
     * Returns the MIME type of each Insert.DATA row in order, or null when the intent has no such
     * extra.
     */
    @Suppress("DEPRECATION")
    private fun rows(intent: Intent) = intent.getParcelableArrayListExtra<ContentValues>(Insert.DATA)?.map { it.getAsString(ContactsContract.Data.MIMETYPE) }

    /**
     * Inserts one Phone row. The returned row URI is what the picker hands back. Passing a null
     * number gives a contact with no number.
     */
    private fun addPhone(contactId: String, name: String, number: String?): Uri = activity.contentResolver.insert(Phone.CONTENT_URI,
        ContentValues().apply { put(Phone.CONTACT_ID, contactId); put(Phone.DISPLAY_NAME, name); put(Phone.NUMBER, number) })!!

    @Test
    fun addPhoneContactCreatesContactThroughSheetAndEditor() {
        val photo = File(activity.cacheDir, "me.png")
        // Writes a real 400 by 400 PNG into the cache dir, so photoFilePath points at a file that
        // can be decoded.
        photo.outputStream().use { Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        call(0, "firstName" to "San", "lastName" to "Zhang", "mobilePhoneNumber" to "13800000000", "url" to "https://z.example",
            "weChatNumber" to "zs_wx", "workAddressCity" to "Beijing", "homeFaxNumber" to "010-1", "photoFilePath" to photo.path)
        // Under the default locale the sheet shows English labels, with the create item first.
        assertEquals(listOf("Create New Contact", "Add to Existing Contact"), shadowOf(sheet()).items.map { it.toString() })
        shadowOf(sheet()).clickOnItem(0)
        val intent = editorStarted()
        // The name is lastName followed by firstName with no space: Zhang and San give ZhangSan.
        assertEquals(listOf(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_TYPE, "ZhangSan", "13800000000"),
            listOf(intent.action, intent.type, intent.getStringExtra(Insert.NAME), intent.getStringExtra(Insert.PHONE)))
        // These five data rows match, in order, url, weChatNumber, workAddressCity, homeFaxNumber
        // and photoFilePath.
        assertEquals(listOf(Website.CONTENT_ITEM_TYPE, Im.CONTENT_ITEM_TYPE, StructuredPostal.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE,
            Photo.CONTENT_ITEM_TYPE), rows(intent))
        deliver(intent, Activity.RESULT_OK)
        // RESULT_OK from the editor gives exactly AddPhoneContactSuccess, not a subclass of it.
        assertEquals(AddPhoneContactSuccess::class.java, results.single()!!.javaClass)
    }

    @Test
    fun addPhoneContactFailsWithoutFirstNameOnCancelAndAddsToExisting() {
        // An empty firstName fails with 601 and no platformCode.
        call(0, "firstName" to "")
        failOf(601, null, "addPhoneContact:fail parameter.firstName should not be empty")
        assertEquals(AddPhoneContactUniErrorSubject, (results.single() as AddPhoneContactFailImpl).errSubject)

        call(0, "firstName" to "San")
        // Dialog cancel is dispatched through the main looper, so it must be idled before the fail
        // callback appears. The failure is 603 with platformCode 702.
        sheet().cancel()
        ShadowLooper.idleMainLooper()
        failOf(603, 702, "addPhoneContact:fail user cancelled")

        call(0, "firstName" to "San")
        // The second item opens insert-or-edit for a single contact item, with no data rows at
        // all.
        shadowOf(sheet()).clickOnItem(1)
        val intent = editorStarted()
        assertEquals(listOf(Intent.ACTION_INSERT_OR_EDIT, ContactsContract.Contacts.CONTENT_ITEM_TYPE), listOf(intent.action, intent.type))
        assertNull(rows(intent))
        // Cancelling the editor gives the same 603/702 failure as cancelling the sheet.
        deliver(intent, Activity.RESULT_CANCELED)
        failOf(603, 702, "addPhoneContact:fail user cancelled")
    }

    @Test
    fun sheetLabelsFollowTheAppLanguage() {
        // Each tag becomes the default locale before the create label is read, so
        // getActionSheetTexts must read the locale at call time.
        val labels = listOf("zh-CN", "zh", "zh-TW", "zh-Hant-TW", "fr-CA", "la", "de-DE").map {
            Locale.setDefault(Locale.forLanguageTag(it))
            getActionSheetTexts().createNew
        }
        // Traced by position: zh-CN and zh share one label, zh-TW has its own, zh-Hant-TW and
        // de-DE give English, and fr-CA and la each have their own label.
        assertEquals(listOf("创建新联系人", "创建新联系人", "新增聯絡人", "Create New Contact", "Creer un nouveau contact",
            "Crea contactum novum", "Create New Contact"), labels)
    }

    @Test
    fun editorIntentCarriesTheInsertExtrasAndDataRows() {
        val intent = Intent(Intent.ACTION_INSERT)
        // Calls the extras builder directly, with no sheet or editor, so each mapping can be read
        // straight off the intent.
        applyContactExtras(intent, AddPhoneContactOptions(firstName = "San", middleName = "M", lastName = "Zhang", organization = "",
            title = "Eng", workPhoneNumber = "2", homePhoneNumber = "3", email = "z@e.x", remark = "note", addressCountry = "China",
            addressCity = "Beijing", addressPostalCode = "100000", weChatNumber = "", workAddressStreet = "Main St",
            workAddressPostalCode = "1", homeAddressCountry = "CN", workFaxNumber = "9"), activity)
        // Traced: Zhang, M and San give ZhangMSan. The empty organization sets no COMPANY. With no
        // mobile number PHONE stays null while the work and home numbers fill SECONDARY and
        // TERTIARY. Country, city and postcode join with single spaces into POSTAL.
        assertEquals(listOf("ZhangMSan", null, "Eng", null, "2", "3", "z@e.x", "China Beijing 100000", "note"),
            listOf(Insert.NAME, Insert.COMPANY, Insert.JOB_TITLE, Insert.PHONE, Insert.SECONDARY_PHONE, Insert.TERTIARY_PHONE,
                Insert.EMAIL, Insert.POSTAL, Insert.NOTES).map { intent.getStringExtra(it) })
        @Suppress("DEPRECATION")
        val rows = intent.getParcelableArrayListExtra<ContentValues>(Insert.DATA)!!
        // The work street and postcode form one TYPE_WORK postal row without a COUNTRY. The home
        // country is its own TYPE_HOME row. The empty weChatNumber adds no IM row.
        assertEquals(listOf("Main St", "1", null, StructuredPostal.TYPE_WORK, "CN", StructuredPostal.TYPE_HOME),
            listOf(rows[0].getAsString(StructuredPostal.STREET), rows[0].getAsString(StructuredPostal.POSTCODE),
                rows[0].getAsString(StructuredPostal.COUNTRY), rows[0].getAsInteger(StructuredPostal.TYPE),
                rows[1].getAsString(StructuredPostal.COUNTRY), rows[1].getAsInteger(StructuredPostal.TYPE)))
        // The work fax is the third row, typed TYPE_FAX_WORK, and no further row follows it.
        assertEquals(listOf("9", Phone.TYPE_FAX_WORK), listOf(rows[2].getAsString(Phone.NUMBER), rows[2].getAsInteger(Phone.TYPE)))
        assertEquals(3, rows.size)
    }

    @Test
    fun chooseContactAsksPermissionAndGivesAllTheContactsNumbers() {
        // Contact 7 has 111 twice and 222 once. Contact 8's number must not appear in the result.
        addPhone("7", "Li Si", "111")
        val picked = addPhone("7", "Li Si", "222")
        addPhone("7", "Li Si", "111")
        addPhone("8", "Wang Wu", "333")
        call(1)
        // The grant is recorded on the application first and then reported through
        // onRequestPermissionsResult, in the order the system would follow.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), request.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_CONTACTS)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val intent = editorStarted()
        // The picker is ACTION_PICK over Phone.CONTENT_URI, so the returned data is a single phone
        // row URI.
        assertEquals(listOf(Intent.ACTION_PICK, Phone.CONTENT_URI), listOf(intent.action, intent.data))
        deliver(intent, Activity.RESULT_OK, Intent().setData(picked))
        val success = results.single() as ChooseContactSuccess
        // phoneNumber is the picked row's number. phoneNumberList holds each of contact 7's
        // numbers once, picked first: 222, then 111.
        assertEquals(listOf("Li Si", "222", listOf("222", "111"), "chooseContact:ok"),
            listOf(success.displayName, success.phoneNumber, success.phoneNumberList, success.errMsg))
    }

    @Test
    fun chooseContactFailures() {
        call(1)
        val request = shadowOf(activity).lastRequestedPermission
        // A denied request fails with 601 and no platformCode.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        failOf(601, null, "chooseContact:fail permission denied")
        assertEquals(ChooseContactUniErrorSubject, (results.single() as ChooseContactFailImpl).errSubject)

        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_CONTACTS)
        val noNumber = addPhone("9", "Nobody", null)
        // Three cases with the permission granted: the picker cancelled, OK with no data intent,
        // and OK pointing at a contact whose only number is null.
        val cases = listOf(Activity.RESULT_CANCELED to Intent().setData(noNumber), Activity.RESULT_OK to null, Activity.RESULT_OK to Intent().setData(noNumber))
        val fails = cases.map { (resultCode, data) ->
            call(1)
            deliver(editorStarted(), resultCode, data)
            (results.single() as ChooseContactFailImpl).let { listOf(it.errCode, it.errMsg, it.data == null) }
        }
        // Cancel and an unresolved pick both give 603 with data set. A contact with no number
        // gives 602 with data null.
        assertEquals(listOf(listOf(603, "chooseContact:fail user cancelled", false),
            listOf(603, "chooseContact:fail unable to resolve selected contact", false),
            listOf(602, "chooseContact:fail selected contact has no phone number", true)), fails)
    }
}
