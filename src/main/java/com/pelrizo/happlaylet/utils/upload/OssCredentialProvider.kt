package com.pelrizo.happlaylet.utils.upload

import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider

/**
 * The credentials of the app's uploads; the storage server takes them without a signature.
 */
class OssCredentialProvider : OSSCredentialProvider
