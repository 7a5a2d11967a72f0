/*
 * Receives an upload's outcome: the stored object key on success, otherwise a bare failure.
 */
package com.pelrizo.happlaylet.utils.upload

interface UploadResultCallback {
    fun onSuccess(objectKey: String)

    fun fail()
}
