/*
 * Acts as the app's main menu: it shows the stored high score and its holder, lets the player pick
 * or type a name, and opens the selection screen in "solo" or "ai" mode, the ranking screen or a
 * help dialog. It binds to MusicService in onCreate and releases the binding in onDestroy. Each
 * time the connection arrives, the service starts music at menu volume, and onResume sets that
 * volume again whenever the menu comes back. Names go through StorageUtil, and handleNameInput,
 * refreshSpinner and the spinner listener keep the field and spinner in step, with
 * isUpdatingSpinner separating programmatic selections from user choices.
 */
package com.taldevio.app

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.taldevio.app.service.MusicService
import com.taldevio.app.util.StorageUtil

class MainActivity : AppCompatActivity() {

    private lateinit var highScoreText: TextView
    private lateinit var playerNameInput: EditText
    private lateinit var playerNameSpinner: Spinner
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so every call goes
     * through the safe-call operator.
     */
    private var musicService: MusicService? = null
    /**
     * Taken from bindService's return value, so it can be true before onServiceConnected has set
     * musicService; the safe call in onResume then does nothing.
     */
    private var serviceBound = false
    /**
     * While true, the next onItemSelected clears it and returns without saving anything.
     */
    private var isUpdatingSpinner = false

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast throws ClassCastException if the binder is not a MusicService.MusicBinder.
            val binder = service as MusicService.MusicBinder
            musicService = binder.getService()
            serviceBound = true
            // Runs on every connection, including a reconnection after onServiceDisconnected, so
            // music restarts at menu volume.
            musicService?.startMusic()
            musicService?.setMenuVolume()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            musicService = null
            serviceBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initViews()
        bindMusicService()
    }

    private fun bindMusicService() {
        val intent = Intent(this, MusicService::class.java)
        // A false result leaves serviceBound false, so onDestroy skips unbindService.
        serviceBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE)
    }

    override fun onResume() {
        super.onResume()
        // Rereading here shows a score saved while another screen was in front.
        loadHighScore()
        if (serviceBound) {
            musicService?.setMenuVolume()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinding only after an accepted bind avoids the IllegalArgumentException thrown for a
        // connection that is not registered.
        if (serviceBound) {
            unbindService(serviceConnection)
            serviceBound = false
        }
    }

    private fun initViews() {
        highScoreText = findViewById(R.id.highScoreText)
        playerNameInput = findViewById(R.id.playerNameInput)
        playerNameSpinner = findViewById(R.id.playerNameSpinner)
        loadHighScore()
        initPlayerNameSelector()
        findViewById<TextView>(R.id.versionText).text = "v1.2.0"

        findViewById<View>(R.id.btnSolo).setOnClickListener {
            val intent = Intent(this, SelectActivity::class.java)
            // Both game buttons open SelectActivity and differ only in the "mode" extra.
            intent.putExtra("mode", "solo")
            startActivity(intent)
        }
        findViewById<View>(R.id.btnAI).setOnClickListener {
            val intent = Intent(this, SelectActivity::class.java)
            intent.putExtra("mode", "ai")
            startActivity(intent)
        }
        findViewById<View>(R.id.btnRank).setOnClickListener {
            startActivity(Intent(this, RankActivity::class.java))
        }
        findViewById<View>(R.id.btnHelp).setOnClickListener {
            showHelpDialog()
        }
    }

    private fun initPlayerNameSelector() {
        val savedNames = StorageUtil.getSavedNames(this).toMutableList()
        // The default name keeps the spinner from being empty on first launch.
        if (savedNames.isEmpty()) savedNames.add("玩家")

        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, savedNames)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        playerNameSpinner.adapter = adapter

        val currentName = StorageUtil.getPlayerName(this)
        // If the current name is not in the saved list, indexOf gives -1 and the spinner keeps its
        // default position while the text field still shows the current name.
        val currentIndex = savedNames.indexOf(currentName)
        if (currentIndex >= 0) {
            playerNameSpinner.setSelection(currentIndex)
        }

        playerNameInput.setText(currentName)

        // Ignore the selection event fired by the initial setup
        isUpdatingSpinner = true
        playerNameSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (isUpdatingSpinner) {
                    isUpdatingSpinner = false
                    return
                }
                // The name is read from the spinner's current adapter, which refreshSpinner
                // rebuilds, so a late callback finds the name just saved.
                val selectedName = parent?.getItemAtPosition(position) as? String ?: "玩家"
                playerNameInput.setText(selectedName)
                // Picking an existing entry only changes the current name, because the entry is
                // already in the saved list.
                StorageUtil.setPlayerName(this@MainActivity, selectedName)
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }

        playerNameInput.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                handleNameInput(v.text.toString())
                true
            } else false
        }

        // Losing focus also commits the text, so a name is saved even without pressing Done.
        playerNameInput.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                handleNameInput(playerNameInput.text.toString())
            }
        }
    }

    private fun handleNameInput(inputName: String) {
        // For example, "  abc  " becomes "abc", and blank input becomes the default name.
        val name = inputName.trim().ifEmpty { "玩家" }
        // Writing the trimmed name back keeps the field equal to what is stored.
        playerNameInput.setText(name)
        StorageUtil.setPlayerName(this, name)
        // The name is added to the saved list before refreshSpinner rereads it, so the new name is
        // in the rebuilt adapter and can be selected.
        StorageUtil.addSavedName(this, name)
        refreshSpinner()
    }

    private fun refreshSpinner() {
        // Swapping the adapter and calling setSelection can queue a selection callback; the flag
        // is meant to keep that from overwriting the name just saved; one that arrives after the
        // flag is reset below reads the new list and saves the same name again.
        isUpdatingSpinner = true
        val savedNames = StorageUtil.getSavedNames(this).toMutableList()
        if (savedNames.isEmpty()) savedNames.add("玩家")

        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, savedNames)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        playerNameSpinner.adapter = adapter

        val currentName = StorageUtil.getPlayerName(this)
        val currentIndex = savedNames.indexOf(currentName)
        if (currentIndex >= 0) {
            playerNameSpinner.setSelection(currentIndex)
        }
        // The flag is cleared synchronously, right after setSelection returns.
        isUpdatingSpinner = false
    }

    private fun loadHighScore() {
        val highScore = StorageUtil.getHighScore(this)
        val name = StorageUtil.getHighScoreName(this)
        // Shows, for example, "abc: 120", built from the two stored values.
        highScoreText.text = "$name: $highScore"
    }

    private fun showHelpDialog() {
        // Shows fixed help text on controls, the fire, grass and water counters, scoring, fruit
        // growth and the two modes; the positive button has a null listener, so tapping it only
        // closes the dialog.
        AlertDialog.Builder(this)
            .setTitle("游戏说明")
            .setMessage(
                "【基础操作】\n" +
                "点击或滑动屏幕控制蛇的方向\n" +
                "速度会随得分增加而加快\n\n" +
                "【属性相克】\n" +
                "火 > 草 > 水 > 火\n" +
                "火克制草，草克制水，水克制火\n\n" +
                "【得分规则】\n" +
                "同属性果子：+1节 +10分\n" +
                "克制属性：+2节 +20分\n" +
                "⚠️ 被克制属性：直接死亡！\n\n" +
                "【果子变变大】\n" +
                "每5秒果子就会变大！\n" +
                "果子越大，占用的格子越多\n" +
                "越晚吃克制果子，加分越多！\n\n" +
                "【游戏模式】\n" +
                "单人模式：独自挑战，尽可能获得高分\n" +
                "AI对战模式：与AI蛇同屏竞技"
            )
            .setPositiveButton("知道了", null)
            .show()
    }
}
