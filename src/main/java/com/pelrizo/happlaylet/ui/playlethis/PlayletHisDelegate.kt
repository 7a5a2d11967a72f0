/*
 * Renders each DJXDrama history entry as a row with its title, cover and index, and opens the
 * detail screen on tap. The multitype adapter inflates rows through onCreateViewHolder and fills
 * them through onBindViewHolder, and each bind sets a click listener for that item.
 */
package com.pelrizo.happlaylet.ui.playlethis

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams
import com.drakeet.multitype.ItemViewDelegate
import com.facebook.drawee.view.SimpleDraweeView
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.ui.playletdetail.PlayletDetailActivity

class PlayletHisDelegate: ItemViewDelegate<DJXDrama, PlayletHisDelegate.PlayletHisHolder>(){


    class PlayletHisHolder(row:View): RecyclerView.ViewHolder(row) {
        val titleView: TextView = row.findViewById(R.id.title_view)
        val subtitleView: TextView = row.findViewById(R.id.subtitle_view)
        val imageView: SimpleDraweeView = row.findViewById(R.id.img_view)
    }

    override fun onCreateViewHolder(context: Context,parent: ViewGroup): PlayletHisHolder {
        // attachToRoot is false because the RecyclerView attaches rows itself. The context
        // argument is unused; the parent's context is used instead.
        val row = LayoutInflater.from(parent.context).inflate(R.layout.delegate_item_playlet_his,parent,false)
        return PlayletHisHolder(row)
    }

    override fun onBindViewHolder(holder: PlayletHisHolder,item: DJXDrama) {
        holder.titleView.text = item.title
        val coverImg = item.coverImage
        if(!coverImg.isNullOrBlank()){
            holder.imageView.setImageURI(coverImg)
        }else{
            holder.imageView.setImageURI("")
        }
        // The template turns index into text, so it never reaches the setText overload that takes
        // a resource id.
        holder.subtitleView.text = "${item.index}"
        holder.itemView.setOnClickListener { v->
            openDetail(item,v)
        }
    }

    private fun openDetail(drama: DJXDrama,v:View){
        PlayletDetailActivity.start(v.context,drama,DJXWidgetDramaDetailParams.DJXDramaEnterFrom.DRAMA_HISTORY)
    }


}
