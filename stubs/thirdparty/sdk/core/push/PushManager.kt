// Stand-in for the bundled push SDK (a push service that cannot be had here): it keeps its config.
package thirdparty.sdk.core.push

import android.content.Context

class PushConfig private constructor(val mainProcess: Boolean) {
    class Builder(private val context: Context) {
        private var mainProcess = false

        fun setMainProcess(main: Boolean) = apply { mainProcess = main }

        fun build() = PushConfig(mainProcess)
    }
}

class PushManager private constructor() {
    var config: PushConfig? = null
        private set

    fun init(config: PushConfig) {
        this.config = config
    }

    companion object {
        private val instance = PushManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
