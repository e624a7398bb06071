/*
 * Builds a rolling feed of Chinese game-commentary lines for a snake match and hands each new
 * snapshot to one registered listener. Every public event method picks a random template from its
 * list, fills the slots with the player name, snake names, food element or size, or final scores,
 * and pushes the result through addCommentary. The feed is kept newest-first and capped, so the
 * listener always receives a fresh copy of at most twenty lines. Near-miss lines are throttled by
 * a flag that a main-thread Handler clears after a delay. clear() empties the feed and resets that
 * flag.
 */
package com.taldevio.app.util

import android.os.Handler
import android.os.Looper
import com.taldevio.app.data.Food
import com.taldevio.app.data.RankingResult

/**
 * 游戏解说管理器
 * 集中管理所有解说文本
 */
class GameCommentaryManager {
    
    /** 解说列表 */
    private val commentaryList = mutableListOf<String>()
    
    /** 解说更新回调 */
    private var onCommentaryUpdate: ((List<String>) -> Unit)? = null
    
    /** 最大解说数量 */
    private val maxCommentaryCount = 20
    
    /**
     * Bound to the main looper, so the delayed near-miss reset always runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    
    /** 玩家昵称 */
    var playerName: String = "玩家"
        set(value) {
            // Only an empty string is replaced with the default; a name made of spaces is kept as
            // given.
            field = if (value.isEmpty()) "玩家" else value
        }
    
    /** 近乎撞上冷却标志 */
    private var nearMissCooldown = false
    /**
     * Length of the near-miss throttle window in milliseconds: three seconds.
     */
    private val nearMissCooldownMs = 3000L
    
    // ========== 游戏开始解说 ==========
    
    /** 游戏开始-四方混战解说 */
    private val openingCommentary1v3 = listOf(
        "🎮 四条小蛇开始了它们激烈的角逐！",
        "🏆 战斗即将开始，谁能成为最后的赢家？",
        "🐍 蛇蛇大作战，一触即发！",
        "⚔️ 四方混战，谁能笑到最后？",
        "🎯 比赛开始！让我们拭目以待！",
        "🔥 四条蛇的Battle，谁才是真正的蛇王？",
        "🎪 蛇界奥运会正式开始！",
        "😈 暴风雨前的宁静...战斗即将打响！",
        "🚀 火箭般的小蛇们已经蓄势待发！",
        "🌟 今夜的四条蛇，谁将加冕为王？"
    )
    
    /** 游戏开始-1V1解说 */
    private val openingCommentary1v1 = listOf(
        "🎮 单挑模式！%s vs AI！",
        "⚔️ 一对一决战，胜者为王！",
        "🐍 双蛇对决，谁更强？",
        "🏆 巅峰对决，一触即发！",
        "😤 火星撞地球般的对决！",
        "🎭 %s：今天就让你见识一下什么叫真正的技术！",
        "🤖 AI：呵呵，你确定？",
        "💥 命运的齿轮开始转动！",
        "🔮 预言：这场战斗将被载入史册...",
        "🎯 两强相遇，勇者胜！"
    )
    
    /** 游戏开始-1V2解说 */
    private val openingCommentary1v2 = listOf(
        "🎮 1v2！%s挑战两个AI！",
        "⚔️ 以一敌二，能否逆袭？",
        "🐍 三方混战，%s能否突出重围？",
        "🏆 挑战双AI，勇者无畏！",
        "😈 %s：我不是针对谁，在座的各位都是...",
        "🤖 两个AI选手已就位：我们就静静看着你装逼",
        "💪 以一敌二，这是什么神仙操作？",
        "🎭 难度：地狱级！",
        "🔥 %s：你俩一起上吧！",
        "⚡ 一挑二，勇气可嘉！"
    )
    
    // ========== 近乎撞上解说 ==========
    
