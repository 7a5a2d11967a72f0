package com.pelrizo.happlaylet.widget.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.utils.DownloadManager
import java.io.File

/**
 * Offers the app at "url" (a new version, or the app that replaces this one): the button downloads it with
 * [DownloadManager], showing the progress, and installs it; pressed again, it installs the downloaded file without
 * downloading it anew. A forced one cannot be closed.
 */
class UpdateAppDialog : DialogFragment() {

    companion object {
        /**
         * The values go in arguments so they survive recreation of the fragment.
         */
        fun newInstance(force: Boolean, url: String, text: String, version: String?, source: String) = UpdateAppDialog().apply {
            arguments = Bundle().apply {
                putBoolean("force", force)
                putString("url", url)
                putString("text", text)
                putString("version", version)
                putString("source", source)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.custom_dialog_style)
        // A forced dialog ignores back presses and outside touches, and its close button is
        // hidden.
        isCancelable = !requireArguments().getBoolean("force")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_update_app, container, false)
        val args = requireArguments()
        view.findViewById<TextView>(R.id.update_title).text = args.getString("version")?.let { "发现新版本 $it" } ?: "版本更新"
        view.findViewById<TextView>(R.id.update_text).text = args.getString("text")
        val progress = view.findViewById<ProgressBar>(R.id.update_progress)
        val button = view.findViewById<TextView>(R.id.update_btn)
        view.findViewById<View>(R.id.update_close).apply {
            visibility = if (args.getBoolean("force")) View.GONE else View.VISIBLE
            setOnClickListener { dismissAllowingStateLoss() }
        }
        button.setOnClickListener {
            // startDownload tells whether a download began. When it did not, the button stays
            // enabled and no progress shows.
            val started = DownloadManager.startDownload(requireContext(), args.getString("url"), object : DownloadManager.DownloadCallback {
                override fun onSuccess(apkFile: File) {
                    // From now on the button installs this file instead of downloading again.
                    button.isEnabled = true
                    button.text = "安装"
                    button.setOnClickListener { DownloadManager.installApk(apkFile) }
                }

                override fun onProgress(progress: Int) {
                    progressView(progress)
                }

                // onComplete and cancel re-enable the button without replacing its listener, so a
                // press starts a new download.
                override fun onComplete() {
                    button.isEnabled = true
                }

                override fun cancel() {
                    button.isEnabled = true
                }
            })
            if (started) {
                button.isEnabled = false
                progress.visibility = View.VISIBLE
            }
        }
        return view
    }

    private fun progressView(value: Int) {
        // view is null once the fragment's view is destroyed, and the progress update is then
        // dropped.
        view?.findViewById<ProgressBar>(R.id.update_progress)?.progress = value
    }

    fun showDialog(manager: FragmentManager) {
        // commitAllowingStateLoss does not throw after onSaveInstanceState, but the dialog may
        // then be missing after a restore.
        manager.beginTransaction().add(this, UpdateAppDialog::class.java.name).commitAllowingStateLoss()
    }
}
