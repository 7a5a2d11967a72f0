package com.pelrizo.support.utils.utils

import android.content.Context
import android.content.res.Resources

object DisplayUtils {
    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density

    /**
     * Rounds to the nearest: 10 dp at density 2.75 is 27.5, plus 0.5 gives 28 px.
     */
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = (dpToPx(context, dp.toFloat()) + 0.5f).toInt()

    /**
     * With the system density, for code that has no context.
     */
    @JvmStatic
    fun dpToPx(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    /**
     * Aliases of dpToPx with an Int.
     */
    @JvmStatic
    fun dp(context: Context, dp: Int): Int = dpToPx(context, dp)

    @JvmStatic
    fun dp2px(context: Context, dp: Int): Int = dpToPx(context, dp)

    /**
     * Rounds to the nearest: 100 px at density 3 is 33.3, giving 33 dp.
     */
    @JvmStatic
    fun pxToDp(context: Context, px: Int): Int = (px / context.resources.displayMetrics.density + 0.5f).toInt()

    @JvmStatic
    fun px2dp(context: Context, px: Int): Int = pxToDp(context, px)

    @JvmStatic
    fun convertPx(context: Context, px: Int): Int = pxToDp(context, px)
}
