package com.pelrizo.happlaylet.ui.invite.delegate

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.drakeet.multitype.ItemViewDelegate
import com.pelrizo.happlaylet.model.FriendItem
import com.photomohen.shijie.R

/**
 * A row of the invited friends: name and join time, green once the friend counts.
 */
class InviteFriendListItemDelegate : ItemViewDelegate<FriendItem, InviteFriendListItemDelegate.Holder>() {
    class Holder(row: View) : RecyclerView.ViewHolder(row) {
        val name: TextView = row.findViewById(R.id.friend_name)
        val time: TextView = row.findViewById(R.id.friend_time)
    }

    /**
     * Inflated against the parent but not attached, because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(context: Context, parent: ViewGroup): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.delegate_item_invite_friend, parent, false))

    override fun onBindViewHolder(holder: Holder, item: FriendItem) {
        holder.name.text = item.nickName ?: ""
        // Any non-null state turns the name green (67, 160, 71), whatever its value; a null state
        // leaves it near-black (33, 33, 33).
        holder.name.setTextColor(if (item.state != null) Color.rgb(67, 160, 71) else Color.rgb(33, 33, 33))
        holder.time.text = item.joinTime ?: ""
    }
}
