// Stand-in for the Kuaishou ad SDK's landing-page activity: a plain activity, so that the code that names it runs.
package com.kwad.sdk.api.proxy.app

import android.app.Activity

class AdWebViewActivity : Activity()
