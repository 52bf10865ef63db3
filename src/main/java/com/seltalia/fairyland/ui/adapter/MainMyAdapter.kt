/*
 * Adapter for the daily task rows: each bind builds the title, a description with an optional
 * progress suffix and the button label from the item's baseConfig and otherConfig. Only the button
 * is clickable, and it reports the row's current position through the child-click listener.
 */
package com.seltalia.fairyland.ui.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.seltalia.fairyland.R
import com.seltalia.fairyland.mvp.model.MyInfo
import com.seltalia.fairyland.ui.adapter.listener.OnItemChildClickListener

/**
 * Daily task list of the "my" page. The button (item_task_click) reports its row through
 * OnItemChildClickListener; its text is the task's buttonText, or follows otherConfig.status
 * (1 can be claimed, 2 claimed) when no text is given.
 */
class MainMyAdapter(private val context: Context, private val data: List<MyInfo.AutoListBean>) :
    RecyclerView.Adapter<MainMyAdapter.ViewHolder>() {

    private var onItemChildClickListener: OnItemChildClickListener? = null

    fun setOnItemChildClickListener(listener: OnItemChildClickListener?) {
        onItemChildClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_main_my, parent, false))

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        val base = item.baseConfig
        val other = item.otherConfig
        holder.title.text = base?.title
        // A null baseConfig gives an empty description and a null title.
        var text = base?.text ?: ""
        // The suffix appears only when max is positive, e.g. text "看视频" with complete 2 and max 5
        // gives "看视频 (2/5)"; max 0 leaves the text bare.
        if (other != null && other.max > 0) {
            text += " (${other.complete}/${other.max})"
        }
        holder.text.text = text
        holder.click.text = when {
            // A non-empty buttonText wins even when status is 1 or 2; a missing otherConfig or any
            // other status falls through to "去完成".
            !TextUtils.isEmpty(base?.buttonText) -> base?.buttonText
            other?.status == 1 -> "领取"
            other?.status == 2 -> "已完成"
            else -> "去完成"
        }
        holder.click.setOnClickListener { v ->
            val pos = holder.adapterPosition
            // NO_POSITION means the row is no longer bound, so the tap is dropped.
            if (pos != RecyclerView.NO_POSITION) {
                onItemChildClickListener?.onItemChildClick(v, pos)
            }
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_task_title)
        val text: TextView = view.findViewById(R.id.tv_task_text)
        val click: TextView = view.findViewById(R.id.item_task_click)
    }
}
