package com.pelrizo.happlaylet.testing

import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.DJXSdkConfig
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.facebook.drawee.backends.pipeline.Fresco
import org.robolectric.RuntimeEnvironment

/**
 * Starts Fresco and the drama SDK (its stand-in) as the app's start-up does.
 */
object TestDrama {
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The guard means repeated start() calls in one process initialise Fresco only once.
        if (!Fresco.hasBeenInitialized()) Fresco.initialize(app)
        DJXSdk.init(app, "subBundle/SDK_Setting_5728265.json", DJXSdkConfig.Builder().build())
        var started = false
        // A failed start leaves started false, so the wait fails after 5 s.
        DJXSdk.start { success, _, _ -> started = success }
        waitUntil { started }
    }

    /** The first [count] dramas of the catalogue. */
    fun dramas(count: Int): List<DJXDrama> {
        var list: List<DJXDrama>? = null
        // This asks for one page of count dramas. A smaller catalogue returns fewer items.
        DJXSdk.service().requestAllDrama(1, count, false, object : IDJXService.IDJXCallback<List<DJXDrama>> {
            override fun onSuccess(data: List<DJXDrama>, others: DJXOthers?) {
                list = data
            }

            // An error leaves list null, so the wait fails after 5 s.
            override fun onError(error: DJXError) {}
        })
        waitUntil { list != null }
        return list!!
    }
}
