package com.pelrizo.support.data

/**
 * Envelope of the support library's server answers: code 0 is success.
 */
class BaseResult<T>(val code: Int, val msg: String?, val data: T)
