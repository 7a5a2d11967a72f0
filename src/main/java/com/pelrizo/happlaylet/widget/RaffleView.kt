/*
 * Shows the showDesc text of a RaffleInfo in an inflated layout and toggles the checked state of
 * that same text view. The layout's text_num view must be a CheckedTextView, because setChecked
 * looks it up as one.
 */
package com.pelrizo.happlaylet.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.CheckedTextView
import android.widget.FrameLayout
import android.widget.TextView

import com.photomohen.shijie.R
import com.pelrizo.happlaylet.model.RaffleInfo

class RaffleView(context: Context, attributeSet: AttributeSet? = null) : FrameLayout(context, attributeSet) {

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_raffle_view, this)
    }

    /**
     * Changed only by setLayoutWithContent, so it always matches the text on screen.
     */
    var info: RaffleInfo? = null
        private set

    private fun refreshText() {
        // A null info or a null showDesc shows empty text.
        findViewById<TextView>(R.id.text_num).text = info?.showDesc ?: ""
    }

    fun setChecked(b: Boolean) {
        findViewById<CheckedTextView>(R.id.text_num).isChecked = b
    }

    fun setLayoutWithContent(model: RaffleInfo) {
        info = model
        refreshText()
    }

}
