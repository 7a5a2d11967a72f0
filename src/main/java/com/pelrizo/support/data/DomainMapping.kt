package com.pelrizo.support.data

/**
 * Requests to host [from] go to [to] instead: a host, "host:port" or a base such as "http://host:port".
 */
class DomainMapping(val from: String, val to: String)
