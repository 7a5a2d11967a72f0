/*
 * A withdrawal option tile. bind stores the amount and the counts, then renders either the amount
 * or the fixed full-withdrawal label, plus the remaining count. Clicks are forwarded to the
 * caller's lambda with this view. needVideoNum and needZaCc are only stored, for callers to read
 * back.
 */
package com.pelrizo.happlaylet.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckedTextView
import android.widget.FrameLayout
import android.widget.TextView
import com.photomohen.shijie.R

class CashOptionView(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    var cashNumber: String? = null
    var remainTimes: Int? = 0
    var needVideoNum: Int? = 0
    var needZaCc: Int? = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_draw_view, this)
    }

    private fun updateViews(cashNumber: String?, remainTimes: Int?, withdrawAll: Boolean) {
        if (withdrawAll) {
            (findViewById<TextView>(R.id.text_num)).text = "全部提现"
        } else {
            (findViewById<TextView>(R.id.text_num)).text = "${cashNumber.orEmpty()}元"
        }
        (findViewById<TextView>(R.id.surplus_num)).text = "剩余${remainTimes ?: 0}次"
    }

    private fun onItemClicked(click: (CashOptionView) -> Unit, view: CashOptionView, it: View) {
        click.invoke(view)
    }

    /**
     * The same text_num view that updateViews treats as a TextView is used here as a
     * CheckedTextView, so the layout must declare it as one.
     */
    fun setSelectedState(isSelected: Boolean) {
        (findViewById<CheckedTextView>(R.id.text_num)).isChecked = isSelected
    }


    fun bind(
        cashNumber: String?,
        remainTimes: Int?,
        needVideoNum: Int?,
        needZaCc: Int?,
        withdrawAll: Boolean,
        click: (CashOptionView) -> Unit
    ) {

        // Each bind replaces the previous listener, so only the latest lambda is called.
        this.setOnClickListener { onItemClicked(click,this,it) }
        this.cashNumber = cashNumber
        this.remainTimes = remainTimes
        this.needVideoNum = needVideoNum
        this.needZaCc = needZaCc

        updateViews(cashNumber,remainTimes,withdrawAll)
    }
}
