package com.pelrizo.happlaylet.ui.setting

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.activity.BaseActivity
import com.pelrizo.happlaylet.ui.about.AboutActivity
import com.pelrizo.happlaylet.utils.FeedbackHelper

/**
 * The settings: the entry to [AboutActivity].
 */
class SettingActivity : BaseActivity() {

    /**
     * Starts the settings screen; it takes no extras.
     */
    object SettingLauncher {
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingActivity::class.java))
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_setting

    override fun init() {
        val navigationBar: Toolbar = findViewById(R.id.navigationBar)
        navigationBar.title = "设置"
        FeedbackHelper.initToolbar(this, navigationBar)
        // Set after initToolbar so that back always closes this screen.
        navigationBar.setNavigationOnClickListener { finish() }
        findViewById<View>(R.id.about_view).setOnClickListener { AboutActivity.start(this) }
    }
}
