package com.pelrizo.support.utils.utils

import android.content.Context
import java.io.File

/**
 * The external one needs no storage permission; both are removed with the app.
 */
object FileDirUtils {
    /**
     * The app's own files directory on external storage, or its internal one when there is none.
     */
    fun getDirectory(context: Context): File = context.getExternalFilesDir(null) ?: context.filesDir
}