    private val nearMissCommentary = listOf(
        "😱 哇，好险！%s与%s擦肩而过！",
        "💨 差一点点就撞上了！",
        "🎭 真是千钧一发！",
        "😅 好险好险，差点就GG了！",
        "⚡ 闪电般的反应！",
        "🫣 %s：心脏差点跳出来！",
        "🎢 这波心跳加速！",
        "😰 观众：吓死宝宝了！",
        "💓 %s的小心脏承受了太多...",
        "🎪 刚才那一刻，空气都凝固了！"
    )
    
    // ========== AI死亡解说 ==========
    
    private val aiDeathCommentary = listOf(
        "💀 %s咬到了自己的尾巴，中毒而亡！",
        "☠️ 哎呀！%s一头撞上了墙壁！",
        "💥 砰！%s把自己撞晕了！",
        "🪦 R.I.P. %s，它走得太突然了...",
        "😵 %s自杀了，这是何等的悲剧！",
        "🎭 %s：我看到了光...然后就没有然后了",
        "🧠 %s的脑子好像不太好使...",
        "🚧 %s：墙！我和墙有个约会！",
        "🐍 %s：咬自己？这不是我的style啊！",
        "💫 %s：这波操作我给负分！",
        "😅 %s的走位堪称迷路典范！",
        "🎪 %s贡献了本场最佳搞笑操作！"
    )
    
    /**
     * Each template has exactly one slot, filled with the dying AI's name.
     */
    private val aiDeathByAICommentary = listOf(
        "💥 %s一头撞上了其他AI蛇，同归于尽！",
        "☠️ %s和另一位AI选手撞了个满怀！",
        "😵 %s：兄弟，你怎么挡路呢！",
        "🤝 %s：不好意思，我先走一步～",
        "💀 %s和AI来了一场双向奔赴的碰撞！",
        "🎭 %s：前面那位，别走啊！（砰）",
        "😱 哎呀！%s被自己人撞翻了！",
        "🌀 %s：撞车现场，惨不忍睹！",
        "🚗 %s：碰碰车模式启动！（砰）",
        "💫 %s和AI的亲密接触，导致双双阵亡！"
    )
    
    /**
     * onAIDeath fills these from an argument list that starts AI, player, AI. Templates with fewer
     * slots simply ignore the surplus arguments.
     */
    private val aiDeathByPlayerCommentary = listOf(
        "💥 %s撞到了%s身上，同归于尽！",
        "☠️ %s一头撞上了%s！",
        "😵 %s和%s来了个亲密接触，太惨了！",
        "🤝 %s：我要和%s同归于尽！%s：不要啊！",
        "💀 %s选择了最壮烈的牺牲方式！",
        "🎭 碰瓷成功！%s和%s一起倒地！",
        "😱 双向奔赴的结局：一起Game Over！"
    )
    
    /**
     * Single-slot templates that take the poisoned AI's name.
     */
    private val aiPoisonCommentary = listOf(
        "🤢 %s吃到了无法消化的果子，把自己噎死了！",
        "☠️ 糟糕！%s误食毒果，当场暴毙！",
        "💀 %s被果子毒倒了！",
        "🤮 %s吃坏了肚子，退出了比赛！",
        "😵 %s的贪吃付出了代价...",
        "🍎 %s：好吃！...等等，这不是能吃的！",
        "🧪 %s：科研精神可嘉，就是命没了！",
        "💣 %s：听说这是新型食物？尝尝！卒！",
        "😱 %s的味蕾背叛了它！",
        "🎲 %s：赌一把！...赌输了！"
    )
    
    // ========== 玩家死亡解说 ==========
    
    private val playerDeathWallCommentary = listOf(
        "💀 %s一头撞上了墙壁！",
        "☠️ 哎呀！%s撞墙了！",
        "😵 %s和墙壁来了个亲密接触！",
        "💥 砰！%s撞得头晕目眩！",
        "🏠 墙：兄弟，你这是第几次了？",
        "🚧 %s：墙，对不起，我真的不是故意的！",
        "🤕 %s：头好疼...我刚才在想什么？",
        "😱 观众：这就...没了？",
        "🎭 墙：今天也是被撞的一天呢～"
    )
    
