/*
 * Resolves a content URI to a display name by querying its `_display_name` column, falling back to
 * fixed labels for download-provider and some `"0"`-named URIs; also logs debug messages.
 */
package com.solverex.airtransfer.utils

import android.content.Context
import android.net.Uri
import android.util.Log

/**
 * Logging for debugging easily
 */
fun dgLog(m: String?) {
    Log.d("DUCGAO", m ?: "null content")
}

/**
 * Use for getting name of folder
 */
fun getPath(context: Context, uri: Uri): String? {
    val projection = arrayOf("_display_name")

    val cursor = context.contentResolver
        .query(uri, projection, null, null, null)

    val filename = if (cursor != null && cursor.moveToFirst()) {
        val name = cursor.getString(cursor.getColumnIndexOrThrow("_display_name"))
        cursor.close()

        name
    } else {
        null
    }

    // A URI with no queryable name under the downloads provider authority still gets the label
    // "Downloads".
    if (filename == null && isDownloadsDocument(uri)) {
        return "Downloads"
    }

    // A name of "0" (any case) becomes "Root" only when the URI string does not end in '0'.
    if ("0".equals(filename, ignoreCase = true) && isRootDocument(uri)) {
        return "Root"
    }

    return filename
}


private fun isDownloadsDocument(uri: Uri): Boolean {
    return "com.android.providers.downloads.documents" == uri.authority
}

private fun isRootDocument(uri: Uri): Boolean {
    val uriString = uri.toString()
    // `last()` throws on an empty URI string.
    return (uriString.last() != '0')
}
