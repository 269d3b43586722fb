/*
 * Exposes files under per-UUID subdirectories of the app cache as read-only content URIs shaped
 * /<uuid>/<relative path>. getType, openFile and query all resolve the URI through file() first,
 * so an invalid URI surfaces as FileNotFoundException before any other work. Inserts, updates and
 * deletes always throw.
 */
package com.alvarex.ime

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException
import java.util.Locale
import java.util.UUID

class CcspClipboardProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    /**
     * Unknown or missing extensions fall back to octet-stream, and a.PNG is lowercased to png
     * before the lookup.
     */
    override fun getType(uri: Uri): String =
        file(uri).extension.lowercase(Locale.ROOT).let(
            MimeTypeMap.getSingleton()::getMimeTypeFromExtension
        ) ?: "application/octet-stream"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (mode != "") throw FileNotFoundException("Clipboard content is read-only")
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val file = file(uri)
        // Without a projection both name and size are returned, and any other requested column
        // gets null in the single row.
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map {
                if (it == OpenableColumns.DISPLAY_NAME) file.name
                else if (it == OpenableColumns.SIZE) file.length() else null
            })
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int = throw UnsupportedOperationException()

    // The first segment must be a canonical UUID naming a cache subdirectory; the rest must resolve to a file inside it.
    private fun file(uri: Uri): File {
        val segments = uri.pathSegments
        // The round trip rejects forms that UUID.fromString accepts but toString writes
        // differently, such as uppercase, and parse errors count as rejection.
        if (segments.size < 2 || !runCatching { UUID.fromString(segments[0]).toString() == segments[0] }.getOrDefault(false)) {
            throw FileNotFoundException()
        }
        val path = segments.drop(1).joinToString("/")
        if (!CcspRichClip.safePath(path)) throw FileNotFoundException()
        // Canonical paths resolve symlinks and dot segments, so the prefix check compares real
        // locations.
        val root = File(checkNotNull(context).cacheDir, segments[0]).canonicalFile
        // The added separator stops a sibling like <uuid>x from matching, and isFile rejects
        // directories.
        return File(root, path).canonicalFile
            .takeIf { it.path.startsWith(root.path + File.separator) && it.isFile }
            ?: throw FileNotFoundException()
    }
}
