/*
 * Binds one SignInfo to a sign-in day cell. awardType picks a coin or cash icon, its size, and how
 * the amount is formatted. status picks the signed look, with check mark, shade and grey amount,
 * or the unsigned look, with the days label and red amount. Views are looked up on each call, so
 * the cell can be rebound.
 */
package com.pelrizo.happlaylet.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.photomohen.shijie.R
import com.pelrizo.happlaylet.model.SignInfo
import com.pelrizo.support.utils.utils.DisplayUtils
import java.text.DecimalFormat

class SignView(context: Context, attributeSet: AttributeSet? = null) : FrameLayout(context, attributeSet) {

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_sign_view, this)
    }

    fun setLayoutWithContent(info: SignInfo) {
        val rewardIcon = findViewById<ImageView>(R.id.reward_icon)
        val rewardCount = findViewById<TextView>(R.id.reward_count)
        val signStatus = findViewById<TextView>(R.id.sign_status)
        val checkView = findViewById<View>(R.id.check_view)
        val shadeView = findViewById<View>(R.id.shade_view)
        val awardType = info.awardType
        // A coin reward drops the fraction through toInt: 12.7 shows "12". A null awardNum shows
        // empty text.
        if (awardType == 1) {
            // apply changes the existing params, and assigning them back asks for a new layout.
            rewardIcon.layoutParams = rewardIcon.layoutParams.apply {
                height = DisplayUtils.dp2px(context, 25)
            }
            (rewardIcon as ImageView).setImageResource(R.drawable.a_coin)
            rewardCount.text = info.awardNum?.toInt()?.toString() ?: ""
        } else {
            val textCount = info.awardNum
            // Below 5 uses the small 25 dp icon, so 4.99 is small. 5 or more, or a null amount,
            // uses the 30 dp icon. A null amount then shows the unit alone.
            if (textCount != null && textCount < 5) {
                rewardIcon.layoutParams = rewardIcon.layoutParams.apply {
                    height = DisplayUtils.dp2px(context, 25)
                }
                (rewardIcon as ImageView).setImageResource(R.drawable.img_extra_rp_s)
            } else {
                rewardIcon.layoutParams = rewardIcon.layoutParams.apply {
                    height = DisplayUtils.dp2px(context, 30)
                }
                (rewardIcon as ImageView).setImageResource(R.drawable.img_extra_rp_p)
            }
            // A cash amount keeps its fraction: 0.5 shows "0.5元", 2.0 shows "2元".
            rewardCount.text = "${info.awardNum?.let { DecimalFormat("0.##").format(it) } ?: ""}元"
        }
        val status = info.status
        // Only status 1 counts as signed. Any other value, null included, takes the unsigned
        // branch.
        if (status == 1) {
            checkView.visibility = View.VISIBLE
            shadeView.visibility = View.VISIBLE
            rewardCount.setTextColor(Color.parseColor("#989898"))
            signStatus.text = "已签"
        } else {
            checkView.visibility = View.GONE
            shadeView.visibility = View.GONE
            rewardCount.setTextColor(Color.parseColor("#EA443A"))
            // The days text is shown only while the day is unsigned.
            signStatus.text = info.days
        }
    }

}
