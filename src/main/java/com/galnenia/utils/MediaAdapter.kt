/*
 * Binds each MediaItem to a grid cell. The thumbnail loads from its uri, a video badge shows only
 * for type "video", and a click hands the item to onItemClick. updateItems swaps in a copied list
 * and redraws every cell.
 */
package com.galnenia.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.galnenia.R

/**
 * 相册网格适配器：缩略图用 Glide 从每项的 uri 加载，点击回调该项。
 */
class MediaAdapter(
    private var items: List<MediaItem>,
    private val onItemClick: (MediaItem) -> Unit
) : RecyclerView.Adapter<MediaAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivThumbnail: ImageView = view.findViewById(R.id.ivThumbnail)
        val ivVideoIcon: ImageView = view.findViewById(R.id.ivVideoIcon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_media, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // into() on a recycled view replaces that view's earlier request, so a slow image from the
        // previous item does not land here.
        Glide.with(holder.ivThumbnail).load(item.uri).centerCrop().into(holder.ivThumbnail)
        // Both states are set because a recycled holder keeps the last item's visibility.
        holder.ivVideoIcon.visibility = if (item.type == "video") View.VISIBLE else View.GONE
        // Rebound on every bind so the listener holds this item, not the holder's previous one.
        holder.itemView.setOnClickListener { onItemClick(item) }
    }

    override fun getItemCount(): Int = items.size

    /** The list is copied, so later changes to the caller's list don't reach the adapter. */
    fun updateItems(newItems: List<MediaItem>) {
        items = newItems.toList()
        notifyDataSetChanged()
    }
}
