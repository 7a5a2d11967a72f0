package com.pelrizo.happlaylet.ui.feedback

import android.content.Context
import android.content.Intent
import com.pelrizo.happlaylet.utils.FeedbackHelper
import com.pelrizo.happlaylet.web.BrowseActivity

/**
 * The feedback page ([FeedbackHelper.feedbackUrl]) in the browse screen, on the feedback layout.
 */
class FeedbackActivity : BrowseActivity() {

    /**
     * Opens the browse screen on FeedbackHelper.feedbackUrl, passed under BrowseActivity's
     * KEY_URL.
     */
    object FeedbackLauncher {
        fun start(context: Context) {
            context.startActivity(
                Intent(context, FeedbackActivity::class.java).putExtra(KEY_URL, FeedbackHelper.feedbackUrl)
            )
        }
    }

    /**
     * Swaps BrowseActivity's layout for the feedback layout. It must still hold the views
     * BrowseActivity looks up.
     */
    override fun getLayoutId(): Int = FeedbackHelper.layoutRes
}
