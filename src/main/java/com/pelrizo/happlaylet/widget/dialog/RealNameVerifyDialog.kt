/*
 * Shows a dialog that collects a name, a card number and a phone number and submits them, with a
 * withdraw channel, to a real-name verification call. The companion's show packs the tip text and
 * channel into arguments, then the private show commits the fragment. onCreateView inflates the
 * layout once and reads those arguments, and onStart sizes the window. Tapping verify checks that
 * each field is non-blank and then runs the request in a coroutine tied to the fragment's
 * lifecycle. The dialog closes only when the response code is 0 or when the close view is tapped.
 */
package com.pelrizo.happlaylet.widget.dialog

import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.drama.ApiReward
import com.pelrizo.happlaylet.utils.ToastUtils
import com.pelrizo.support.data.ServiceFactory
import kotlinx.coroutines.launch

class RealNameVerifyDialog : DialogFragment() {

    private lateinit var rootView: View
    private lateinit var nameView: EditText
    private lateinit var cardIdView: EditText
    private lateinit var phoneView: EditText

    private lateinit var tipView: TextView

    private lateinit var verifyButton: View

    private lateinit var closeView: View

    /**
     * Stays 1 only when there are no arguments at all; otherwise initViews overwrites it, and
     * getInt gives 0 if the key is missing.
     */
    private var withdrawChannel: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.custom_dialog_style)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflating and wiring listeners only once means a later onCreateView call returns the
        // same view, with its typed text and listeners intact.
        if (!this::rootView.isInitialized) {
            rootView = inflater.inflate(R.layout.dialog_real_name_verify, container, false)
            initViews()
            afterViewCreated()
        }
        return rootView
    }

    override fun onStart() {
        super.onStart()
        val metric = DisplayMetrics()
        resources.displayMetrics.also { metric.setTo(it) }
        dialog?.let {
            val dialogWindow = it.window
            val layoutParams = dialogWindow?.attributes
            // Width is 90% of the screen, so a 1080px-wide display gives a 972px dialog.
            layoutParams?.width = (metric.widthPixels * 0.9f).toInt()
            layoutParams?.gravity = Gravity.CENTER
            dialogWindow?.attributes = layoutParams
        }
        // Together with isCancelable = false in initViews, neither an outside touch nor back
        // dismisses the dialog.
        dialog?.setCanceledOnTouchOutside(false)
    }

    private fun initViews() {
        nameView = rootView.findViewById(R.id.name_edit_view)
        cardIdView = rootView.findViewById(R.id.cardnum_edit_view)
        phoneView = rootView.findViewById(R.id.phone_edit_view)
        tipView = rootView.findViewById(R.id.tip_view)
        verifyButton = rootView.findViewById(R.id.verify_view)
        closeView = rootView.findViewById(R.id.close_view)

        arguments?.getString(KEY_CONTENT_TIP)?.let {
            tipView.text = it
        }
        arguments?.let {
            withdrawChannel = it.getInt(KEY_WITHDRAW_CHANNEL)
        }

        closeView.setOnClickListener {
            dismissAllowingStateLoss()
        }

        verifyButton.setOnClickListener {
            submitVerify(it.context)
        }

        isCancelable = false

    }

    private fun show(fragmentManager: FragmentManager) {
        val transaction = fragmentManager.beginTransaction()
        // Removing any fragment under the same tag in this transaction leaves at most one instance
        // added through this path.
        fragmentManager.findFragmentByTag(RealNameVerifyDialog::class.java.canonicalName)?.let { fragment ->
            transaction.remove(fragment)
        }
        if (isAdded) {
            transaction.show(this)
        } else {
            transaction.add(this, RealNameVerifyDialog::class.java.canonicalName)
        }
        // Committing with state loss allowed avoids an exception when the activity has already
        // saved its state, but the change may not be restored afterwards.
        transaction.commitAllowingStateLoss()
    }

    private fun submitVerify(context: Context) {
        val username = nameView.text.toString().trim()
        val cardId = cardIdView.text.toString().trim()
        val phoneNumber = phoneView.text.toString().trim()
        // Values are trimmed first, so whitespace-only input counts as empty; fields are checked
        // in the order name, card, phone, and the first empty one stops the submit.
        if (username.isBlank()) {
            ToastUtils.showToast(context, "")
            return
        }
        if (cardId.isBlank()) {
            ToastUtils.showToast(context, "")
            return
        }
        if (phoneNumber.isBlank()) {
            ToastUtils.showToast(context, "")
            return
        }
        // The coroutine is cancelled when the fragment's lifecycle ends, and any failure in
        // creating the service or in the call lands in the catch block.
        lifecycleScope.launch {
            try {
                val res = ServiceFactory.create(ApiReward::class.java)
                    .verifyRealName(withdrawChannel, username, cardId, phoneNumber)
                if (res.code == 0) {
                    dismissAllowingStateLoss()
                    val msg = res.msg
                    ToastUtils.showToast(
                        context, if (msg != null && msg.isNotBlank()) {
                            msg
                        } else {
                            ""
                        }
                    )
                } else {
                    // A non-zero code leaves the dialog open, so the user can correct the fields
                    // and submit again.
                    ToastUtils.showToast(
                        context, res.msg ?: ""
                    )
                }
            } catch (t: Throwable) {
                ToastUtils.showToast(context, "")
            }
        }
    }

    private fun afterViewCreated() {

    }

    companion object Launcher {

        private const val KEY_CONTENT_TIP = "keyContentTip"
        private const val KEY_WITHDRAW_CHANNEL = "keyWithdrawChannel"

        fun show(
            context: Context,
            withdrawChannel: Int,
            tipMsg: String,
        ) {
            // A FragmentActivity is needed for its supportFragmentManager; any other context
            // throws.
            if (context !is FragmentActivity) {
                throw IllegalArgumentException("context 上下文需为FragmentActivity")
            }
            // Arguments are set before show so that initViews can read the tip and channel when
            // the view is created.
            RealNameVerifyDialog().also {
                val args = Bundle()
                args.putString(KEY_CONTENT_TIP, tipMsg)
                args.putInt(KEY_WITHDRAW_CHANNEL, withdrawChannel)
                it.arguments = args
            }.show(context.supportFragmentManager)
        }
    }
}
