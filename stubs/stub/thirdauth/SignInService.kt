// Stand-in for the WeChat and Alipay sign-in services (sign-in services are not rebuilt here): an app id that is
// configured gets a one-time auth code for the user's consent, on the main thread; none gets a refusal.
package stub.thirdauth

import android.os.Handler
import android.os.Looper
import java.util.UUID

object SignInService {
    fun authorize(service: String, appId: String, answer: (code: String?, error: String?) -> Unit) {
        val refusal = if (appId.isBlank()) "$service sign-in is not configured" else null
        Handler(Looper.getMainLooper()).post {
            if (refusal != null) answer(null, refusal) else answer("$service-" + UUID.randomUUID().toString().take(8), null)
        }
    }
}
