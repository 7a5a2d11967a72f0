package com.pelrizo.happlaylet.event

/**
 * A message for the server, which the open start or main screen reports as its [messageType].
 */
class ServeEvent(val messageType: ServeMessageType?, val message: String?)

/**
 * [type] is the string sent with the message. Renaming a constant is harmless, but changing its
 * string changes what the server receives.
 */
enum class ServeMessageType(val type: String) {
    DNS("dns"),
    DEFAULT("default"),
}
