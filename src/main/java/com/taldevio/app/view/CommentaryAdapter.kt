package com.taldevio.app.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taldevio.app.R

/**
 * Shows the live commentary, one row per line, in the order the manager hands them over.
 */
class CommentaryAdapter : RecyclerView.Adapter<CommentaryAdapter.ViewHolder>() {

    /**
     * The list is kept as handed over, without a copy.
     */
    private var items: List<String> = emptyList()

    fun updateCommentary(list: List<String>) {
        items = list
        // The manager sends the whole list each time, so every row is rebound.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_commentary, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position is always below items.size, because getItemCount reports that size.
        holder.bind(items[position])
    }

    override fun getItemCount() = items.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Looked up once per holder, so rebinding a recycled row only sets its text.
         */
        private val commentaryText: TextView = itemView.findViewById(R.id.commentaryText)

        fun bind(text: String) {
            commentaryText.text = text
        }
    }
}