    /**
     * Single-slot templates that take the player name; onPlayerDeath uses them only for the cause
     * "self".
     */
    private val playerDeathSelfCommentary = listOf(
        "💀 %s咬到了自己的尾巴！",
        "☠️ 哎呀！%s自杀了！",
        "😵 %s自己把自己绕死了！",
        "🪦 %s倒在了自己的身躯下...",
        "🤦 %s：我在做什么？我为什么咬自己？",
        "🐍 蛇：你清醒一点啊！",
        "🎪 本场最佳迷惑行为：自己咬自己！",
        "🤯 %s：你猜我为什么不转弯？",
        "💭 %s临终遗言：我当时是怎么想的..."
    )
    
    /**
     * onPlayerDeath passes player, AI name, player, so a two-slot template reads "player hit AI".
     */
    private val playerDeathByAICommentary = listOf(
        "💀 %s撞到了%s身上！",
        "☠️ 哎呀！%s被%s挡住了去路！",
        "😵 %s和%s同归于尽！",
        "🤝 %s：来，我们一起走吧～",
        "🚗 碰碰车是吧？",
        "😤 %s：就差一步！就差一步啊！",
        "🎭 %s：谢谢老板送的人头！",
        "💔 %s和%s的双向奔赴..."
    )
    
    /**
     * Single-slot templates that take the player name, chosen when the cause starts with "poison".
     */
    private val playerPoisonCommentary = listOf(
        "🤢 %s吃到了无法消化的果子，把自己噎死了！",
        "☠️ 糟糕！%s误食毒果，当场暴毙！",
        "💀 %s被果子毒倒了！",
        "🤮 %s吃坏了肚子，退出了比赛！",
        "😵 %s的贪吃付出了代价...",
        "🍎 %s：看起来很好吃的样子...啊我死了",
        "💀 %s：贪嘴一时爽火葬场...",
        "🧪 %s：我在做什么？我为什么要吃这个？",
        "😱 %s：妈妈我吃了毒果子！",
        "🎲 %s：赌一把！...赌输了！"
    )
    
    // ========== 食物解说 ==========
    
    private val foodGrowCommentary = listOf(
        "🍎 %s果子已经长到了%d×%d，看起来非常美味！",
        "📈 %s果子越来越大了，现在%d×%d！",
        "🍽️ %s果子膨胀到了%d×%d，谁能抢到呢？",
        "🎁 %s果子已经%d×%d了，高分诱惑！",
        "🔥 %s果子成长到%d×%d，竞争激烈！",
        "⚡ 天啊！%s果子长到了%d×%d！",
        "🎪 %s果子暴涨到%d×%d，这是什么神仙操作！",
        "💫 %s果子正在疯狂生长：%d×%d！",
        "🌟 %s果子变异成%d×%d了！"
    )
    
    /**
     * Slot order differs from template to template, so onPlayerEatFood works out the argument
     * order by counting '%' marks rather than by position in this list.
     */
    private val playerEatSpecialFoodCommentary = listOf(
        "🎉 %s抢到了%d×%d的大果！人生巅峰！",
        "🏆 %s吃到了巨大的%s果子！王者之气！",
        "💯 哇塞！%d×%d的超大果被%s拿下！",
        "🎊 %s：大果而已，手到擒来！",
        "👑 %s：不好意思，这果我收了！",
        "🚀 %s吃下%d×%d大果，实力暴涨！",
        "😎 %s优雅地吃掉了%s大果！",
        "🎯 %s精准抢到%s果子，666！",
        "💎 %s大果入账！%s笑得合不拢嘴！",
        "🏅 %s这波操作，完美拿下%s果子！"
    )
    
