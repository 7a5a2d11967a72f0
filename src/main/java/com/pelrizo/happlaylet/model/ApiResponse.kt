package com.pelrizo.happlaylet.model

/**
 * Envelope of the app server's answers: code 0 is success, msg the message to show otherwise.
 */
class ApiResponse<T>(val code: Int, val msg: String?, val data: T)
