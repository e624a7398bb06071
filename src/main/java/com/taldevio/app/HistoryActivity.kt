/*
 * Shows the saved list of past games and the high score on one screen. onCreate wires the views
 * once. onResume calls loadData each time the screen comes back to the front, so records saved
 * elsewhere appear without a restart. loadData turns each raw map from StorageUtil into a
 * DisplayItem and hands the list to HistoryAdapter, whose ViewHolder turns the codes into labels
 * and formats the time. The clear button wipes storage after a confirmation dialog and then
 * reloads.
 */
package com.taldevio.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taldevio.app.data.Element
import com.taldevio.app.util.StorageUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HistoryActivity : AppCompatActivity() {
    
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyText: TextView
    private lateinit var highScoreText: TextView
    private lateinit var adapter: HistoryAdapter
    
    /**
     * Typed row built from one raw history map, so the adapter never reads the maps directly.
     */
    data class DisplayItem(
        val score: Int,
        val difficulty: String,
        val element: String,
        val timestamp: Long
    )
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        
        initViews()
    }
    
    override fun onResume() {
        super.onResume()
        loadData()
    }
    
    /**
     * Must run before loadData, since loadData uses the lateinit views and adapter; onCreate
     * always runs before onResume, so this order holds.
     */
    private fun initViews() {
        recyclerView = findViewById(R.id.recyclerView)
        emptyText = findViewById(R.id.emptyText)
        highScoreText = findViewById(R.id.highScoreText)
        
        adapter = HistoryAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        
        findViewById<View>(R.id.backBtn).setOnClickListener { finish() }
        findViewById<View>(R.id.clearBtn).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("确认清空")
                .setMessage("确定要清空所有游戏记录吗？")
                .setPositiveButton("确定") { _, _ ->
                    StorageUtil.clearGameHistory(this)
                    // Reloads at once so the list turns into the empty message right after
                    // clearing.
                    loadData()
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }
    
    private fun loadData() {
        val history = StorageUtil.getGameHistory(this)
        // The high score is read separately from the history, so it is shown even when no games
        // are listed.
        val highScore = StorageUtil.getHighScore(this)
        
        highScoreText.text = "最高分：$highScore"
        
        if (history.isEmpty()) {
            recyclerView.visibility = View.GONE
            emptyText.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            emptyText.visibility = View.GONE
            
            // Score and timestamp are read only as Double; a missing key or any other type gives
            // 0, so a record without a timestamp shows the epoch in the local time zone. Unknown
            // difficulty or element text is kept as it is and handled in bind.
            val items = history.map { game ->
                DisplayItem(
                    score = (game["score"] as? Double)?.toInt() ?: 0,
                    difficulty = game["difficulty"] as? String ?: "NORMAL",
                    element = game["element"] as? String ?: "FIRE",
                    timestamp = (game["timestamp"] as? Double)?.toLong() ?: 0L
                )
            }
            adapter.submitList(items)
        }
    }
    
    inner class HistoryAdapter : RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {
        
        private var items = listOf<DisplayItem>()
        
        fun submitList(list: List<DisplayItem>) {
            items = list
            // Replaces the whole list, so every visible row is rebound rather than only the rows
            // that changed.
            notifyDataSetChanged()
        }
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_history, parent, false)
            return ViewHolder(view)
        }
        
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
        }
        
        override fun getItemCount() = items.size
        
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val scoreText: TextView = itemView.findViewById(R.id.scoreText)
            private val difficultyText: TextView = itemView.findViewById(R.id.difficultyText)
            private val elementText: TextView = itemView.findViewById(R.id.elementText)
            private val dateText: TextView = itemView.findViewById(R.id.dateText)
            
            fun bind(item: DisplayItem) {
                scoreText.text = "${item.score}"
                
                // Any code other than the three known ones gets the same label as NORMAL.
                val diffText = when (item.difficulty) {
                    "EASY" -> "简单"
                    "NORMAL" -> "普通"
                    "HARD" -> "困难"
                    else -> "普通"
                }
                difficultyText.text = diffText
                
                // valueOf throws on a name that is not an Element constant, so such a record is
                // shown as FIRE, in FIRE's color.
                val element = try { Element.valueOf(item.element) } catch (e: Exception) { Element.FIRE }
                // This when has no else branch, so adding an Element constant stops compiling here
                // until it gets a label.
                val elemText = when (element) {
                    Element.FIRE -> "火"
                    Element.GRASS -> "草"
                    Element.WATER -> "水"
                }
                elementText.text = "${elemText}属性"
                elementText.setTextColor(element.color)
                
                // Built anew on each bind; the pattern shows month-day and 24-hour time with no
                // year, so games a year apart look alike.
                val sdf = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
                dateText.text = sdf.format(Date(item.timestamp))
            }
        }
    }
}
