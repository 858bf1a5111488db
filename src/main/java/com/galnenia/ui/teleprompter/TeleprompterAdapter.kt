/*
 * Binds a list of teleprompter items to rows that show the title, a short content preview and the
 * last-modified time. The list is held in a replaceable field. Taps and long presses on a row pass
 * that row's item to callbacks supplied by the owner. updateItems swaps the whole list and redraws
 * every row.
 */
package com.galnenia.ui.teleprompter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galnenia.R
import com.galnenia.utils.TeleprompterItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 提词器列表适配器
 * <p>
 * regs:
 * 1. 显示标题、内容前缀预览和最后修改时间
 * 2. 支持点击事件与长按回调以驱动上层交互
 * </p>
 */
class TeleprompterAdapter(
    private var items: List<TeleprompterItem>,
    private val onItemClick: (TeleprompterItem) -> Unit,
    private val onItemLongClick: (TeleprompterItem) -> Boolean
) : RecyclerView.Adapter<TeleprompterAdapter.ViewHolder>() {

    /**
     * Looks up the three text views once per inflated row so rebinding only sets text.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvPreview: TextView = view.findViewById(R.id.tvPreview)
        val tvDate: TextView = view.findViewById(R.id.tvDate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_teleprompter, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        holder.tvTitle.text = item.title
        // Content longer than 50 characters is cut and given an ellipsis: a 60-character text
        // shows its first 50 plus "...", and a text of exactly 50 shows unchanged.
        holder.tvPreview.text = item.content.take(50) + if (item.content.length > 50) "..." else ""

        // A formatter is built on each bind using the device's default locale; lastModified is
        // read as epoch milliseconds.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        holder.tvDate.text = sdf.format(Date(item.lastModified))

        holder.itemView.setOnClickListener {
            onItemClick(item)
        }

        // The callback's Boolean is returned to the view, telling it whether the long press was
        // consumed.
        holder.itemView.setOnLongClickListener {
            onItemLongClick(item)
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * 更新列表数据
     * <p>
     * regs:
     * 1. 替换内部数据集并通知 RecyclerView 刷新展示
     * </p>
     */
    fun updateItems(newItems: List<TeleprompterItem>) {
        // notifyDataSetChanged rebinds all visible rows, because no per-item difference is
        // computed.
        items = newItems
        notifyDataSetChanged()
    }
}
