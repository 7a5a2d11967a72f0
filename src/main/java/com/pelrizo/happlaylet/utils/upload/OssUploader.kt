/*
 * Uploads files to an Alibaba Cloud OSS bucket through one client built in the constructor. APKs
 * go straight into a put request under internalriskentity/apk/. Images chosen by Uri take a longer
 * path: they are resolved to a file path on a new thread, compressed, and then passed by
 * CompressListener on the main thread to uploadObject under img/fb/. Both paths start an
 * asynchronous put with CRC64 checking. Both report through UploadResultCallback, which receives
 * the object key on success.
 */
package com.pelrizo.happlaylet.utils.upload

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.OSSLog
import com.alibaba.sdk.android.oss.model.OSSRequest
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.pelrizo.happlaylet.CustomApplication
import com.pelrizo.support.utils.compress.ImageCompressor
import com.pelrizo.support.utils.compress.OnCompressListener
import com.pelrizo.support.utils.utils.DeviceUtils
import com.pelrizo.support.utils.utils.UriUtils
import java.io.File

class OssUploader {

    /**
     * Target bucket for every put request built in this class.
     */
    private var bucketName = "demo-bucket"
    private var callbackUrl: String? = null
    /**
     * Single OSS client shared by both upload paths; it is created once in init and never
     * replaced.
     */
    private val oss: OSS

    init {
        val endpoint = "https://oss-cn-shenzhen.aliyuncs.com"
        val credentialProvider = OssCredentialProvider()
        val conf = ClientConfiguration()

        // Built with the application context, so the client holds no reference to any Activity.
        oss = OSSClient(CustomApplication.getApplication(), endpoint, credentialProvider, conf)
    }

    /**
     * Completion handler for uploadApk: logs the seconds elapsed since startTime and forwards the
     * request's object key, or calls fail() on any client or service error.
     */
    class ObjectPutCallback(private val startTime: Long, private val resultCallback: UploadResultCallback) : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
        override fun onSuccess(request: PutObjectRequest, result: PutObjectResult) {
            val endTime = System.currentTimeMillis()
            // Converts milliseconds to float seconds, e.g. a 2500 ms upload logs 2.5.
            val duration = (endTime - startTime) / 1000.0f
            OSSLog.logDebug("upload cost: $duration")
            resultCallback.onSuccess(request.objectKey)
        }

