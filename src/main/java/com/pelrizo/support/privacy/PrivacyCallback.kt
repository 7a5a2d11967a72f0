package com.pelrizo.support.privacy

import androidx.fragment.app.DialogFragment

/**
 * The dialog itself never dismisses, so onAgree and onDisagree must close it when that is wanted.
 */
interface PrivacyCallback {
    fun onLinkClick(url: String)

    fun onAgree(dialog: DialogFragment)

    fun onDisagree(dialog: DialogFragment)
}
