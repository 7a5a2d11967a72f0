/*
 * Shows an about screen with the app label and version name under a toolbar titled "关于我们". Other
 * screens open it through AboutActivity.start. getLayoutId and init override BaseActivity hooks,
 * and init binds the views that onResume then uses.
 */
package com.pelrizo.happlaylet.ui.about

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.activity.BaseActivity
import com.pelrizo.happlaylet.utils.FeedbackHelper
import com.pelrizo.support.utils.utils.DeviceUtils

class AboutActivity : BaseActivity() {

    private lateinit var navigationBar: Toolbar
    private lateinit var appNameView: TextView
    private lateinit var appVersionView: TextView

    companion object {

        /**
         * No intent flags are added, so callers should pass an activity context.
         */
        fun start(context: Context) {
            val intent = Intent(context, AboutActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_about
    }

    override fun init() {
        // The lateinit fields are first assigned here; reading them before this throws
        // UninitializedPropertyAccessException.
        navigationBar = findViewById(R.id.navigationBar)
        appNameView = findViewById(R.id.name_view)
        appVersionView = findViewById(R.id.version_view)
        navigationBar.title = "关于我们"
        FeedbackHelper.initToolbar(this, navigationBar)
        val appName = packageManager.getApplicationLabel(applicationInfo).toString()
        appNameView.text = appName
        // The version name follows a fixed prefix, so version 1.2.0 shows as "版本号：1.2.0".
        appVersionView.text = "版本号：${DeviceUtils.getVersionName(this)}"
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume and replaces any navigation listener set earlier, including
        // one initToolbar may have installed.
        navigationBar.setNavigationOnClickListener { onNavigationClick(it) }
    }

    /**
     * A tap on the navigation icon closes this screen.
     */
    private fun onNavigationClick(view: View) {
        finish()
    }
}
