/*
 * RecyclerView adapter for game reward rows: each bind fills the image, title, coin and sell texts
 * from one ListBean and wires a shared click handler. The count and the rows read the held list
 * directly, so changes to it show once the caller notifies the adapter.
 */
package com.seltalia.fairyland.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.seltalia.fairyland.R
import com.seltalia.fairyland.mvp.model.GameBean
import com.seltalia.fairyland.ui.adapter.listener.OnItemClickListener
import com.seltalia.library.utils.GlideUtils

/**
 * Game reward list of the home page. The list is the caller's own and is read live; a tap on a row
 * or its button reports the row's position.
 */
class InvitedAdapter(private val context: Context, private val data: List<GameBean.ListBean>) :
    RecyclerView.Adapter<InvitedAdapter.ViewHolder>() {

    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_invited, parent, false))

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        holder.title.text = item.title
        holder.coin.text = item.coinText
        holder.sell.text = item.sellText
        GlideUtils.loadImageViewLoding(context, item.img, holder.img, R.mipmap.ic_launcher)
        // One listener serves both the whole row and the get button, so the callback receives the
        // tapped view and can tell the two apart by it.
        val click = View.OnClickListener { v ->
            val pos = holder.adapterPosition
            // The position is read at tap time instead of being captured at bind, so it stays
            // correct after rows move; NO_POSITION, as during removal, drops the tap.
            if (pos != RecyclerView.NO_POSITION) {
                onItemClickListener?.onItemClick(v, pos)
            }
        }
        holder.itemView.setOnClickListener(click)
        holder.get.setOnClickListener(click)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val img: ImageView = view.findViewById(R.id.iv_invited_img)
        val title: TextView = view.findViewById(R.id.tv_invited_title)
        val coin: TextView = view.findViewById(R.id.tv_invited_coin)
        val sell: TextView = view.findViewById(R.id.tv_invited_sell)
        val get: TextView = view.findViewById(R.id.tv_invited_get)
    }
}
