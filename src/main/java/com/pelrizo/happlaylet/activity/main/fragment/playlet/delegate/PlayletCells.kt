package com.pelrizo.happlaylet.activity.main.fragment.playlet.delegate

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.sdk.djx.model.DJXDrama
import com.facebook.drawee.view.SimpleDraweeView
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.ui.playletdetail.PlayletDetailActivity
import com.pelrizo.happlaylet.utils.DramaFormatter

/**
 * A row of [count] drama cells (delegate_item_playlet_cell), each a third or a half of the width.
 */
class CellRowHolder(context: Context, count: Int) : RecyclerView.ViewHolder(LinearLayout(context)) {
    /**
     * Each cell has width 0 and weight 1, so three cells split the row into thirds and two cells
     * into halves, whatever the screen width.
     */
    val cells: List<View> = (0 until count).map {
        LayoutInflater.from(context).inflate(R.layout.delegate_item_playlet_cell, itemView as ViewGroup, false).also { cell ->
            (itemView as LinearLayout).addView(cell, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    init {
        // The row needs RecyclerView's own LayoutParams, and full width gives the weights the
        // whole row to share.
        itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * zip stops at the shorter list: extra dramas are dropped, and cells beyond the list are not
     * bound again, so they keep what they showed before.
     */
    fun bind(dramas: List<DJXDrama?>, categ: String) = cells.zip(dramas).forEach { (cell, drama) -> bindDrama(cell, drama, categ) }
}

/**
 * Shows [drama] in [view] (cover, label, title, episodes and, where the view has it, its heat); a tap opens the
 * player. No drama leaves the place empty.
 */
fun bindDrama(view: View, drama: DJXDrama?, categ: String) {
    // INVISIBLE rather than GONE keeps the place's space, so the cells of a short row stay lined
    // up with the full rows.
    view.visibility = if (drama == null) View.INVISIBLE else View.VISIBLE
    drama ?: return
    view.findViewById<SimpleDraweeView>(R.id.img_view).setImageURI(DramaFormatter.getCoverUrl(drama))
    DramaFormatter.applyLabelStyle(drama, view.findViewById(R.id.label_view))
    view.findViewById<TextView>(R.id.title_view).text = drama.title
    view.findViewById<TextView>(R.id.status_view).text = DramaFormatter.formatEpisodeStatus(drama, categ)
    // Only set where the layout has a heat view; the other layouts skip it.
    view.findViewById<TextView>(R.id.heat_view)?.text = DramaFormatter.formatHeat(drama)
    view.setOnClickListener { PlayletDetailActivity.start(it.context, drama) }
}

/**
 * A one-line text row: a section title, the "change batch" button or the search entry.
 */
fun textRow(context: Context, size: Float, color: Int, gravity: Int) = object : RecyclerView.ViewHolder(TextView(context).apply {
    textSize = size
    setTextColor(color)
    this.gravity = gravity
    // The padding is in pixels, not dp, so it gets smaller on denser screens.
    setPadding(32, 24, 32, 24)
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}) {}
