package com.pelrizo.happlaylet.ui.invite

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.activity.BaseActivity
import com.pelrizo.happlaylet.utils.FeedbackHelper
import com.pelrizo.happlaylet.utils.UserInfoHelper

/**
 * Inviting friends: the user's code and the entry to the invited friends ([InviteFriendListActivity]).
 */
class InviteActivity : BaseActivity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, InviteActivity::class.java))
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_invite

    override fun init() {
        val navigationBar: Toolbar = findViewById(R.id.navigationBar)
        navigationBar.title = "邀请好友"
        FeedbackHelper.initToolbar(this, navigationBar)
        // Set after initToolbar so that back always closes this screen, replacing any listener
        // that helper installed.
        navigationBar.setNavigationOnClickListener { finish() }
        // The cached euid is the invite code; the view shows an empty string when it is null.
        findViewById<TextView>(R.id.code_view).text = UserInfoHelper.getCachedUserInfo().euid.orEmpty()
        findViewById<View>(R.id.friends_view).setOnClickListener { InviteFriendListActivity.start(this) }
    }
}