    /**
     * onAIEatFood chooses arguments by counting slots and by matching text, so reordering these
     * entries is safe but changing their wording may not be.
     */
    private val aiEatSpecialFoodCommentary = listOf(
        "😱 %s居然抢到了%d×%d的大果！",
        "🤖 %s开挂了吧？吃到了%s大果！",
        "😅 %s：我的果子！被%s抢走了！",
        "🎭 %s这运气，怕不是充钱了吧？",
        "💸 %s吃下%s大果，这波不亏！",
        "🧐 %s：愚蠢的人类，果子是我的了！",
        "🎲 %s摇到%d×%d大果，欧皇附体！",
        "📢 震惊！%s居然抢食成功！"
    )
    
    /**
     * Single-slot templates that take the localized element name.
     */
    private val foodCounteredCommentary = listOf(
        "💥 %s果子被克制消失了！",
        "☠️ %s果子被其他果子消灭了！",
        "😱 哎呀！%s果子没了！",
        "🌪️ %s果子被卷走了！",
        "💨 %s果子：啊，我消失了～",
        "🎭 %s果子被属性克制，这波亏大了！",
        "😤 眼睁睁看着%s果子被没收！",
        "🌀 %s果子撑不过三秒！"
    )
    
    // ========== 游戏结束解说 ==========
    
    private val gameOverOpening = listOf(
        "🏆 比赛结束！让我们来看看各位的表现！",
        "📊 终场哨响，最终排名揭晓！",
        "🎯 各位选手的表现，容我一一道来！",
        "🔔 比赛结束！让我们来复盘一下！",
        "📝 本场比赛的总结报告来了！"
    )
    
    /**
     * Every placement template takes the name, then score, then length, in that order.
     */
    private val gameOverFirstPlace = listOf(
        "🥇 冠军：%s！简直是蛇界天花板！得分:%d，长度:%d",
        "👑 第一名：%s！这是妥妥的蛇王啊！得分:%d，长度:%d",
        "🏆 冠军诞生：%s！其他选手只能望其项背！得分:%d，长度:%d",
        "⭐ 第一名：%s！这场表现简直是开挂级别的！得分:%d，长度:%d",
        "🎖️ 恭喜%s夺得本届蛇王称号！得分:%d，长度:%d",
        "💎 %s以绝对实力登顶，无人能敌！得分:%d，长度:%d",
        "🚀 %s的蛇走得比高铁还稳！得分:%d，长度:%d"
    )
    
    /**
     * Same name, score, length slot order as the first-place list.
     */
    private val gameOverSecondPlace = listOf(
        "🥈 亚军：%s！惜败啊，但也非常厉害了！得分:%d，长度:%d",
        "🎖️ 第二名：%s！差一点就能逆袭了！得分:%d，长度:%d",
        "😤 %s遗憾拿到第二，不过这波操作也很秀！得分:%d，长度:%d",
        "📊 %s位居第二，差一点就创造奇迹了！得分:%d，长度:%d",
        "💪 %s虽败犹荣，亚军也是很不错的成绩！得分:%d，长度:%d",
        "🤔 %s：这冠军下次一定要拿下！得分:%d，长度:%d",
        "👏 第二名%s，也值得我们掌声鼓励！得分:%d，长度:%d"
    )
    
    /**
     * Same name, score, length slot order as the first-place list.
     */
    private val gameOverThirdPlace = listOf(
        "🥉 第三名：%s！重在参与，精神可嘉！得分:%d，长度:%d",
        "🎖️ 铜牌获得者是%s，虽败犹荣！得分:%d，长度:%d",
        "😅 %s拿到第三名，不过已经很努力了！得分:%d，长度:%d",
        "💪 %s荣获季军，这就是坚持的力量！得分:%d，长度:%d",
        "🤝 %s虽然没有登上领奖台，但依然闪耀！得分:%d，长度:%d",
        "🌟 %s的表现告诉我们：参与就是胜利！得分:%d，长度:%d",
        "👏 感谢%s的精彩表现，季军实至名归！得分:%d，长度:%d"
    )
    
