// Replacement for the Fetch2 download library (not served here): the members the app calls, downloading for real
// through OkHttp on a thread pool of the configured size and telling the listeners on the main thread.
package com.tonyodev.fetch2

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2okhttp.OkHttpDownloader
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

enum class Priority { LOW, NORMAL, HIGH }

enum class NetworkType { ALL, WIFI_ONLY }

enum class Error { NONE, HTTP_ERROR, REQUEST_NOT_SUCCESSFUL, WRITE_PERMISSION_DENIED, UNKNOWN }

/**
 * A download of [url] into the file [file].
 */
class Request(val url: String, val file: String) {
    /**
     * Neither field is ever read. Downloads run in arrival order on any network, unlike Fetch2,
     * which orders them by priority and can wait for Wi-Fi.
     */
    var priority = Priority.NORMAL
    var networkType = NetworkType.ALL
}

/**
 * The state of a request's download: [progress] in percent (-1 while the size is unknown).
 */
class Download internal constructor(val request: Request) {
    val url: String get() = request.url
    var progress = -1
        internal set
    var downloaded = 0L
        internal set
    var total = -1L
        internal set
    val fileUri: Uri get() = Uri.fromFile(File(request.file))
}

/**
 * Told of each download's steps; the calls come on the main thread.
 */
interface FetchListener {
    fun onAdded(download: Download)

    fun onQueued(download: Download, waitingOnNetwork: Boolean)

    fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int)

    fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int)

    fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long)

    fun onCompleted(download: Download)

    fun onError(download: Download, error: Error, throwable: Throwable?)

    fun onPaused(download: Download)

    fun onResumed(download: Download)

    fun onCancelled(download: Download)

    fun onRemoved(download: Download)

    fun onDeleted(download: Download)
}

class FetchConfiguration private constructor(val context: Context, val concurrentLimit: Int, val downloader: OkHttpDownloader) {
    class Builder(private val context: Context) {
        private var limit = 1
        private var downloader: OkHttpDownloader? = null

        fun setDownloadConcurrentLimit(limit: Int) = apply { this.limit = limit }

        fun setHttpDownloader(downloader: OkHttpDownloader) = apply { this.downloader = downloader }

        fun build() = FetchConfiguration(context, limit, downloader ?: OkHttpDownloader(okhttp3.OkHttpClient()))
    }
}

class Fetch private constructor(private val config: FetchConfiguration) {
    private val listeners = CopyOnWriteArrayList<FetchListener>()
    private val pool = Executors.newFixedThreadPool(config.concurrentLimit)
    private val main = Handler(Looper.getMainLooper())

    fun addListener(listener: FetchListener) = apply { listeners.add(listener) }

    fun removeListener(listener: FetchListener) = apply { listeners.remove(listener) }

    /**
     * Queues [request]: [func] is told once it is queued, [func2] if it cannot be.
     */
    fun enqueue(request: Request, func: ((Request) -> Unit)?, func2: ((Error) -> Unit)?) {
        if (request.url.toHttpUrlOrNull() == null) {
            main.post { func2?.invoke(Error.REQUEST_NOT_SUCCESSFUL) }
            return
        }
        val download = Download(request)
        main.post {
            listeners.forEach { it.onAdded(download) }
            listeners.forEach { it.onQueued(download, false) }
            func?.invoke(request)
        }
        pool.execute { run(download) }
    }

    private fun tell(event: (FetchListener) -> Unit) = main.post { listeners.forEach(event) }

    private fun run(download: Download) {
        val started = System.currentTimeMillis()
        try {
            config.downloader.open(download.url).use { response ->
                if (!response.isSuccessful) {
                    tell { it.onError(download, Error.HTTP_ERROR, null) }
                    return
                }
                val body = response.body!!
                download.total = body.contentLength()
                // The block list is always empty and the total is one block, unlike Fetch2, which
                // reports the download's parts.
                tell { it.onStarted(download, emptyList(), 1) }
                val file = File(download.request.file).apply { parentFile?.mkdirs() }
                file.outputStream().use { out ->
                    val input = body.byteStream()
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        download.downloaded += n
                        if (download.total > 0) download.progress = (download.downloaded * 100 / download.total).toInt()
                        val rate = download.downloaded * 1000 / maxOf(1, System.currentTimeMillis() - started)
                        val eta = if (download.total > 0 && rate > 0) (download.total - download.downloaded) * 1000 / rate else -1
                        tell { it.onProgress(download, eta, rate) }
                    }
                }
                download.progress = 100
                tell { it.onCompleted(download) }
            }
        } catch (t: Throwable) {
            tell { it.onError(download, Error.UNKNOWN, t) }
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(config: FetchConfiguration) = Fetch(config)
    }
}
