package com.pelrizo.happlaylet.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2okhttp.OkHttpDownloader
import com.pelrizo.happlaylet.CustomApplication
import com.pelrizo.support.utils.utils.FileDirUtils
import com.pelrizo.support.utils.utils.HashUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

object DownloadManager {
    // One listener per url: starting a url again replaces only that url's listener.
    private val fetchListeners = mutableMapOf<String, FetchListener>()
    private val requests = mutableMapOf<String, Request>()

    private val httpClient = OkHttpClient.Builder().build()

    private val fetchConfig = FetchConfiguration
        .Builder(CustomApplication.getApplication())
        .setDownloadConcurrentLimit(3)
        .setHttpDownloader(OkHttpDownloader(httpClient))
        .build()

    val fetch: Fetch = Fetch.getInstance(fetchConfig)


    /**
     * Queues [url] for download into a temporary .TP file.
     * @return false when the url is blank
     */
    fun startDownload(
        context: Context,
        url: String?,
        callBack: DownloadCallback,
    ): Boolean {
        if (url.isNullOrBlank()) return false

        val directory = FileDirUtils.getDirectory(CustomApplication.getApplication())
        val destinationFile = File(directory, "/downloads/${HashUtils.Digest.md5(url)}.TP")
        val request = requests[url] ?: Request(url, destinationFile.toString()).apply {
            priority = Priority.HIGH
            networkType = NetworkType.ALL
        }
        if (request == null) {
            return false
        }
        requests[url] = request

        fetchListeners[url]?.let { fetch.removeListener(it) }
        val listenner = DownloadListener(url, callBack)
        fetch.addListener(listenner)

        fetch.enqueue(request, { result -> onRequestQueued(result) },
            { error ->
                onDownloadFinished(listenner, url, callBack, error)
            }
        )

        fetchListeners[url] = listenner

        return true
    }

    private fun onDownloadFinished(
        fetchListener: DownloadListener,
        url: String,
        callBack: DownloadCallback,
        error: Error,
    ) {
        fetch.removeListener(fetchListener)
        requests.remove(url)
        callBack.onComplete()
    }

    fun getApkFile(url: String?): File {
        return File(FileDirUtils.getDirectory(CustomApplication.getApplication()), "/downloads/${HashUtils.Digest.md5(url.orEmpty())}.apk")
    }

    fun installApk(file: File): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Android 7.0+ uses FileProvider
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                try {
                    // Use FileProvider to create URI for the APK file
                    val authority = "${CustomApplication.getApplication().packageName}.TTFileProvider"
                    val apkUri =
                        FileProvider.getUriForFile(CustomApplication.getApplication(), authority, file)
                    intent.setAction(Intent.ACTION_VIEW)

                    // Use setDataAndType to set both the URI and MIME type after setting flags
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                // Android 6.0 and below can directly use file URI
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.setDataAndType(
                    Uri.fromFile(file),
                    "application/vnd.android.package-archive"
                )
            }

            CustomApplication.getApplication().startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun isDownloading(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val request = requests[url] ?: return false
        return true
    }

    private fun onRequestQueued(result: Request) {
    }

    interface DownloadCallback {
        fun onSuccess(apkFile: File)
        fun onProgress(progress: Int)
        fun onComplete()
        fun cancel()
    }

    class DownloadListener(private val url: String, private val callback: DownloadCallback) : FetchListener {
        override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {
        }

        override fun onError(download: Download, error: Error, throwable: Throwable?) {
            if (url == download.url) {
                fetch.removeListener(this)
                requests.remove(url)
                callback.onComplete()
            }
        }

        override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {
            if (url != download.url) return;

            val progress = download.progress.coerceAtLeast(0);

            callback.onProgress(progress)
        }

        override fun onDownloadBlockUpdated(
            download: Download,
            downloadBlock: DownloadBlock,
            totalBlocks: Int,
        ) {
        }


        override fun onResumed(download: Download) {
            if (url == download.url) {
                val progress = download.progress.coerceAtLeast(0);
                callback.onProgress(progress)
            }
        }


        override fun onAdded(download: Download) {
        }


        override fun onCompleted(download: Download) {
            if (url == download.url) {
                fetch.removeListener(this)
                requests.remove(url)
                GlobalScope.launch {
                    val filePath = download.fileUri.path
                    val apkFile = if (filePath != null) {
                        // Rename the downloaded .TP file to .apk
                        File(
                            filePath
                        ).renameTo(
                            File(
                                FileDirUtils.getDirectory(CustomApplication.getApplication()),
                                "/downloads/${HashUtils.Digest.md5(url)}.apk"
                            )
                        )
                        File(
                            FileDirUtils.getDirectory(CustomApplication.getApplication()),
                            "/downloads/${HashUtils.Digest.md5(url)}.apk"
                        )
                    } else null

                    val job = if (apkFile?.exists() == true) {
                        installApk(apkFile)
                        launch(Dispatchers.Main) {
                            callback.onSuccess(apkFile)
                        }
                    } else {
                        launch(Dispatchers.Main) {
                            callback.onComplete()
                        }
                    }
                    if (job != null) return@launch
                    launch(Dispatchers.Main) {
                        callback.onComplete()
                    }
                }
            }
        }

        override fun onPaused(download: Download) {
        }

        override fun onCancelled(download: Download) {
            if (url == download.url) {
                fetch.removeListener(this)
                requests.remove(url)
                callback.cancel()
            }
        }

        override fun onRemoved(download: Download) {
            if (url == download.url) {
                fetch.removeListener(this)
                requests.remove(url)
                callback.onComplete()
            }
        }


        override fun onDeleted(download: Download) {
        }

        override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
        }

    }
}
