/*
 * Maps each content URI's path onto the app's files dir and answers reads only. A query gives one
 * row with the file's name and size, the type comes from the file's extension, and files open
 * read-only.
 */
package unnamed

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File

/**
 * Serves the app's files for reading: content://AUTHORITY/PATH is the file PATH under the app's
 * files dir. Inserting, updating and deleting are not offered.
 */
open class BaseFileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    /**
     * A URI with no path yields the files dir itself, which query then reports as no file.
     */
    private fun fileOf(uri: Uri): File = File(context!!.filesDir, uri.path.orEmpty())

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val file = fileOf(uri)
        // Directories and missing files give a null cursor rather than a row.
        if (!file.isFile) return null
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file.name, file.length())) }
    }

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileOf(uri).extension.lowercase()) ?: "application/octet-stream"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("insert")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("update")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException("delete")
}
