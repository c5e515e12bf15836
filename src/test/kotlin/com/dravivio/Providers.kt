/*
 * Test helpers that play other apps' content providers (not here): the system documents provider
 * behind the image picker, and AppGallery's install-data provider.
 */
package com.dravivio

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/** The system's documents provider as the picker returns it: each document a file of its own, typed by its extension. */
class DocumentsProvider : ContentProvider() {
    private val folder get() = File(context!!.filesDir, "documents").apply { mkdirs() }

    fun add(name: String, bytes: ByteArray): Uri {
        File(folder, name).writeBytes(bytes)
        return Uri.parse("content://$AUTHORITY/$name")
    }

    override fun getType(uri: Uri) = mapOf("png" to "image/png", "jpg" to "image/jpeg", "txt" to "text/plain")[uri.lastPathSegment!!.substringAfterLast('.')]
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(folder, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "com.android.providers.media.documents"
    }
}

/** AppGallery's install-data provider: one row per package it installed, the referrer in its last column. */
class AppGalleryProvider : ContentProvider() {
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(Array(columns) { "c$it" })
        referrers[selectionArgs!!.single()]?.let { referrer -> cursor.addRow(Array<Any?>(columns) { "" }.also { it[columns - 1] = referrer }) }
        return cursor
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        val referrers = HashMap<String, String>()
        var columns = 6
    }
}
