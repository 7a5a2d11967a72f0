// Part of the Aliyun OSS replacement (see OSSClient).
package com.alibaba.sdk.android.oss.callback

import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException

interface OSSCompletedCallback<T1, T2> {
    fun onSuccess(request: T1, result: T2)

    fun onFailure(request: T1, clientException: ClientException?, serviceException: ServiceException?)
}
