/*
 * Shows a dialog asking the user to turn on the usage-access permission, with its title, body and
 * button texts fixed in code. onCreate inflates the layout and bindViews fills the views and wires
 * the buttons. Either button runs its stored callback, if one is set, and then dismisses. The
 * callbacks are read only at click time, so setCallbacks may be called before or after the dialog
 * is shown.
 */
package com.pelrizo.happlaylet.widget.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.photomohen.shijie.R

/**
 * 开启使用情况权限的提示 dialog
 */
class SimpleCommonDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {

    /**
     * These views are assigned in bindViews during onCreate, so reading them before the dialog is
     * first shown throws UninitializedPropertyAccessException.
     */
    private lateinit var titleTextView: TextView
    private lateinit var contentTextView: TextView
    private lateinit var positiveButtonTextView: TextView
    private lateinit var negativeButtonTextView: TextView

    /**
     * Both stay null until setCallbacks; with a null callback the button only dismisses.
     */
    private var positiveCallback: (() -> Unit)? = null
    private var negativeCallback: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cancelling by an outside touch runs neither callback.
        setCanceledOnTouchOutside(true)

        val view = LayoutInflater.from(context).inflate(R.layout.widget_common_dialog_simple, null)
        bindViews(view)
        setContentView(view)
    }

    private fun bindViews(view: View) {
        titleTextView = view.findViewById(R.id.common_dialog_title)
        contentTextView = view.findViewById(R.id.common_dialog_content)
        val descTextView: TextView = view.findViewById(R.id.common_dialog_desc)
        positiveButtonTextView = view.findViewById(R.id.common_dialog_positive_btn)
        negativeButtonTextView = view.findViewById(R.id.common_dialog_negative_btn)

        titleTextView.text = "开启系统进程权限"
        contentTextView.text = "请打开查看使用情况权限，允许获取下载应用的使用情况。"
        positiveButtonTextView.text = "立即开启"
        negativeButtonTextView.text = "取消"

        positiveButtonTextView.setOnClickListener {
            // The callback runs before dismiss, so it sees the dialog still showing.
            positiveCallback?.invoke()
            dismiss()
        }

        negativeButtonTextView.setOnClickListener {
            negativeCallback?.invoke()
            dismiss()
        }
    }

    /**
     * negativeCallback defaults to null, so passing only the positive callback clears any earlier
     * negative one.
     */
    fun setCallbacks(positiveCallback: () -> Unit, negativeCallback: (() -> Unit)? = null) {
        this.positiveCallback = positiveCallback
        this.negativeCallback = negativeCallback
    }
}