    /**
     * Also used for every place below third, not only fourth.
     */
    private val gameOverFourthPlace = listOf(
        "😢 第四名：%s！虽然垫底，但也拼尽全力了！得分:%d，长度:%d",
        "💔 %s位列第四，这波操作确实有点迷...得分:%d，长度:%d",
        "🤕 %s：我的蛇呢？我的蛇怎么没了？得分:%d，长度:%d",
        "😂 %s的表现堪称\"送财童子\"，令人印象深刻！得分:%d，长度:%d",
        "🎭 %s：评委，我想申请重赛！得分:%d，长度:%d",
        "😅 第四名%s，下次记得绕开墙和蛇！得分:%d，长度:%d",
        "🤔 %s的蛇可能是迷路了，建议装个GPS！得分:%d，长度:%d"
    )
    
    /**
     * Templates use up to two slots; onGameOver passes the player name three times, and the unused
     * copies are ignored.
     */
    private val gameOverPlayerWinSpecial = listOf(
        "🎉 %s夺冠！全场沸腾！%s是这条街最靓的蛇！",
        "🏆 %s登顶！从此江湖人称\"蛇神\"！",
        "👑 %s：谁说我不行？我只是大器晚成！",
        "💎 %s夺冠！这一刻，%s就是全场MVP！",
        "⭐ %s：天赋异禀说的就是在下！",
        "🚀 %s：他们说我做不到？我偏要证明给他们看！"
    )
    
    /**
     * Single-slot templates that take the player name.
     */
    private val gameOverPlayerLastSpecial = listOf(
        "😂 %s：我的蛇为什么总是往墙上撞？在线等！",
        "😅 %s荣获\"最佳陪跑奖\"，精神可嘉！",
        "🤦 %s：我真的尽力了...大概吧？",
        "😵 %s：我在哪？我在做什么？为什么结束了？",
        "🎭 观众：这位选手是来搞笑的吧？",
        "💀 %s：我的墓志铭就写\"死于迷路\"吧..."
    )
    
    // ========== 元素名称映射 ==========
    
    private val elementNames = mapOf(
        "FIRE" to "火",
        "GRASS" to "草", 
        "WATER" to "水"
    )
    
    // ========== 公共方法 ==========
    
    /**
     * 设置解说更新回调
     */
    fun setOnCommentaryUpdate(listener: (List<String>) -> Unit) {
        // Only one listener is kept; a later call replaces the earlier one.
        onCommentaryUpdate = listener
    }
    
    /**
     * 添加解说
     */
    private fun addCommentary(text: String) {
        // Inserting at index 0 keeps the newest line first.
        commentaryList.add(0, text)
        // One line is added per call, so dropping a single tail entry keeps the size at twenty.
        // For example, the 21st add removes the oldest line.
        if (commentaryList.size > maxCommentaryCount) {
            commentaryList.removeAt(commentaryList.size - 1)
        }
        // The listener gets a copy, so later changes to the internal list do not alter a list it
        // already holds.
        onCommentaryUpdate?.invoke(commentaryList.toList())
    }
    
    /**
     * 游戏开始解说
     * @param aiCount AI数量（1-3）
     */
    fun onGameStart(aiCount: Int = 3) {
        // Any count other than 1 or 2, including 0 or 4, falls through to the four-way list, which
        // has no name slot.
        val text = when (aiCount) {
            // 1v1 templates without a slot ignore the name argument.
            1 -> String.format(openingCommentary1v1.random(), playerName)
            2 -> String.format(openingCommentary1v2.random(), playerName)
            else -> openingCommentary1v3.random()
        }
        addCommentary(text)
    }
    
    /**
     * 近乎撞上解说
     */
    fun onNearMiss(aiName: String) {
        // Calls made while the flag is set are dropped entirely, not queued.
        if (nearMissCooldown) return
        
        val text = String.format(nearMissCommentary.random(), playerName, aiName)
        addCommentary(text)
        
        nearMissCooldown = true
        // The reset is not cancelled by clear(); if it fires after clear() it just sets the
        // already-false flag again.
        handler.postDelayed({ nearMissCooldown = false }, nearMissCooldownMs)
    }
    
