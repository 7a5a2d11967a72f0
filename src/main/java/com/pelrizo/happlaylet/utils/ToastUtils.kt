package com.pelrizo.happlaylet.utils

import android.content.Context
import android.view.Gravity
import android.widget.Toast

object ToastUtils {
    /**
     * A short toast; nothing for a missing context or a blank message.
     */
    fun showToast(context: Context?, message: String?) {
        if (context == null || message.isNullOrBlank()) return
        // Uses the application context so the toast holds no activity. The given context is used
        // when it has no application context.
        Toast.makeText(context.applicationContext ?: context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Same as showToast.
     */
    fun show(context: Context?, message: String?) = showToast(context, message)

    /**
     * A short toast in the middle of the screen, moved down by [yOffset] pixels.
     */
    fun showToastAt(context: Context?, message: String?, yOffset: Int) {
        if (context == null || message.isNullOrBlank()) return
        val toast = Toast.makeText(context.applicationContext ?: context, message, Toast.LENGTH_SHORT)
        // The platform ignores the position of text toasts for apps targeting Android 11 or later.
        toast.setGravity(Gravity.CENTER, 0, yOffset)
        toast.show()
    }
}
