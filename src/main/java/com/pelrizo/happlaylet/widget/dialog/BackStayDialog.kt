/*
 * Shows a full-width back-stay dialog that cannot be cancelled, with a receive button and a cancel
 * button. Receive dismisses the dialog and then runs the callback given to create. Cancel only
 * dismisses. The companion's allowShow flag allows one create per process while it stays false,
 * and showDialog replaces any fragment tagged with this class's canonical name.
 */
package com.pelrizo.happlaylet.widget.dialog

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.photomohen.shijie.R

class BackStayDialog : DialogFragment() {

    /**
     * Set only by create, and null when the caller passes null. It is not stored in arguments.
     */
    private var onReceiveCallback: (() -> Unit)? = null

    private lateinit var rootView: View
    private lateinit var cancelButton: View
    private lateinit var receiveButton: View
    private lateinit var tipText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.custom_dialog_style)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflation and listener wiring happen only on the first onCreateView. Later calls reuse
        // the cached rootView.
        if (!this::rootView.isInitialized) {
            rootView = inflater.inflate(R.layout.dialog_back_stay, container, false)
            bindViews()
            bindListeners()
            // 取消点击外部dialog消失
            isCancelable = false
        }
        return rootView
    }

    override fun onStart() {
        super.onStart()
        // 设置dialog的宽为屏幕的宽
        val dm = resources.displayMetrics
        // Attributes are reassigned so the window takes the screen width and centred gravity.
        dialog?.window?.apply {
            val params = attributes
            params.width = dm.widthPixels
            params.gravity = Gravity.CENTER
            attributes = params
        }
        dialog?.setCanceledOnTouchOutside(false)
    }

    private fun bindViews() {
        cancelButton = rootView.findViewById(R.id.cancel_btn)
        receiveButton = rootView.findViewById(R.id.recive_btn)
        tipText = rootView.findViewById(R.id.tv_tip)
        // The fixed tip contains an inline font tag, so it goes through HtmlCompat to render the
        // coloured span.
        tipText.text = HtmlCompat.fromHtml("送你1个<font color='#FFEE7D'>加速提现</font>红包！", 0)
        isCancelable = false
    }

    private fun bindListeners() {
        receiveButton.setOnClickListener(this::onReceiveClick)
        cancelButton.setOnClickListener(this::onCancelClick)
    }

    /**
     * Dismissal is requested first, and then the callback runs synchronously within the same
     * click.
     */
    private fun onReceiveClick(v: View) {
        dismissAllowingStateLoss()
        onReceiveCallback?.invoke()
    }

    private fun onCancelClick(v: View) {
        dismissAllowingStateLoss()
    }

    private fun showDialog(manager: FragmentManager) {
        val ft = manager.beginTransaction()
        val prev = manager.findFragmentByTag(BackStayDialog::class.java.canonicalName)
        if (prev != null) {
            ft.remove(prev)
        }
        if (isAdded) {
            ft.show(this)
        } else {
            ft.add(this, BackStayDialog::class.java.canonicalName)
        }
        ft.commitAllowingStateLoss()
    }

    companion object Factory {

        // 仅允许弹出一次
        var allowShow = true

        fun create(context: Context, action: (() -> Unit)?): BackStayDialog? {
            // Every call after the first returns null, unless something sets allowShow back to
            // true.
            if (allowShow == false) return null
            // The flag is cleared before the context check, so a call with a non-FragmentActivity
            // context throws and still uses up the single show.
            allowShow = false
            if (context !is FragmentActivity) {
                throw IllegalArgumentException("context 上下文需为FragmentActivity")
            }
            val dialog = BackStayDialog().apply {
                arguments = Bundle()
                // The callback lives only in this field, so it reaches the dialog only when it is
                // built through create.
                onReceiveCallback = action
            }
            show(dialog, context.supportFragmentManager)
            return dialog
        }

        // 静态方法
        fun show(dialog: BackStayDialog, manager: FragmentManager) {
            dialog.showDialog(manager)
        }
    }
}
