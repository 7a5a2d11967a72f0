/*
 * All configuration happens in init: icon and background first, then the Activity-only status bar
 * and back handling, then a centred TextView whose text setCenterTitle replaces.
 */
package com.pelrizo.happlaylet.widget

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.photomohen.shijie.R
import com.pelrizo.support.utils.utils.StatusBarUtil

/**
 * White toolbar with a back icon and a centered title. In an Activity it also sets a white status
 * bar with dark icons and makes back finish the activity.
 */
class XToolBar(
    context: Context,
    attrs: AttributeSet?
) : Toolbar(context, attrs) {

    private val titleView: TextView

    init {
        setNavigationIcon(R.drawable.icon_back)
        setBackgroundColor(ContextCompat.getColor(context, R.color.white))

        // With a non-Activity context, no status bar change is made and no navigation listener is
        // set.
        if (context is Activity) {
            StatusBarUtil.setStatusBarColor(
                context,
                ContextCompat.getColor(context, R.color.white)
            )
            StatusBarUtil.setStatusBarLightMode(context, true)
            StatusBarUtil.setStatusBarFullScreen(context, false)

            setNavigationOnClickListener {
                context.finish()
            }
        }

        titleView = TextView(context).apply {
            gravity = Gravity.CENTER

            // MATCH_PARENT height together with the text's Gravity.CENTER centres the title
            // vertically inside the bar.
            val params = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT
            ).apply {
                gravity = Gravity.CENTER
            }

            setTextColor(Color.parseColor("#000000"))
            // The single-argument setTextSize uses sp units, so the title follows the user's font
            // scale.
            setTextSize(20f)
            layoutParams = params
        }
        addView(titleView)
    }

    fun setCenterTitle(title: CharSequence?) {
        // Passing null clears the title.
        titleView.text = title
    }

}
