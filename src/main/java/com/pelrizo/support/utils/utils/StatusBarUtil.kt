package com.pelrizo.support.utils.utils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.WindowManager

object StatusBarUtil {
    /**
     * Lets the content draw under a transparent status bar.
     */
    @JvmStatic
    fun setTranslucentStatus(activity: Activity, translucent: Boolean) {
        val window = activity.window
        // Cleared first: while the translucent flag is set, statusBarColor has no effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        val flags = window.decorView.systemUiVisibility
        if (translucent) {
            // Without this flag the system does not draw statusBarColor.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            // LAYOUT_FULLSCREEN lets content go under the bar; LAYOUT_STABLE keeps the insets
            // steady when bars hide.
            window.decorView.systemUiVisibility =
                flags or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        } else {
            // Clears only these two flags and keeps the others; the colour set above is not put
            // back.
            window.decorView.systemUiVisibility =
                flags and (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE).inv()
        }
    }

    @JvmStatic
    fun setTransparentStatusBar(activity: Activity, transparent: Boolean) = setTranslucentStatus(activity, transparent)

    @JvmStatic
    fun setStatusBarFullScreen(context: Context, fullScreen: Boolean) {
        // A context that is no activity does nothing.
        if (context is Activity) setTranslucentStatus(context, fullScreen)
    }

    /**
     * Dark status bar icons and text (for a light background), or light ones.
     */
    @JvmStatic
    fun setDarkStatusText(activity: Activity, dark: Boolean) {
        val decor = activity.window.decorView
        decor.systemUiVisibility = if (dark) {
            // The flag needs API 23; earlier systems ignore it.
            decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            // Only the light-status flag changes; all other flags are kept.
            decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }

    @JvmStatic
    fun setStatusBarDarkText(activity: Activity, dark: Boolean) = setDarkStatusText(activity, dark)

    /**
     * Light (white) status bar content when [light], else dark.
     */
    @JvmStatic
    fun setLightContent(activity: Activity, light: Boolean) = setDarkStatusText(activity, !light)

    /**
     * [light] means light content here, the opposite sense to setStatusBarLightMode.
     */
    @JvmStatic
    fun setStatusBarTextMode(activity: Activity, light: Boolean) = setDarkStatusText(activity, !light)

    /**
     * A light status bar, that is dark content, when [lightMode].
     */
    @JvmStatic
    fun setStatusBarLightMode(context: Context, lightMode: Boolean) {
        // lightMode means a light bar, so dark text, and is passed straight through; a context
        // that is no activity does nothing.
        if (context is Activity) setDarkStatusText(context, lightMode)
    }

    @JvmStatic
    fun setStatusBarColor(activity: Activity, color: Int) {
        // Needed for statusBarColor to take effect; a translucent flag set earlier still overrides
        // it.
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        activity.window.statusBarColor = color
    }

    private fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        // 0 when the system has no such dimen.
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    /**
     * Moves [view]'s content below the status bar by adding its height to the top padding.
     */
    @JvmStatic
    fun applyTopPadding(activity: Activity, view: View) {
        // Adds on every call, so calling it twice pads the view by twice the height.
        view.setPadding(view.paddingLeft, view.paddingTop + getStatusBarHeight(activity), view.paddingRight, view.paddingBottom)
    }

    @JvmStatic
    fun applyStatusBarPadding(activity: Activity, view: View) = applyTopPadding(activity, view)

    @JvmStatic
    fun adaptStatusBar(activity: Activity, view: View) = applyTopPadding(activity, view)
}
