// Part of the Aliyun OSS replacement (see OSSClient): what signs the requests; the replacement's server needs no
// signature.
package com.alibaba.sdk.android.oss.common.auth

interface OSSCredentialProvider
