/*
 * Checks the content provider that serves files under the app's files directory. An existing file
 * must return its bytes, type and openable columns, and a missing one must throw
 * FileNotFoundException.
 */
package com.telsalor

import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class FileProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val resolver = app.contentResolver

    @Test
    fun servesAFileOfTheAppByUri() {
        // The 3000 bytes follow a 0 to 255 pattern that wraps, so a truncated or reordered read
        // fails the comparison, and SIZE must report 3000.
        val bytes = ByteArray(3000) { it.toByte() }
        File(app.filesDir, "updates").mkdirs()
        File(app.filesDir, "updates/app.apk").writeBytes(bytes)
        // The path after the authority mirrors the file's location under filesDir.
        val uri = Uri.parse("content://com.telsalor.updates/updates/app.apk")

        assertArrayEquals(bytes, resolver.openInputStream(uri)!!.use { it.readBytes() })
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri))
        resolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("app.apk", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(3000L, it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
    }

    @Test
    fun missingFileFails() {
        assertThrows(FileNotFoundException::class.java) {
            resolver.openInputStream(Uri.parse("content://com.telsalor.updates/updates/missing.apk"))
        }
    }
}
