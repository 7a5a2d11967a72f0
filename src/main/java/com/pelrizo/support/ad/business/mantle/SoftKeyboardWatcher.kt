package com.pelrizo.support.ad.business.mantle

import android.app.Activity
import android.graphics.Rect
import android.view.View
import com.pelrizo.support.utils.utils.DisplayUtils

/**
 * Detects the soft keyboard from layout changes and reports only transitions, so repeated layouts
 * in the same state produce no callback.
 */
class SoftKeyboardWatcher {
    interface KeyboardListener {
        fun onVisibilityChanged(visible: Boolean)
    }

    /**
     * Height gaps at or below this are treated as no keyboard.
     */
    private val keyboardThreshold = DisplayUtils.dpToPx(100f)
    private var listener: KeyboardListener? = null
    private var keyboardShown = false

    fun isKeyboardShown(): Boolean = keyboardShown

    fun watchActivity(activity: Activity) {
        watchView(activity.window.decorView)
    }

    fun setListener(listener: KeyboardListener?): SoftKeyboardWatcher = apply {
        this.listener = listener
    }

    // The keyboard counts as shown when the visible frame is smaller than the root view by more than the threshold.
    private fun checkKeyboardState(view: View, watcher: SoftKeyboardWatcher) {
        val rect = Rect()
        view.getWindowVisibleDisplayFrame(rect)
        // Example: root height 2000 px and visible frame 1200 px give a gap of 800 px, above the
        // threshold, so the keyboard counts as shown.
        if (view.rootView.height - (rect.bottom - rect.top) > watcher.keyboardThreshold) {
            if (!watcher.isKeyboardShown()) {
                watcher.setKeyboardShown(true)
                watcher.listener?.onVisibilityChanged(true)
            }
        } else if (watcher.isKeyboardShown()) {
            watcher.setKeyboardShown(false)
            watcher.listener?.onVisibilityChanged(false)
        }
    }

    fun setKeyboardShown(shown: Boolean) {
        keyboardShown = shown
    }

    /**
     * Each call adds another listener that nothing here removes, so watching the same view twice
     * runs the check twice per layout.
     */
    fun watchView(view: View): SoftKeyboardWatcher = apply {
        view.viewTreeObserver.addOnGlobalLayoutListener {
            checkKeyboardState(view, this)
        }
    }
}
