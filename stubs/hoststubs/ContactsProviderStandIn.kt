// Stand-in for the phone's contacts provider (ContactsContract.AUTHORITY), which the host owns and
// Robolectric lacks: keeps the rows inserted per table (raw_contacts, data, …) and queries them
// back (every row of the table; selection is not applied).
package hoststubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.BaseColumns

class ContactsProviderStandIn : ContentProvider() {
    private val tables = HashMap<String, MutableList<ContentValues>>()

    override fun onCreate() = true

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val rows = tables.getOrPut(uri.pathSegments.first()) { mutableListOf() }
        val row = ContentValues(values ?: ContentValues()).apply { put(BaseColumns._ID, rows.size + 1L) }
        rows += row
        return ContentUris.withAppendedId(uri, rows.size.toLong())
    }

    @Synchronized
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val rows = tables[uri.pathSegments.first()].orEmpty()
        val columns = projection ?: rows.flatMap { it.keySet() }.distinct().toTypedArray()
        return MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map { row.get(it) }) } }
    }

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException("update")

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException("delete")
}
