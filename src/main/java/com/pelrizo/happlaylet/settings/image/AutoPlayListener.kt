/*
 * Starts the animation when Fresco delivers the final image. Static images arrive with a null
 * animatable, so nothing happens for them.
 */
package com.pelrizo.happlaylet.settings.image

import android.graphics.drawable.Animatable
import com.facebook.drawee.controller.BaseControllerListener

class AutoPlayListener : BaseControllerListener<Any>() {

    override fun onFinalImageSet(id: String?, imageInfo: Any?, animatable: Animatable?) {
        animatable?.start();
    }
}
