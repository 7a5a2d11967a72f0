/*
 * Shows a titled confirmation dialog. Its texts, gravities and negative-button visibility come
 * from a Bundle that CommonDialogBuilder fills, while the two click callbacks are kept in plain
 * fields. The builder's show creates a new dialog, sets the Bundle as its arguments, passes the
 * callbacks through the companion helpers and launches it with showDialog. When the view is first
 * created, bindViews finds the views and populateViews applies the arguments, so the arguments
 * must be set before the fragment is added. Either button dismisses the dialog first and then runs
 * its callback.
 */
package com.pelrizo.happlaylet.widget.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.photomohen.shijie.R

class CommonDialog : DialogFragment() {

    companion object {
        private fun setNegativeCallback(dialog: CommonDialog, callback: (() -> Unit)?) {
            dialog.negativeCallback = callback
        }

        private fun setPositiveCallback(dialog: CommonDialog, callback: (() -> Unit)?) {
            dialog.positiveCallback = callback
        }

        private fun launchDialog(dialog: CommonDialog, manager: FragmentManager) {
            dialog.showDialog(manager)
        }
    }

    private lateinit var contentView: View
    private lateinit var titleTextView: TextView
    private lateinit var contentTextView: TextView
    private lateinit var descTextView: TextView
    private lateinit var positiveButtonTextView: TextView
    private lateinit var negativeButtonTextView: TextView
    /**
     * The callbacks live only in these fields, not in the arguments, so only the instance the
     * builder configured carries them. When a field is null, its button just dismisses.
     */
    private var positiveCallback: (() -> Unit)? = null
    private var negativeCallback: (() -> Unit)? = null

    private fun bindViews() {
        titleTextView = contentView.findViewById(R.id.common_dialog_title)
        contentTextView = contentView.findViewById(R.id.common_dialog_content)
        descTextView = contentView.findViewById(R.id.common_dialog_desc)
        positiveButtonTextView = contentView.findViewById(R.id.common_dialog_positive_btn)
        negativeButtonTextView = contentView.findViewById(R.id.common_dialog_negative_btn)
    }

    /**
     * Each key is read on its own. A missing key leaves the layout's own text, so the builder only
     * needs to set the values that differ.
     */
    private fun populateViews() {
        arguments?.getCharSequence("titleText")?.let {
            titleTextView.text = it
        }
        arguments?.getCharSequence("contentText")?.let {
            contentTextView.text = it
        }
        // The default given to getInt is the view's current gravity, so without a contentGravity
        // entry the layout's gravity stays as it is.
        arguments?.let {
            contentTextView.gravity = it.getInt("contentGravity", contentTextView.gravity)
        }
        // Without a descText entry the description view is set to GONE, so it takes no space in
        // the layout.
        arguments?.getCharSequence("descText")?.let {
            descTextView.text = it
        } ?: run {
            descTextView.visibility = View.GONE
        }
        arguments?.let {
            descTextView.gravity = it.getInt("descGravity", descTextView.gravity)
        }
        arguments?.getCharSequence("positiveButtonText")?.let {
            positiveButtonTextView.text = it
        }
        arguments?.getCharSequence("negativeButtonText")?.let {
            negativeButtonTextView.text = it
        }
        // showNegativeButton defaults to true, so the negative button shows unless the builder
        // stores false. If arguments is null, the layout's visibility is kept.
        arguments?.let {
            val showNegativeButton = it.getBoolean("showNegativeButton", true)
            negativeButtonTextView.visibility =
                if (showNegativeButton) View.VISIBLE else View.GONE
        }
        positiveButtonTextView.setOnClickListener { onPositiveClicked(it) }
        negativeButtonTextView.setOnClickListener { onNegativeClicked(it) }
    }

    /**
     * The dialog is dismissed before the callback runs, so the callback runs after the dismissal
     * has been requested.
     */
    private fun onNegativeClicked(view: View) {
        dismissAllowingStateLoss()
        negativeCallback?.invoke()
    }

    private fun onPositiveClicked(view: View) {
        dismissAllowingStateLoss()
        positiveCallback?.invoke()
    }

    /**
     * Every CommonDialog uses one tag, the class's canonical name. Any fragment already under that
     * tag is removed in the same transaction before this one is added, and an instance that is
     * already added is only shown. commitAllowingStateLoss lets the commit go through even after
     * the host has saved its state, where commit would throw.
     */
    private fun showDialog(manager: FragmentManager) {
        val ft = manager.beginTransaction()
        val prev = manager.findFragmentByTag(CommonDialog::class.java.canonicalName)
        prev?.let { ft.remove(it) }
        if (isAdded) ft.show(this) else ft.add(
            this,
            CommonDialog::class.java.canonicalName
        )
        ft.commitAllowingStateLoss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before the dialog is built, and onCreate comes before that.
        // STYLE_NO_TITLE drops the title bar.
        setStyle(STYLE_NO_TITLE, R.style.custom_dialog_style)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The guard keeps the first inflated view. A later onCreateView on the same instance
        // returns it with its bound views and applied arguments instead of inflating again.
        if (!this::contentView.isInitialized) {
            contentView = inflater.inflate(R.layout.widget_common_dialog, container, false)
            bindViews()
            populateViews()
        }
        return contentView
    }

    override fun onStart() {
        super.onStart()
        val dm = resources.displayMetrics
        dialog?.window?.let {
            val lp = it.attributes
            // Leaves 100 dp in total, 50 dp on each side. For example, a 1080 px wide screen with
            // density 3 gives 1080 - 300 = 780 px.
            val width = dm.widthPixels - dm.density * 100
            lp.width = width.toInt()
            lp.gravity = Gravity.CENTER
            it.attributes = lp
        }
        // Taps outside the window do not close the dialog.
        dialog?.setCanceledOnTouchOutside(false)
    }

    /**
     * A fluent builder in which each setter stores a value and returns this for chaining. show
     * must come last, because it hands over what has been collected so far.
     */
    class CommonDialogBuilder(
    ) {

        private val arguments = Bundle()
        private var positiveCallback: (() -> Unit)? = null
        private var negativeCallback: (() -> Unit)? = null

        fun setContentText(content: CharSequence): CommonDialogBuilder {
            arguments.putCharSequence("contentText", content)
            return this
        }

        fun setContentGravity(gravity: Int): CommonDialogBuilder {
            arguments.putInt("contentGravity", gravity)
            return this
        }

        fun setNegativeCallback(block: () -> Unit): CommonDialogBuilder {
            this.negativeCallback = block
            return this
        }

        fun setNegativeText(text: CharSequence): CommonDialogBuilder {
            arguments.putCharSequence("negativeButtonText", text)
            return this
        }

        fun setPositiveCallback(block: () -> Unit): CommonDialogBuilder {
            this.positiveCallback = block
            return this
        }

        fun setPositiveText(text: CharSequence): CommonDialogBuilder {
            arguments.putCharSequence("positiveButtonText", text)
            return this
        }

        /**
         * Every call creates a new CommonDialog, adds it through showDialog, and replaces any
         * dialog already shown under the shared tag.
         */
        fun show(manager: FragmentManager) {
            val dialog = CommonDialog()
            dialog.arguments = arguments
            setPositiveCallback(dialog, positiveCallback)
            setNegativeCallback(dialog, negativeCallback)
            launchDialog(dialog, manager)
        }

        fun setShowNegativeButton(show: Boolean): CommonDialogBuilder {
            arguments.putBoolean("showNegativeButton", show)
            return this
        }

        fun setTitleText(title: CharSequence): CommonDialogBuilder {
            arguments.putCharSequence("titleText", title)
            return this
        }

    }
}
