/*
 * Shows the result of a cash withdrawal as a non-cancelable dialog fragment, with the amount
 * passed in and the cached user's avatar and nickname. The companion show puts the amount into the
 * arguments, stores the callback and commits a transaction tagged with the class's canonical name.
 * onCreateView inflates and binds the views only once and reuses rootView after that. onStart sets
 * the window to 90% of the screen width and centres it. Only the receive button closes the dialog:
 * it dismisses and then runs the callback.
 */
package com.pelrizo.happlaylet.widget.dialog

import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.facebook.drawee.view.SimpleDraweeView
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.utils.UserInfoHelper

/**
 * 提现结果 dialog
 */
class WithdrawResultDialog : DialogFragment() {

    companion object {
        /**
         * Throws IllegalArgumentException unless context is a FragmentActivity, because the
         * support FragmentManager is needed; function may be null.
         */
        fun show(context: Context, cashNum: String, function: (() -> Unit)?) {
            if (context is FragmentActivity) {
                val dialog = WithdrawResultDialog()
                val args = Bundle()
                args.putString("keyContentNum",cashNum)
                dialog.arguments = args
                // The callback is kept only in this instance's field, while the amount travels in
                // the arguments bundle.
                dialog.setReceiveCallback(function)
                dialog.showDialog(context.supportFragmentManager)
            } else {
                throw IllegalArgumentException("context 上下文需为FragmentActivity")
            }
        }
    }

    private lateinit var rootView: View
    private lateinit var numCount: TextView
    private lateinit var nickText: TextView
    private lateinit var iconImg: SimpleDraweeView
    private lateinit var receiveBtn: TextView
    private var receiveCallback: (() -> Unit)? = null
    private fun setReceiveCallback(callback: (() -> Unit)?) {
        receiveCallback = callback
    }

    /**
     * In one transaction, removes any fragment already holding this tag, then shows this instance
     * if it is added or adds it under the tag. commitAllowingStateLoss lets the commit go through
     * even after the activity has saved its state.
     */
    private fun showDialog(manager: FragmentManager) {
        manager.beginTransaction().run {
            val prev = manager.findFragmentByTag(WithdrawResultDialog::class.java.canonicalName)
            prev?.let { this.remove(it) }
            if (this@WithdrawResultDialog.isAdded) {
                show(this@WithdrawResultDialog)
            } else {
                add(this@WithdrawResultDialog, WithdrawResultDialog::class.java.canonicalName)
            }
            commitAllowingStateLoss()
        }
    }

    private fun bindViews() {
        numCount = rootView.findViewById(R.id.num_count)
        nickText = rootView.findViewById(R.id.nick_view)
        iconImg = rootView.findViewById(R.id.img_view)
        receiveBtn = rootView.findViewById(R.id.btn_receive)
        // With no amount argument, the layout's own text stays.
        val argumentsContent = arguments?.getString("keyContentNum")
        argumentsContent?.let {
            numCount.text = it
        }

        // A null avatar or nickname leaves that view as the layout defines it.
        val cacheUserInfo = UserInfoHelper.getCachedUserInfo()
        val avatar = cacheUserInfo.avatar
        avatar?.let { iconImg.setImageURI(avatar) }

        val nickName = cacheUserInfo.nickName
        nickName?.let { nickText.text = nickName }

        receiveBtn.setOnClickListener {
            dismissAllowingStateLoss()
            receiveCallback?.invoke()
        }
        // Blocks the back key and outside touches, so the receive button is the only way to close
        // the dialog.
        isCancelable = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.custom_dialog_style)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Repeated onCreateView calls return the same rootView without binding the views again.
        if (!this::rootView.isInitialized) {
            rootView = inflater.inflate(R.layout.dialog_withdraw_info, container, false)
            bindViews()
            afterViewBound()
        }
        return rootView
    }

    private fun afterViewBound() {
    }

    override fun onStart() {
        super.onStart()
        val dm: DisplayMetrics = resources.displayMetrics
        val param = dialog?.window?.attributes
        param?.run {
            // For example, a screen 1080 px wide gives a window width of 972 px.
            width = (dm.widthPixels * 0.90f).toInt()
            gravity = Gravity.CENTER
        }
        // The changed attributes are assigned back to the window so they take effect.
        dialog?.window?.attributes = param
        dialog?.setCanceledOnTouchOutside(false)
    }
}
