// Part of the Aliyun OSS replacement (see OSSClient): the put of one file, and its answer ([PutObjectResult.body]:
// the server's reply, with the stored object's URL).
package com.alibaba.sdk.android.oss.model

open class OSSRequest {
    enum class CRC64Config { YES, NO }

    var crc64 = CRC64Config.NO
        private set

    fun setCRC64(config: CRC64Config) {
        crc64 = config
    }
}

class PutObjectRequest(val bucketName: String, objectKey: String?, val uploadFilePath: String?) : OSSRequest() {
    val objectKey: String = objectKey.orEmpty()

    /**
     * Never sent here; the OSS SDK passes it on as the upload callback.
     */
    var callbackParam: Map<String?, String?>? = null
}

class PutObjectResult(val body: String)
