// Stand-in for the bundled SDK set-up service (not rebuilt here): it keeps the options it was started with.
package thirdparty.sdk.core.setup

import android.app.Activity
import com.pelrizo.happlaylet.common.SetupOptions

object SdkSetup {
    var options: SetupOptions? = null
        private set

    @JvmStatic
    fun start(activity: Activity, options: SetupOptions) {
        this.options = options
    }
}
