package com.pelrizo.support.data

/**
 * Base URLs of a Retrofit interface: [testUrl] when the app runs with launch state 2, else [releaseUrl].
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiHost(val releaseUrl: String, val testUrl: String)
