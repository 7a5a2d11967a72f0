/*
 * Provides the feedback screen's menu, layout, URL and privacy title, and styles its toolbar. The
 * toolbar gets a back icon and a white background, and the status bar gets the same white colour.
 * The title is centred and two known titles are swapped for replacement text.
 */
package com.pelrizo.happlaylet.utils

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.photomohen.shijie.R
import com.pelrizo.support.utils.utils.StatusBarUtil

object FeedbackHelper {
    val menuRes: Int
        get() = R.menu.feedback_menu_xm

    val layoutRes: Int
        get() = R.layout.activity_feedback_xm

    val feedbackUrl: String
        get() = "https://t.feedback.example/ZOToqw"

    val privacyTitle: String
        get() = "个人信息保护指引"

    fun initToolbar(activity: Activity, toolbar: Toolbar) {
        // 标题居中，并替换特定页面的标题文本
        applyToolbarTitle(toolbar)
        
        // 设置工具栏背景颜色为白色
        val backgroundColor = Color.parseColor("#ffffff")
        toolbar.setNavigationIcon(R.drawable.svg_generic_back_btn)
        toolbar.setBackgroundColor(backgroundColor)
        
        // 设置状态栏颜色
        StatusBarUtil.setStatusBarColor(activity, backgroundColor)
        
        // 设置状态栏文字图标样式
        StatusBarUtil.setStatusBarTextMode(activity, false)
    }

    /**
     * Finds the title TextView by setting the title to the marker "title" and matching child text.
     * It then centres that view with full-height layout params and restores or replaces the title.
     * Any exception is swallowed.
     */
    private fun applyToolbarTitle(toolbar: Toolbar) {
        try {
            val titleText = toolbar.title
            toolbar.title = "title"
            val childCount = toolbar.childCount
            for (i in 0 until childCount) {
                val childAt = toolbar.getChildAt(i)
                if (childAt is TextView) {
                    val text = childAt.text
                    if ("title" == text) {
                        childAt.gravity = Gravity.CENTER

                        val layoutParams = Toolbar.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                        layoutParams.gravity = Gravity.CENTER
                        childAt.layoutParams = layoutParams

                        // Example: "反馈" becomes "帮助中心", "反馈历史" becomes "历史记录", and any other title
                        // is put back unchanged.
                        when (titleText) {
                            "反馈历史" -> {
                                toolbar.title = "历史记录"
                            }

                            "反馈" -> {
                                toolbar.title = "帮助中心"
                            }

                            else -> {
                                toolbar.title = titleText
                            }
                        }
                    }
                }
            }
        } catch (ignore: Throwable) {
        }
    }
}
