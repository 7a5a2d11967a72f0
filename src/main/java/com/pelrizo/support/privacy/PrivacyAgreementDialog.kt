package com.pelrizo.support.privacy

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.photomohen.shijie.R

/**
 * The privacy agreement: "protocol_title", the text of the string resource "protocol_content" formatted with
 * "content_format_args" (its links go to [PrivacyCallback.onLinkClick]), and agree / disagree. It cannot be
 * dismissed otherwise.
 */
class PrivacyAgreementDialog : DialogFragment() {
    /**
     * Held only in memory and set by [show]. An instance the fragment manager restores has none
     * here, so its buttons and links do nothing.
     */
    private var callback: PrivacyCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.custom_dialog_style)
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_privacy_agreement, container, false)
        // Throws when the dialog is shown without the bundle that [show] sets.
        val args = requireArguments()
        view.findViewById<TextView>(R.id.privacy_title).text = args.getString("protocol_title").orEmpty()
        // Without "content_format_args" no arguments are passed, so the resource must then have no
        // placeholders.
        val formatArgs = args.getStringArrayList("content_format_args").orEmpty().toTypedArray<Any>()
        val html = getString(args.getInt("protocol_content"), *formatArgs)
        val content = view.findViewById<TextView>(R.id.privacy_content)
        // Each link is swapped, over the same range, for one whose click goes to the callback
        // instead of opening the link itself.
        content.text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).let { text ->
            android.text.SpannableString(text).also { spannable ->
                for (span in spannable.getSpans(0, spannable.length, URLSpan::class.java)) {
                    val start = spannable.getSpanStart(span)
                    val end = spannable.getSpanEnd(span)
                    spannable.removeSpan(span)
                    spannable.setSpan(object : URLSpan(span.url) {
                        override fun onClick(widget: View) {
                            callback?.onLinkClick(url)
                        }
                    }, start, end, 0)
                }
            }
        }
        // Without a movement method the link spans receive no clicks.
        content.movementMethod = LinkMovementMethod.getInstance()
        view.findViewById<View>(R.id.privacy_agree).setOnClickListener { callback?.onAgree(this) }
        // Neither button closes the dialog; the callback gets it so that it can dismiss it.
        view.findViewById<View>(R.id.privacy_disagree).setOnClickListener { callback?.onDisagree(this) }
        return view
    }

    companion object {
        fun show(activity: FragmentActivity, arguments: Bundle, callback: PrivacyCallback) {
            PrivacyAgreementDialog().apply {
                this.arguments = arguments
                this.callback = callback
            }.show(activity.supportFragmentManager, PrivacyAgreementDialog::class.java.name)
        }
    }
}
