package com.pelrizo.happlaylet.activity.main.fragment.playlet.delegate

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.sdk.djx.model.DJXDrama
import com.drakeet.multitype.ItemViewDelegate
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.ui.playletsearch.PlayletSearchActivity
import com.pelrizo.happlaylet.utils.DramaFormatter

/**
 * A row of three dramas of the list [categ].
 */
class MainPlayletDelegate(private val categ: String) : ItemViewDelegate<MainPlayletDelegate.ItemType, CellRowHolder>() {
    /**
     * Only the first place is required; with seven dramas the rows hold 3, 3 and 1, and the empty
     * places stay invisible.
     */
    class ItemType(val drama1: DJXDrama, val drama2: DJXDrama?, val drama3: DJXDrama?)

    /**
     * Three cells, one for each place of ItemType.
     */
    override fun onCreateViewHolder(context: Context, parent: ViewGroup) = CellRowHolder(context, 3)

    override fun onBindViewHolder(holder: CellRowHolder, item: ItemType) =
        holder.bind(listOf(item.drama1, item.drama2, item.drama3), categ)
}

/**
 * A row of two dramas of the list [categ].
 */
class MainSimplePlayletDelegate(private val categ: String) : ItemViewDelegate<MainSimplePlayletDelegate.ItemType, CellRowHolder>() {
    /**
     * A null second drama leaves the right cell invisible when the count is odd.
     */
    class ItemType(val drama1: DJXDrama, val drama2: DJXDrama?)

    override fun onCreateViewHolder(context: Context, parent: ViewGroup) = CellRowHolder(context, 2)

    override fun onBindViewHolder(holder: CellRowHolder, item: ItemType) = holder.bind(listOf(item.drama1, item.drama2), categ)
}

/**
 * The recommended drama at the head of the list, large, with its tags.
 */
class MainPlayletVideoDelegate : ItemViewDelegate<MainPlayletVideoDelegate.ItemType, RecyclerView.ViewHolder>() {
    class ItemType(val drama: DJXDrama)

    override fun onCreateViewHolder(context: Context, parent: ViewGroup) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(context).inflate(R.layout.delegate_item_playlet_video, parent, false)
    ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: ItemType) {
        // Always formatted as a "推荐" item, whichever list it is in.
        bindDrama(holder.itemView, item.drama, "推荐")
        holder.itemView.findViewById<TextView>(R.id.tag_view).text = DramaFormatter.buildTagText(item.drama)
    }
}

/**
 * One drama a row, with its heat.
 */
class MainPlayletDetailDelegate : ItemViewDelegate<MainPlayletDetailDelegate.DetailItem, RecyclerView.ViewHolder>() {
    class DetailItem(val drama: DJXDrama)

    override fun onCreateViewHolder(context: Context, parent: ViewGroup) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(context).inflate(R.layout.delegate_item_playlet_detail, parent, false)
    ) {}

    /**
     * Always formatted as a "新剧" item, whichever list it is in.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: DetailItem) = bindDrama(holder.itemView, item.drama, "新剧")
}

/**
 * A section title, shown as one text row.
 */
class MainPlayletTitleDelegate : ItemViewDelegate<MainPlayletTitleDelegate.TitleItem, RecyclerView.ViewHolder>() {
    class TitleItem(val title: String)

    override fun onCreateViewHolder(context: Context, parent: ViewGroup) = textRow(context, 17f, Color.BLACK, Gravity.START)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: TitleItem) {
        (holder.itemView as TextView).text = item.title
    }
}

/**
 * The button under the recommended rows; [onClick] brings another batch.
 */
class MainPlayletChangeBtDelegate(private val onClick: () -> Unit) :
    ItemViewDelegate<MainPlayletChangeBtDelegate.ChangeButtonItem, RecyclerView.ViewHolder>() {
    class ChangeButtonItem(val text: String)

    /**
     * Centered and red, set apart from the rows above it.
     */
    override fun onCreateViewHolder(context: Context, parent: ViewGroup) = textRow(context, 14f, Color.parseColor("#FFFF4D4F"), Gravity.CENTER)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: ChangeButtonItem) {
        (holder.itemView as TextView).text = item.text
        /**
         * Set again on each bind, since the holder may be a recycled row.
         */
        holder.itemView.setOnClickListener { onClick() }
    }
}

/**
 * The search entry at the top of the list: a tap opens the search.
 */
class MainPlayletSearchDelegate : ItemViewDelegate<MainPlayletSearchDelegate.SearchItem, RecyclerView.ViewHolder>() {
    /**
     * Carries no data: the search row looks the same every time.
     */
    class SearchItem

    override fun onCreateViewHolder(context: Context, parent: ViewGroup) = textRow(context, 14f, Color.GRAY, Gravity.START)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: SearchItem) {
        (holder.itemView as TextView).text = "搜索短剧"
        // Uses the tapped view's context, so the delegate holds no activity.
        holder.itemView.setOnClickListener { PlayletSearchActivity.start(it.context) }
    }
}