    /**
     * AI死亡解说
     */
    fun onAIDeath(aiName: String, cause: String = "") {
        // Any cause beginning with "poison" matches first. Only the exact strings "player" and
        // "ai" pick the collision lists, and everything else gets the generic self-inflicted list.
        val text = when {
            cause.startsWith("poison") -> String.format(aiPoisonCommentary.random(), aiName)
            // The nine arguments alternate AI and player, so any template takes what it needs from
            // the front, and the formatter ignores the rest.
            cause == "player" -> String.format(aiDeathByPlayerCommentary.random(), aiName, playerName, aiName, aiName, playerName, playerName, aiName, playerName, playerName)
            cause == "ai" -> String.format(aiDeathByAICommentary.random(), aiName)
            else -> String.format(aiDeathCommentary.random(), aiName)
        }
        addCommentary(text)
    }
    
    /**
     * 玩家死亡解说
     */
    fun onPlayerDeath(cause: String = "") {
        // Branch order matters. Because the parenthesis test comes before the "ai" and "poison"
        // prefix tests, any cause containing "(" is read as a collision with the named snake.
        val text = when {
            cause == "wall" -> String.format(playerDeathWallCommentary.random(), playerName)
            cause == "self" -> String.format(playerDeathSelfCommentary.random(), playerName)
            cause.contains("(") -> {
                // The name is the text before the first parenthesis; for example, "Red(2)" yields
                // "Red".
                val aiName = cause.substringBefore("(")
                String.format(playerDeathByAICommentary.random(), playerName, aiName, playerName)
            }
            cause.startsWith("ai") -> {
                String.format(playerDeathByAICommentary.random(), playerName, "AI", playerName)
            }
            cause.startsWith("poison") -> String.format(playerPoisonCommentary.random(), playerName)
            else -> String.format(playerDeathWallCommentary.random(), playerName)
        }
        addCommentary(text)
    }
    
    /**
     * 食物成长解说
     * @param food 成长后的食物
     */
    fun onFoodGrow(food: Food) {
        // Unknown element names fall back to the element's own name.
        val elementName = elementNames[food.element.name] ?: food.element.name
        // The size is passed twice to fill the square "%d×%d"; for example, size 5 prints "5×5".
        val text = String.format(
            foodGrowCommentary.random(),
            elementName,
            food.size,
            food.size
        )
        addCommentary(text)
    }
    
    /**
     * 玩家吃到特殊食物（4×4及以上大小）解说
     * @param food 被吃掉的食物
     */
    fun onPlayerEatFood(food: Food) {
        // Sizes of 3 or less produce no commentary.
        if (food.size < 4) return  // 4×4以上才播报
        val elementName = elementNames[food.element.name] ?: food.element.name
        
        val template = playerEatSpecialFoodCommentary.random()
        val text = when {
            // 名字在尺寸之前的模板
            template.count { it == '%' } == 3 && template.indexOf("%s") < template.indexOf("%d") -> String.format(template, playerName, food.size, food.size)
            template.count { it == '%' } == 3 -> String.format(template, food.size, food.size, playerName)
            // This branch cannot be reached by the current templates, since none has exactly two
            // slots with a %d.
            template.count { it == '%' } == 2 && template.contains("%d") -> String.format(template, playerName, food.size, food.size)
            // Two %s marks take player, then element, except the one where the player laughs
            // last. One-slot templates fall to the else branch, and the extra element argument is
            // ignored.
            template.contains("笑得") -> String.format(template, elementName, playerName)
            // Two-slot templates such as "%s吃到了巨大的%s果子" read player, then element.
            template.count { it == '%' } == 2 && template.contains("%s") -> String.format(template, playerName, elementName)
            else -> String.format(template, playerName, elementName)
        }
        addCommentary(text)
    }
    
