package com.pelrizo.support.utils.utils

/**
 * Writes this value to the debug log (see [DebugFlags]).
 */
fun Any?.log() {
    // toString() of null is "null", so a null receiver logs that text.
    DebugFlags.log(toString())
}
