/*
 * Builds extra data rows for a contact Insert intent. applySupplementalInsertData turns the
 * non-empty website, WeChat, address and fax fields into ContentValues rows and stores them as the
 * DATA extra. applyAvatarInsertData then appends a photo row to that list. Call the supplemental
 * step first, because when it has rows it replaces the DATA extra instead of adding to it.
 */
package uts.sdk.modules.uniAddPhoneContact

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Im
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.CommonDataKinds.Website
import java.io.File

/**
 * The fields that the contact editor's Insert extras have no slot for, added as
 * ContactsContract.Intents.Insert.DATA rows.
 */
object AddPhoneContactNative {
    /**
     * Null and empty fields are both skipped, and if every field is empty the intent gets no DATA
     * extra at all.
     */
    fun applySupplementalInsertData(
        intent: Intent,
        url: String?,
        weChatNumber: String?,
        workAddressCountry: String?,
        workAddressState: String?,
        workAddressCity: String?,
        workAddressStreet: String?,
        workAddressPostalCode: String?,
        homeAddressCountry: String?,
        homeAddressState: String?,
        homeAddressCity: String?,
        homeAddressStreet: String?,
        homeAddressPostalCode: String?,
        workFaxNumber: String?,
        homeFaxNumber: String?
    ) {
        val rows = ArrayList<ContentValues>()
        if (!url.isNullOrEmpty()) {
            rows.add(row(Website.CONTENT_ITEM_TYPE, Website.URL to url, Website.TYPE to Website.TYPE_HOMEPAGE))
        }
        if (!weChatNumber.isNullOrEmpty()) {
            // Android has no built-in WeChat protocol, so this row uses PROTOCOL_CUSTOM and puts
            // the name in CUSTOM_PROTOCOL.
            rows.add(row(Im.CONTENT_ITEM_TYPE, Im.DATA to weChatNumber, Im.TYPE to Im.TYPE_OTHER,
                Im.PROTOCOL to Im.PROTOCOL_CUSTOM, Im.CUSTOM_PROTOCOL to "WeChat"))
        }
        addPostal(rows, StructuredPostal.TYPE_WORK, workAddressCountry, workAddressState, workAddressCity, workAddressStreet, workAddressPostalCode)
        addPostal(rows, StructuredPostal.TYPE_HOME, homeAddressCountry, homeAddressState, homeAddressCity, homeAddressStreet, homeAddressPostalCode)
        if (!workFaxNumber.isNullOrEmpty()) {
            rows.add(row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to workFaxNumber, Phone.TYPE to Phone.TYPE_FAX_WORK))
        }
        if (!homeFaxNumber.isNullOrEmpty()) {
            rows.add(row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to homeFaxNumber, Phone.TYPE to Phone.TYPE_FAX_HOME))
        }
        if (rows.isNotEmpty()) {
            intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, rows)
        }
    }

    /**
     * Adds the photo at path (a file path or a URI) to the DATA rows already on the intent. A photo
     * that cannot be read is left out.
     */
    fun applyAvatarInsertData(intent: Intent, activity: Activity, path: String?) {
        if (path.isNullOrEmpty()) {
            return
        }
        val uri = if (path.contains("://")) Uri.parse(path) else Uri.fromFile(File(path))
        // A failure to open or read the photo yields null instead of throwing, and openInputStream
        // itself may also return null.
        val bytes = runCatching {
            activity.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull()
        // A zero-length photo is handled like an unreadable one, so no empty photo row is added.
        if (bytes == null || bytes.isEmpty()) {
            return
        }
        @Suppress("DEPRECATION")
        val rows = intent.getParcelableArrayListExtra<ContentValues>(ContactsContract.Intents.Insert.DATA) ?: ArrayList()
        rows.add(ContentValues().apply {
            put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
            put(Photo.PHOTO, bytes)
        })
        // This is needed when the list was created above, because that list is not yet on the
        // intent.
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, rows)
    }

    private fun addPostal(rows: ArrayList<ContentValues>, type: Int, country: String?, state: String?, city: String?, street: String?, postalCode: String?) {
        // If only city and postcode are given, for example, the result is one row with TYPE, CITY
        // and POSTCODE.
        val parts = listOf(
            StructuredPostal.COUNTRY to country,
            StructuredPostal.REGION to state,
            StructuredPostal.CITY to city,
            StructuredPostal.STREET to street,
            StructuredPostal.POSTCODE to postalCode
        ).filter { !it.second.isNullOrEmpty() }
        if (parts.isNotEmpty()) {
            rows.add(row(StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.TYPE to type, *parts.toTypedArray()))
        }
    }

    /**
     * Ints are stored as integers for the TYPE and PROTOCOL columns. Any other value is cast to
     * String, and the callers here pass only Ints and non-empty Strings.
     */
    private fun row(mimeType: String, vararg values: Pair<String, Any?>): ContentValues {
        val row = ContentValues()
        row.put(ContactsContract.Data.MIMETYPE, mimeType)
        for ((key, value) in values) {
            when (value) {
                is Int -> row.put(key, value)
                else -> row.put(key, value as String)
            }
        }
        return row
    }
}
