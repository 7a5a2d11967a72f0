/*
 * Shows a short toast asking the user to first accept the privacy agreement.
 */
package com.pelrizo.happlaylet.widget

import android.widget.Toast
import com.pelrizo.happlaylet.CustomApplication

internal object PrivacyToastLambda : () -> Unit {
    override fun invoke() {
        Toast.makeText(CustomApplication.getContext(), "请先同意隐私协议", Toast.LENGTH_SHORT).show()
    }
}