        override fun onFailure(
            request: PutObjectRequest,
            clientExcepion: ClientException?,
            serviceException: ServiceException?
        ) {
            clientExcepion?.printStackTrace()
            clientExcepion?.toString()
            serviceException?.toString()
            resultCallback.fail()
        }
    }

    /**
     * Completion handler used by uploadObject; it reports request.objectKey on success and fail()
     * on error in the same way.
     */
    class TimedPutCallback(private val startTime: Long, private val resultCallback: UploadResultCallback) : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
        override fun onSuccess(request: PutObjectRequest, result: PutObjectResult) {
            val endTime = System.currentTimeMillis()
            val duration = (endTime - startTime) / 1000.0f
            OSSLog.logDebug("upload cost: $duration")
            resultCallback.onSuccess(request.objectKey)
        }

        override fun onFailure(
            request: PutObjectRequest,
            clientExcepion: ClientException?,
            serviceException: ServiceException?
        ) {
            clientExcepion?.printStackTrace()
            clientExcepion?.toString()
            serviceException?.toString()
            resultCallback.fail()
        }
    }

    /**
     * Builds and starts one asynchronous put for an existing local file; the result arrives later
     * through TimedPutCallback, not as a return value.
     */
    private fun uploadObject(objectKey: String?, filePath: String?, resultCallback: UploadResultCallback) {
        val start = System.currentTimeMillis()
        OSSLog.logDebug("upload start")
        // Only an empty string stops here, and neither callback method runs; a null key is passed
        // on to the request.
        if (objectKey == "") {
            return
        }
        // filePath must be non-null, because !! throws otherwise; a missing file also returns
        // without notifying resultCallback.
        val file = File(filePath!!)
        if (!file.exists()) {
            return
        }
        OSSLog.logDebug("create PutObjectRequest ")
        val put = PutObjectRequest(bucketName, objectKey, filePath)
        // Asks the SDK to verify the transferred data against a CRC64 checksum.
        put.setCRC64(OSSRequest.CRC64Config.YES)

        if (callbackUrl != null) {
            val callbackParam: HashMap<String?, String?> = object : HashMap<String?, String?>() {
                init {
                    put("callbackUrl", callbackUrl)
                    put("callbackBody", "filename=\${object}")
                }
            }
            put.callbackParam = callbackParam
        }

        OSSLog.logDebug(" asyncPutObject ")
        oss.asyncPutObject(put, TimedPutCallback(start, resultCallback))
    }

    fun uploadApk(fileName: String, filePath: String?, resultCallback: UploadResultCallback) {
        val start = System.currentTimeMillis()
        OSSLog.logDebug("upload start")
        // The key is built before the blank check, e.g. fileName "app.apk" gives
        // internalriskentity/apk/app.apk on Android, where File.separator is a slash.
        val objectKey = "internalriskentity" + File.separator + "apk" + File.separator + fileName
        // A blank name returns without sending a request or calling either callback method.
        if (fileName.isBlank()) {
            return
        }
        val file = File(filePath!!)
        if (!file.exists()) {
            return
        }
        OSSLog.logDebug("create PutObjectRequest ")
        val put = PutObjectRequest(bucketName, objectKey, filePath)
        put.setCRC64(OSSRequest.CRC64Config.YES)

        if (callbackUrl != null) {
            val callbackParam: HashMap<String?, String?> = object : HashMap<String?, String?>() {
                init {
                    put("callbackUrl", callbackUrl)
                    put("callbackBody", "filename=$fileName")
                }
            }
            put.callbackParam = callbackParam
        }

        OSSLog.logDebug(" asyncPutObject ")
        oss.asyncPutObject(put, ObjectPutCallback(start, resultCallback))
    }

    /**
     * Returns at once; path lookup and compression run on a new thread, and CompressListener posts
     * the compression results to the main thread.
     */
    fun uploadFromUri(activity: Activity, uri: Uri, resultCallback: UploadResultCallback) {
        Thread {
            compressAndUpload(activity, uri, this, resultCallback)
        }.start()
    }

    companion object {
        /**
         * Resolves the Uri to a file path and prepends the DeviceUtils prefix to the file name to
         * form the upload name. It then starts compression with a CompressListener that carries
         * that name on to the upload.
         */
        private fun compressAndUpload(activity: Activity, uri: Uri, uploader: OssUploader, resultCallback: UploadResultCallback) {
            val realPath: String = UriUtils.getRealPath(activity, uri)
            val file = File(realPath)

            val sdf = DeviceUtils.getFileNamePrefix()
            // trim() removes whitespace at either end of the combined name, so the object key
            // neither starts nor ends with it.
            val name = (sdf + file.getName()).trim()

            val builder = ImageCompressor.with(activity)
            builder.load(file.absolutePath)//设置需要压缩的文件
            builder.ignoreBy(500)
            builder.setCompressListener(CompressListener(uploader, name, resultCallback))
            builder.launch()
        }
    }

    /**
     * Bridges compression results to uploadObject; each callback posts to the main looper, so
     * uploads start and failures are reported from the main thread.
     */
    class CompressListener(private val uploader: OssUploader, private val name: String, private val resultCallback: UploadResultCallback) : OnCompressListener {
        override fun onStart() {
        }

        override fun onSuccess(files: List<File>, otherFiles: List<File>) {
            Handler(Looper.getMainLooper()).post {
                if (files.isNotEmpty()) {
                    // Only the first compressed file is uploaded, and the key keeps the original
                    // file's prefixed name, e.g. name p_cat.jpg becomes img/fb/p_cat.jpg.
                    uploader.uploadObject("img" + File.separator + "fb" + File.separator + name, files[0].absolutePath, resultCallback)
                } else {
                    // An empty result list counts as a failure.
                    resultCallback.fail()
                }
            }
        }

        /**
         * 当压缩过程出现问题时调用
         * @param e
         */
        override fun onError(e: Throwable?) {
            // The Throwable is dropped; only fail() is reported.
            Handler(Looper.getMainLooper()).post { resultCallback.fail() }
        }
    }
}
