package com.pelrizo.support.utils.utils

import android.app.Activity
import android.content.Context

object ActivityUtils {
    /**
     * True when [context] is missing, or is an activity that is finishing or destroyed.
     */
    @JvmStatic
    fun isInvalid(context: Context?): Boolean =
        context == null || (context is Activity && (context.isFinishing || context.isDestroyed))

    /**
     * Same answer as [isInvalid], like the three below. isActive, isActivityAlive and isAvailable
     * give its negation. A context that is no activity is never invalid.
     */
    @JvmStatic
    fun isActivityInvalid(context: Context?): Boolean = isInvalid(context)

    @JvmStatic
    fun isActivityDestroyed(context: Context?): Boolean = isInvalid(context)

    @JvmStatic
    fun isDestroyed(context: Context?): Boolean = isInvalid(context)

    @JvmStatic
    fun isFinishingOrDestroyed(context: Context?): Boolean = isInvalid(context)

    @JvmStatic
    fun isActive(context: Context?): Boolean = !isInvalid(context)

    @JvmStatic
    fun isActivityAlive(context: Context?): Boolean = !isInvalid(context)

    @JvmStatic
    fun isAvailable(context: Context?): Boolean = !isInvalid(context)
}
