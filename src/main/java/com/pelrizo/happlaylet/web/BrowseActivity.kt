package com.pelrizo.happlaylet.web

import android.content.Context
import android.content.Intent
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.activity.BaseActivity
import com.pelrizo.happlaylet.utils.FeedbackHelper

/**
 * Shows one web page (the agreement, the privacy policy, the feedback page) under a toolbar with its title.
 */
open class BrowseActivity : BaseActivity() {

    companion object {
        /**
         * Extra that carries the page address. start is where it is set.
         */
        const val KEY_URL = "key_url"

        fun start(context: Context, url: String) {
            context.startActivity(Intent(context, BrowseActivity::class.java).putExtra(KEY_URL, url))
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_browse

    override fun init() {
        val navigationBar: Toolbar = findViewById(R.id.navigationBar)
        val webView: WebView = findViewById(R.id.web_view)
        FeedbackHelper.initToolbar(this, navigationBar)
        navigationBar.setNavigationOnClickListener { finish() }
        webView.settings.javaScriptEnabled = true
        // Because a WebViewClient is set, links open inside this WebView instead of in an outside
        // browser.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // The title follows each finished page, so it changes as the user navigates.
                navigationBar.title = view.title
            }
        }
        // A missing extra loads an empty URL instead of throwing.
        webView.loadUrl(intent.getStringExtra(KEY_URL).orEmpty())
    }
}
