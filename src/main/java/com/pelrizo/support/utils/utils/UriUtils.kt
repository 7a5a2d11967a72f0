package com.pelrizo.support.utils.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import java.io.File

object UriUtils {
    /**
     * A file path for [uri]: its own path for a file uri, else a copy of its content in the cache directory.
     */
    fun getRealPath(context: Context, uri: Uri): String {
        // A null scheme is taken as a plain path.
        if (uri.scheme == ContentResolver.SCHEME_FILE || uri.scheme == null) return uri.path.orEmpty()
        // Named after the last segment, so equal names overwrite an earlier copy; every call
        // copies again.
        val copy = File(context.cacheDir, "uri_" + (uri.lastPathSegment ?: "file").substringAfterLast('/'))
        // Throws when the provider gives no stream.
        context.contentResolver.openInputStream(uri)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
        return copy.absolutePath
    }
}
