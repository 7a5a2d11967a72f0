// Part of the drama SDK stand-in (see DJXSdk): its two widgets as plain views. The player shows the drama and
// episode, "plays" each episode for EPISODE_MS and tells the app's drama listener of page changes, play, pause,
// continue and completion; an episode past the free ones that is not unlocked yet goes through the app's unlock
// listener (unlockFlowStart, then showCustomAd once the user chose to unlock, then unlockFlowEnd). The feed shows one
// drama at a time, most followed first (none before the SDK was started), and hands the drama to the app's enter
// delegate.
package com.bytedance.sdk.djx

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig
import com.bytedance.sdk.djx.params.DJXWidgetDrawParams

/**
 * A screen of the stand-in: a title line, a state line and a row of buttons, white on black.
 */
open class StandInFragment : Fragment() {
    internal var render: (() -> Unit)? = null
    internal var resumed: (() -> Unit)? = null
    internal var paused: (() -> Unit)? = null
    internal var buttons: List<Pair<String, () -> Unit>> = emptyList()
    internal lateinit var titleView: TextView
    internal lateinit var stateView: TextView
    internal val buttonViews = HashMap<String, Button>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.BLACK)
            titleView = TextView(context).apply { setTextColor(Color.WHITE); textSize = 20f; tag = "djx_title" }
            stateView = TextView(context).apply { setTextColor(Color.LTGRAY); tag = "djx_state" }
            addView(titleView)
            addView(stateView)
            addView(LinearLayout(context).apply {
                for ((tag, action) in buttons) {
                    addView(Button(context).apply { this.tag = tag; setOnClickListener { action() } }
                        .also { buttonViews[tag] = it })
                }
            })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        render?.invoke()
    }

    override fun onResume() {
        super.onResume()
        resumed?.invoke()
    }

    override fun onPause() {
        super.onPause()
        paused?.invoke()
    }

    internal fun label(tag: String, text: String) {
        buttonViews[tag]?.text = text
    }
}

internal class PlayerWidget(private val drama: DJXDrama, private val config: DJXDramaDetailConfig) : IDJXWidget {
    private val handler = Handler(Looper.getMainLooper())
    private var current = 0
    private var playing = false
    private var started = false
    private val unlock: IDJXDramaUnlockListener = config.unlockListener

    override val fragment = StandInFragment().apply {
        resumed = { if (current == 0) show(drama.index.coerceIn(1, drama.total), false) else play() }
        paused = { pause() }
        buttons = listOf(
            "djx_prev" to { setCurrentDramaIndex(current - 1) },
            "djx_play" to { if (playing) pause() else play() },
            "djx_next" to { setCurrentDramaIndex(current + 1) },
            "djx_favor" to { DJXSdk.setFavor(drama, !DJXSdk.isFavor(drama)); render() },
        )
        render = { render() }
    }

    private fun params(): Map<String?, Any?> = mapOf("drama_id" to drama.id, "unlock_index" to current)

    private fun locked(episode: Int) = episode > config.freeSet && !DJXSdk.isUnlocked(drama, episode)

    override fun setCurrentDramaIndex(index: Int) = show(index, true)

    private fun show(episode: Int, pageChange: Boolean) {
        if (episode < 1 || episode > drama.total) return
        pause()
        current = episode
        started = false
        if (locked(episode)) {
            render()
            startUnlock(episode)
            return
        }
        DJXSdk.watched(drama, episode)
        if (pageChange) config.dramaListener?.onDJXPageChange(episode - 1, params())
        play()
    }

    private fun startUnlock(episode: Int) {
        unlock.unlockFlowStart(drama, object : IDJXDramaUnlockListener.UnlockCallback {
            override fun onStartUnlock() = unlock.showCustomAd(drama, object : IDJXDramaUnlockListener.CustomAdCallback {
                override fun onShow(cpm: String) {}

                override fun onRewardVerify(result: DJXRewardAdResult) {
                    if (!result.isVerify) return
                    DJXSdk.unlock(drama, episode)
                    unlock.unlockFlowEnd(drama, null, null)
                    if (current == episode) show(episode, true)
                }

                override fun onError() {}
            })

            override fun onCancel() = unlock.unlockFlowEnd(drama, IDJXDramaUnlockListener.UnlockErrorStatus.USER_CANCEL, null)
        }, params())
    }

    private fun play() {
        if (playing || locked(current) || !fragment.isResumed) return
        playing = true
        if (started) config.dramaListener?.onDJXVideoContinue(params()) else config.dramaListener?.onDJXVideoPlay(params())
        started = true
        handler.postDelayed({ complete() }, EPISODE_MS)
        render()
    }

    private fun pause() {
        if (!playing) return
        playing = false
        handler.removeCallbacksAndMessages(null)
        config.dramaListener?.onDJXVideoPause(params())
        render()
    }

    private fun complete() {
        playing = false
        config.dramaListener?.onDJXVideoCompletion(params())
        if (current < drama.total) show(current + 1, true) else render()
    }

    private fun render() {
        val screen = fragment as StandInFragment
        if (screen.view == null) return
        screen.titleView.text = "${drama.title} 第${current}集/共${drama.total}集"
        screen.stateView.text = if (locked(current)) "未解锁" else if (playing) "播放中" else "已暂停"
        screen.label("djx_prev", "上一集")
        screen.label("djx_play", if (playing) "暂停" else "播放")
        screen.label("djx_next", "下一集")
        screen.label("djx_favor", if (DJXSdk.isFavor(drama)) "已追" else "追剧")
    }

    companion object {
        /**
         * Every episode lasts this fixed 60 s here, whatever its length; the SDK plays the actual
         * video.
         */
        const val EPISODE_MS = 60_000L
    }
}

internal class DrawWidget(private val params: DJXWidgetDrawParams) : IDJXWidget {
    private val feed = DJXSdk.catalogue.sortedByDescending { it.favoriteCount }
    private var position = 0

    override val fragment: Fragment = StandInFragment().apply {
        buttons = listOf(
            "djx_next" to { if (feed.isNotEmpty()) position = (position + 1) % feed.size; render() },
            "djx_enter" to { feed.getOrNull(position)?.let { params.enterDelegate?.invoke(requireContext(), it, 1) } },
        )
        render = { render() }
    }

    override fun setCurrentDramaIndex(index: Int) {}

    private fun render() {
        val screen = fragment as StandInFragment
        if (screen.view == null) return
        val drama = feed.getOrNull(position)
        screen.titleView.text = drama?.let { "${it.title} 第1集" } ?: "暂无内容"
        screen.stateView.text = drama?.type
        screen.label("djx_next", "下一部")
        screen.label("djx_enter", "看全集")
    }
}
