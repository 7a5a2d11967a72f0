package com.pelrizo.support.permission.model

/**
 * One runtime permission of a request and its answer.
 */
data class Permission(val name: String, val granted: Boolean)
