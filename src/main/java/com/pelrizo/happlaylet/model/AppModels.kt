package com.pelrizo.happlaylet.model

/**
 * How this device logs in: [forceBind] 1 WeChat or 2 Alipay sign-in first, [autoLogin] 1 without the login button.
 */
class LoginInfo(val forceBind: Int?, val autoLogin: Int?)

/**
 * The answer of calls that carry no data.
 */
class BaseResponse(val code: Int, val msg: String?)

/**
 * The app's stop notice: when [stop] is "1" and the app [force_update_pn] is not installed, [force_update_txt]
 * asks to get it from [force_update_url] ([force_update] "1": no way around it).
 */
class UpdateInfo(
    val stop: String?, val force_update_pn: String?, val force_update: String?, val force_update_url: String?,
    val force_update_txt: String?
)

/**
 * A text message to the alert webhook.
 */
class TextContent(val content: String)

/**
 * Webhook payload: [msgtype] names the kind of message and [text] carries its content.
 */
class WebhookBody(val msgtype: String, val text: TextContent)

/**
 * What one host answered to the probe ([status_code] "-1" when it could not be reached).
 */
class ProbeResult {
    /**
     * Every field starts null and is filled in as the probe of one host finishes.
     */
    var url: String? = null
    /**
     * This is text, not a number, so the unreachable marker is the string "-1".
     */
    var status_code: String? = null
    var response_head: String? = null
    var response: String? = null
}

/**
 * The probe's report: each host's result and when it was made (epoch seconds).
 */
class ProbeRequest(val results: List<ProbeResult>, val timestamp: Long)
