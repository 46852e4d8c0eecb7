// Stand-in for Android's contacts provider (authority "com.android.contacts"), which is part of the
// phone and not of Robolectric. It keeps phone rows in memory: insert() on
// ContactsContract.CommonDataKinds.Phone.CONTENT_URI adds a row (contact_id, display_name, data1 =
// number) and returns its data URI; query() serves a row by that URI, or the phone rows matching a
// "column = ?" selection. Register it with
// Robolectric.buildContentProvider(ContactsProviderStandIn::class.java).create(ProviderInfo().apply { authority = "com.android.contacts" }).
package androidproviders

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.BaseColumns
import android.provider.ContactsContract.CommonDataKinds.Phone

class ContactsProviderStandIn : ContentProvider() {
    private val rows = ArrayList<ContentValues>()

    override fun onCreate(): Boolean = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        val id = rows.size + 1L
        row.put(BaseColumns._ID, id)
        rows.add(row)
        return ContentUris.withAppendedId(Phone.CONTENT_URI, id)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(BaseColumns._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER)
        val id = uri.lastPathSegment?.toLongOrNull()
        val column = selection?.substringBefore('=')?.trim()
        val cursor = MatrixCursor(columns)
        rows.filter { row ->
            (id == null || row.getAsLong(BaseColumns._ID) == id) &&
                (column == null || row.getAsString(column) == selectionArgs?.get(0))
        }.forEach { row -> cursor.addRow(columns.map { row.get(it) }) }
        return cursor
    }

    override fun getType(uri: Uri): String =
        if (uri.lastPathSegment?.toLongOrNull() == null) Phone.CONTENT_TYPE else Phone.CONTENT_ITEM_TYPE

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
}
