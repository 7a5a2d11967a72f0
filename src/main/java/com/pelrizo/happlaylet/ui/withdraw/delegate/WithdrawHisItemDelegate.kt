/*
 * Binds one WithdrawRecord to a history row. The holder looks up its four text views once, so each
 * bind only sets text. The amount goes through HtmlCompat to colour it, while status and apply
 * time are shown as plain strings.
 */
package com.pelrizo.happlaylet.ui.withdraw.delegate

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView

import com.drakeet.multitype.ItemViewDelegate
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.model.WithdrawRecord

class WithdrawHisItemDelegate : ItemViewDelegate<WithdrawRecord, WithdrawHisItemDelegate.WithdrawHisViewHolder>() {

    class WithdrawHisViewHolder(row: View) : RecyclerView.ViewHolder(row) {
        val countText: TextView
        val statusText: TextView
        val withdrawTimeText: TextView
        val intoTimeText: TextView

        init {
            countText = row.findViewById(R.id.withdraw_count)
            statusText = row.findViewById(R.id.withdraw_status)
            withdrawTimeText = row.findViewById(R.id.withdraw_tm)
            intoTimeText = row.findViewById(R.id.into_tm)
        }
    }

    @SuppressLint("")
    override fun onBindViewHolder(holder: WithdrawHisViewHolder, item: WithdrawRecord) {
        val amount = item.amount
        // FROM_HTML_MODE_LEGACY parses the font tag. For amount 1.5, the row reads 金币提现 1.5元, with
        // "1.5元" in colour #D03C34.
        holder.countText.text = HtmlCompat.fromHtml("金币提现 <font color='#D03C34'>${amount}元</font>",
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        holder.statusText.text = "${item.status}"
        holder.withdrawTimeText.text = "${item.applyTime}"
        holder.intoTimeText.text = "${item.applyTime}"
    }

    override fun onCreateViewHolder(context: Context, parent: ViewGroup): WithdrawHisViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.delegate_item_withdraw_his, parent, false)
        return WithdrawHisViewHolder(view)
    }
}