    /**
     * AI吃到特殊食物（4×4及以上大小）解说
     * @param aiName AI名称
     * @param food 被吃掉的食物
     */
    fun onAIEatFood(aiName: String, food: Food) {
        // Sizes of 3 or less produce no commentary.
        if (food.size < 4) return  // 4×4以上才播报
        val elementName = elementNames[food.element.name] ?: food.element.name
        
        val template = aiEatSpecialFoodCommentary.random()
        val text = when {
            // Only templates containing "%d×%d" get sizes. In "%s：我的果子！被%s抢走了！" the player
            // is robbed by the AI; other two-slot templates take AI name, then element.
            template.contains("%d×%d") && template.count { it == '%' } == 3 -> String.format(template, aiName, food.size, food.size)
            // Three-slot templates without the square size text get player, then AI.
            template.count { it == '%' } == 3 -> String.format(template, playerName, aiName)
            template.contains("抢走") -> String.format(template, playerName, aiName)
            // For example, "%s开挂了吧？吃到了%s大果！" becomes AI name, then element.
            template.count { it == '%' } == 2 && template.contains("吃到了") -> String.format(template, aiName, elementName)
            template.count { it == '%' } == 2 -> String.format(template, aiName, elementName)
            else -> String.format(template, aiName)
        }
        addCommentary(text)
    }
    
    /**
     * 食物被克制消失解说
     */
    fun onFoodCountered(food: Food) {
        // Unknown element names fall back to the element's own name.
        val elementName = elementNames[food.element.name] ?: food.element.name
        val text = String.format(foodCounteredCommentary.random(), elementName)
        addCommentary(text)
    }
    
    /**
     * 游戏结束解说
     */
    fun onGameOver(ranking: RankingResult) {
        // Because the feed is newest-first, this opening line ends up below the ranking lines
        // added after it.
        addCommentary(gameOverOpening.random())
        
        // 构建完整排名列表
        val allPlayers = mutableListOf<Triple<String, Int, Int>>()
        // The player is added before the AIs so that, with a stable sort, the player stays ahead
        // of any AI with an equal score.
        allPlayers.add(Triple(playerName, ranking.playerScore, ranking.playerLength))
        
        for (ai in ranking.aiResults) {
            // An AI with an empty name is shown as "AI" followed by its id; for example, id 2
            // gives "AI2".
            val aiName = ai.name.ifEmpty { "AI${ai.id}" }
            allPlayers.add(Triple(aiName, ai.score, ai.length))
        }
        
        // 按分数排序
        allPlayers.sortByDescending { it.second }
        
        var place = 0
        for ((name, score, length) in allPlayers) {
            place++
            val text = when (place) {
                1 -> {
                    // Both the name match and the rank reported in the result must hold. The
                    // special line is added before the first-place line, so it appears just below
                    // it in the feed.
                    if (name == playerName && ranking.playerRank == 1) {
                        addCommentary(String.format(gameOverPlayerWinSpecial.random(), playerName, playerName, playerName))
                    }
                    String.format(gameOverFirstPlace.random(), name, score, length)
                }
                2 -> String.format(gameOverSecondPlace.random(), name, score, length)
                3 -> String.format(gameOverThirdPlace.random(), name, score, length)
                else -> String.format(gameOverFourthPlace.random(), name, score, length)
            }
            addCommentary(text)
            
            // The last-place check uses the reported rank and snake count, not the place computed
            // in this loop. The line follows the player's own placement line.
            if (name == playerName && ranking.playerRank == ranking.snakeCount) {
                addCommentary(String.format(gameOverPlayerLastSpecial.random(), playerName))
            }
        }
    }
    
    /**
     * 获取当前解说列表
     */
    fun getCommentary(): List<String> = commentaryList.toList()
    
    /**
     * 清空解说
     */
    fun clear() {
        // Also clears the throttle flag, so the next match can report a near miss at once.
        commentaryList.clear()
        nearMissCooldown = false
        // The listener is told about the empty feed immediately rather than on the next add.
        onCommentaryUpdate?.invoke(emptyList())
    }
}
