/*
 * Turns DJXDrama fields into display text and badge styling for drama list items: tag text, heat,
 * cover URL, episode status and a coloured label view.
 */
package com.pelrizo.happlaylet.utils

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import com.bytedance.sdk.djx.model.DJXDrama
import com.pelrizo.support.utils.utils.DisplayUtils

object DramaFormatter {

    fun buildTagText(dm: DJXDrama): String {
        val sb = StringBuffer()
        // Tags are joined with one space, added only once something is already in the buffer;
        // levelLabel is a single value, so at most one level tag follows, e.g. potential with
        // level 3 gives "潜力 好剧".
        if (dm.isPotential) {
            sb.append("潜力")
        }
        if (dm.levelLabel == 3) {
            if (sb.isNotBlank()) sb.append(" ")
            sb.append("好剧")
        }
        if (dm.levelLabel == 2) {
            if (sb.isNotBlank()) sb.append(" ")
            sb.append("热播")
        }
        if (dm.levelLabel == 1) {
            if (sb.isNotBlank()) sb.append(" ")
            sb.append("爆剧")
        }
        return sb.toString()
    }

    fun formatHeat(dm: DJXDrama): String {
        val heat = dm.favoriteCount
        val heatText = String.format("%.1f", heat * 0.1f)
        return "$heatText" + "万热度"
    }

    fun getCoverUrl(dm: DJXDrama): String {
        val images = dm.coverImages2
        // Only the last cover image is checked; its URL is used only when its definition is "360"
        // and the URL is non-blank, otherwise coverImage is returned.
        val image = images?.takeIf { it.isNotEmpty() }?.get(images.size - 1)
        return if (image != null && image.definition == "360" && !image.url.isNullOrBlank()) {
            image.url
        } else {
            dm.coverImage
        }
    }

    /**
     * 返回如 "更新至10集 综艺" 或 "66集全"
     */
    fun formatEpisodeStatus(dm: DJXDrama, categ: String): String {
        // The type is appended only for categories containing 推荐 or 新剧; a null type still leaves
        // the trailing space.
        val withType = categ.contains("推荐") || categ.contains("新剧")
        val suffix = if (withType) " " + (dm.type ?: "") else ""
        // Status 0 yields the finished form, e.g. 66 episodes gives "66集全"; any other status gives
        // "更新至66集".
        return if (dm.status == 0) {
            "${dm.total}集全$suffix"
        } else {
            "更新至${dm.total}集$suffix"
        }
    }

    /**
     * 应用标签样式到给定的 TextView：根据 dm 的类型设置背景、文案与可见性。
     */
    fun applyLabelStyle(dm: DJXDrama, textView: TextView) {
        val label: String
        // isPotential wins over levelLabel; level 3 or any other value falls to the last branch,
        // which clears the background and hides the view.
        if (dm.isPotential) {
            val drawable = GradientDrawable().apply {
                setColor(Color.parseColor("#02AA81"))
                shape = GradientDrawable.RECTANGLE
                cornerRadius = DisplayUtils.dpToPx(textView.context, 5f)
            }
            textView.background = drawable
            label = "潜力"
        } else if (dm.levelLabel == 2) {
            val drawable = GradientDrawable().apply {
                setColor(Color.parseColor("#FD5E6D"))
                shape = GradientDrawable.RECTANGLE
                cornerRadius = DisplayUtils.dpToPx(textView.context, 5f)
            }
            textView.background = drawable
            label = "热播"
        } else if (dm.levelLabel == 1) {
            val drawable = GradientDrawable().apply {
                setColor(Color.parseColor("#F49560"))
                shape = GradientDrawable.RECTANGLE
                cornerRadius = DisplayUtils.dpToPx(textView.context, 5f)
            }
            textView.background = drawable
            label = "爆剧"
        } else {
            textView.setBackgroundColor(Color.TRANSPARENT)
            label = ""
        }
        textView.text = label

        textView.visibility = if (label.isBlank()) View.GONE else View.VISIBLE
    }
}
