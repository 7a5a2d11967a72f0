/*
 * Shows the user's invited friends in a list, with a line below it that explains which friends
 * count as qualified. init looks up the views, sets up the toolbar and list, and then starts one
 * coroutine load. The reward API response supplies both the list rows and a validFriend map, and
 * that map's two counts fill the bottom description. The views are lateinit, so init must run
 * before loadFriendList or onResume touch them.
 */
package com.pelrizo.happlaylet.ui.invite

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.activity.BaseActivity
import com.pelrizo.happlaylet.drama.ApiReward
import com.pelrizo.happlaylet.model.FriendItem
import com.pelrizo.happlaylet.ui.invite.delegate.InviteFriendListItemDelegate
import com.pelrizo.happlaylet.utils.ToastUtils
import com.pelrizo.happlaylet.utils.FeedbackHelper
import com.pelrizo.happlaylet.widget.NormalRecyclerView
import com.pelrizo.support.data.ServiceFactory
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

class InviteFriendListActivity : BaseActivity() {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, InviteFriendListActivity::class.java))
        }
    }

    private lateinit var navigationBar: Toolbar
    private lateinit var listView: NormalRecyclerView
    private lateinit var desc: TextView

    /**
     * The lateinit views are assigned before anything else here, because initListView loads data
     * that later writes desc.
     */
    override fun init() {
        navigationBar = findViewById(R.id.navigationBar)
        listView = findViewById(R.id.list_view)
        desc = findViewById(R.id.bottom_desc)

        navigationBar.title = ""
        FeedbackHelper.initToolbar(this, navigationBar)
        initListView()
    }

    private fun initListView() {
        listView.disableRefresh()
        // The FriendItem delegate is registered before loading starts, so rows have a renderer
        // when setData delivers them.
        listView.adapter.register(FriendItem::class.java, InviteFriendListItemDelegate())
        loadFriendList()
    }

    @SuppressLint("")
    private fun loadFriendList() {
        // The handler catches any failure in the block, such as a network error or a
        // ClassCastException from a non-String validFriend value, and shows a toast instead of
        // crashing. The job is cancelled with the activity's lifecycle.
        lifecycleScope.launch(CoroutineExceptionHandler { _, _ ->
            ToastUtils.showToast(this@InviteFriendListActivity, "")
        }) {
            val response =
                ServiceFactory.create(ApiReward::class.java).getFriendList("")
            val result = response.data
            if (result.list.isNullOrEmpty()) {
                ToastUtils.showToast(this@InviteFriendListActivity, "")
            } else {
                // A missing key, a null value or a non-numeric string such as "abc" gives 0, while
                // "3" gives 3.
                val watch_video_times =
                    (result.validFriend["watch_video_times"] as String?)?.toIntOrNull() ?: 0
                val withdraw_times =
                    (result.validFriend["withdraw_times"] as String?)?.toIntOrNull() ?: 0
                // For example, withdraw 1 and watch 0 still builds the text, but if both counts
                // are 0 the description is cleared.
                if (watch_video_times > 0 || withdraw_times > 0) {
                    // A state on the first item switches to the description with the green marker
                    val state = if (!result.list.isNullOrEmpty()) result.list?.get(0)?.state else null
                    // Both text variants place withdraw_times before watch_video_times and differ
                    // only in their fixed wording.
                    if (state != null) {
                        desc.text = "\u7eff\u8272\u6807\u8bb0\u8fbe\u6807\u597d\u53cb,\u6307\u6210\u529f\u63d0\u73b0" +
                                withdraw_times + "\u6b21\u5e76\u4e14\u770b\u89c6\u9891\u6b21\u6570\u8d85\u8fc7" +
                                watch_video_times + ""
                    } else {
                        desc.text = "\u8fbe\u6807\u597d\u53cb\u662f\u6307\u6210\u529f\u63d0\u73b0" + withdraw_times +
                                "\u6b21\u5e76\u4e14\u770b\u89c6\u9891\u6b21\u6570\u8d85\u8fc7" + watch_video_times +
                                ""
                    }
                } else {
                    desc.text = ""
                }
                result.list?.forEach { _ ->
                    listView.setData(result.list ?: ArrayList(), true)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The listener is set again on each resume, and tapping the navigation icon closes this
        // screen.
        navigationBar.setNavigationOnClickListener {
            finish()
        }
    }

    /**
     * This layout must contain the navigationBar, list_view and bottom_desc ids that init looks
     * up.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_invite_friend_list
    }
}
