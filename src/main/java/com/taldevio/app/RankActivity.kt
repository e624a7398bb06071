/*
 * Shows a leaderboard screen with four tabs, where each tab selects a snake count from 1 to 4 and
 * shows the stored entries for that count. Clicking a tab sets currentSnakeCount, restyles the
 * tabs and calls loadLeaderboard, which reads the entries from StorageUtil and either hands them
 * to the inner RankAdapter or shows the empty message. The clear button asks for confirmation,
 * clears the board for the current count and then reloads. The adapter turns each entry into a
 * ranked row with a localized element and difficulty label.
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
import com.taldevio.app.data.LeaderboardEntry
import com.taldevio.app.util.StorageUtil

class RankActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyText: TextView
    private lateinit var tab1: View
    private lateinit var tab2: View
    private lateinit var tab3: View
    private lateinit var tab4: View
    
    // 定义变量来保存当前显示的标签
    private lateinit var currentTabText: TextView
    /**
     * Selected snake count, from 1 to 4, shared by the tab styling, the loader and the clear
     * button so they all act on the same board.
     */
    private var currentSnakeCount = 1

    private lateinit var adapter: RankAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rank)
        // initViews must run before selectTab, because selectTab reads the lateinit tab views and
        // the adapter.
        initViews()
        selectTab(1)
    }

    override fun onResume() {
        super.onResume()
        // Reloads whenever the screen returns, so scores saved on another screen appear. On first
        // start this loads a second time after selectTab in onCreate.
        loadLeaderboard()
    }

    private fun initViews() {
        recyclerView = findViewById(R.id.recyclerView)
        emptyText = findViewById(R.id.emptyText)
        tab1 = findViewById(R.id.tab1)
        tab2 = findViewById(R.id.tab2)
        tab3 = findViewById(R.id.tab3)
        tab4 = findViewById(R.id.tab4)
        
        // 初始化 currentTabText
        currentTabText = findViewById(R.id.tab1Text)
        
        adapter = RankAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        findViewById<View>(R.id.backBtn).setOnClickListener {
            finish()
        }

        findViewById<View>(R.id.clearBtn).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("确认清空")
                .setMessage("确定要清空当前排行榜吗？")
                .setPositiveButton("确定") { _, _ ->
                    StorageUtil.clearLeaderboard(this, currentSnakeCount)
                    // Reloads after clearing so the now empty board switches to the empty message.
                    loadLeaderboard()
                }
                .setNegativeButton("取消", null)
                .show()
        }

        tab1.setOnClickListener { selectTab(1) }
        tab2.setOnClickListener { selectTab(2) }
        tab3.setOnClickListener { selectTab(3) }
        tab4.setOnClickListener { selectTab(4) }
    }

    private fun selectTab(count: Int) {
        currentSnakeCount = count
        
        // 更新视觉状态
        listOf(tab1 to R.id.tab1Text, tab2 to R.id.tab2Text, tab3 to R.id.tab3Text, tab4 to R.id.tab4Text).forEach { (tab, textId) ->
            val tv = findViewById<TextView>(textId)
            // The selected tab is found by comparing view ids, and any count other than 1 to 3
            // maps to tab4. For example, selectTab(2) makes tab2 fully opaque with gold text and
            // dims the other three to 0.6 with grey text.
            if (tab.id == when (count) {
                1 -> tab1.id
                2 -> tab2.id
                3 -> tab3.id
                else -> tab4.id
            }) {
                tab.alpha = 1f
                tv.setTextColor(0xFFFFD700.toInt())
            } else {
                tab.alpha = 0.6f
                tv.setTextColor(0xFF888888.toInt())
            }
        }
        loadLeaderboard()
    }

    private fun loadLeaderboard() {
        val entries = StorageUtil.getLeaderboard(this, currentSnakeCount)
        // When the list is empty the adapter is not updated, so it keeps its old rows but the list
        // is hidden.
        if (entries.isEmpty()) {
            recyclerView.visibility = View.GONE
            emptyText.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            emptyText.visibility = View.GONE
            adapter.submitList(entries)
        }
    }

    inner class RankAdapter : RecyclerView.Adapter<RankAdapter.ViewHolder>() {
        private var items: List<LeaderboardEntry> = emptyList()

        fun submitList(list: List<LeaderboardEntry>) {
            items = list
            // Rebinds every row, since the whole list is replaced at once.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_rank, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position], position)
        }

        override fun getItemCount() = items.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val rankText: TextView = itemView.findViewById(R.id.rankText)
            private val nameText: TextView = itemView.findViewById(R.id.nameText)
            private val scoreText: TextView = itemView.findViewById(R.id.scoreText)
            private val detailText: TextView = itemView.findViewById(R.id.detailText)
            private val elementText: TextView = itemView.findViewById(R.id.elementText)

            fun bind(entry: LeaderboardEntry, position: Int) {
                // Rank comes only from list position, so position 0 shows "#1" and the order is
                // whatever StorageUtil returned.
                rankText.text = "#${position + 1}"
                nameText.text = entry.name
                scoreText.text = entry.score.toString()
                
                // valueOf throws on a name that matches no constant, so an unknown or misspelled
                // element is shown as FIRE.
                val element = try { Element.valueOf(entry.element) } catch (e: Exception) { Element.FIRE }
                
                val difficultyText = try {
                    // Any difficulty other than the three known names, including null, is shown
                    // with the normal label.
                    when (entry.difficulty) {
                        "EASY" -> "简单"
                        "NORMAL" -> "普通"
                        "HARD" -> "困难"
                        else -> "普通"
                    }
                } catch(e: Exception) { "普通" }

                // This when has no else branch, so it compiles only because these three cases
                // cover every Element constant, and adding a constant requires a new branch here.
                elementText.text = when (element) {
                    Element.FIRE -> "火"
                    Element.GRASS -> "草"
                    Element.WATER -> "水"
                }
                
                elementText.setTextColor(element.color)
                
                // For example, a HARD entry with snakeCount 2 shows "困难 | 2蛇".
                detailText.text = "$difficultyText | ${entry.snakeCount}蛇"
            }
        }
    }
}
