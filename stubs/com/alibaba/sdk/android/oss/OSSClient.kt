// Replacement for the Aliyun OSS SDK (not served here): the members the app calls. A put sends the file with an
// HTTP PUT to "<endpoint>/oss/<bucket>/<objectKey>" on a background thread and tells the callback there; the
// system property "oss.endpoint", when set, replaces the endpoint (the tests and the launcher point it at the
// backend stand-in on this machine).
package com.alibaba.sdk.android.oss

import android.content.Context
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.util.concurrent.Executors

class ClientConfiguration

class ClientException(message: String?, cause: Throwable? = null) : Exception(message, cause)

class ServiceException(val statusCode: Int, message: String?) : Exception(message)

interface OSS {
    fun asyncPutObject(request: PutObjectRequest, callback: OSSCompletedCallback<PutObjectRequest, PutObjectResult>)
}

class OSSClient(
    context: Context, private val endpoint: String, credentialProvider: OSSCredentialProvider, conf: ClientConfiguration
) : OSS {
    private val client = OkHttpClient()

    /**
     * Unsigned and path-style here; the OSS SDK signs each request through the credential provider
     * and puts the bucket in the host name.
     */
    override fun asyncPutObject(request: PutObjectRequest, callback: OSSCompletedCallback<PutObjectRequest, PutObjectResult>) {
        worker.execute {
            val base = System.getProperty("oss.endpoint")?.takeIf { it.isNotBlank() } ?: endpoint
            try {
                val put = Request.Builder().url("${base.trimEnd('/')}/oss/${request.bucketName}/${request.objectKey}")
                    .put(File(request.uploadFilePath).asRequestBody("application/octet-stream".toMediaType())).build()
                client.newCall(put).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (response.isSuccessful) callback.onSuccess(request, PutObjectResult(body))
                    else callback.onFailure(request, null, ServiceException(response.code, body))
                }
            } catch (e: Exception) {
                callback.onFailure(request, ClientException(e.message, e), null)
            }
        }
    }

    private companion object {
        val worker = Executors.newSingleThreadExecutor()
    }
}
