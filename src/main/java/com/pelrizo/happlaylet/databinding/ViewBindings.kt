package com.pelrizo.happlaylet.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.widget.NormalRecyclerView
import com.pelrizo.happlaylet.widget.PromNsTaskView
import com.pelrizo.happlaylet.widget.TreasureBoxEntranceIconView

// The view bindings of the app's screens: each holds the root of its layout and the views the code reads.

private fun LayoutInflater.layout(id: Int, parent: ViewGroup?, attach: Boolean): View =
    inflate(id, parent, false).also { if (attach) parent!!.addView(it) }

/**
 * Each view is looked up once, when the binding is made; because the properties are non-null, a
 * layout missing one of these ids fails right there.
 */
class ActivityMainBinding private constructor(val root: View) {
    val treasureBox: TreasureBoxEntranceIconView = root.findViewById(R.id.treasure_box)
    val viewPager: ViewPager2 = root.findViewById(R.id.view_pager)
    val navView: BottomNavigationView = root.findViewById(R.id.nav_view)

    companion object {
        // Inflated with no parent, so the root's XML layout params are not applied until it is
        // added somewhere.
        fun inflate(inflater: LayoutInflater) = ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}

class FragmentMvideoBinding private constructor(val root: View) {
    val topBar: View = root.findViewById(R.id.top_bar)
    val couponsView: TextView = root.findViewById(R.id.coupons_view)
    val withdrawView: View = root.findViewById(R.id.withdraw_view)

    companion object {
        // With attach, the inflated root is added to parent; attach with a null parent throws.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) = FragmentMvideoBinding(inflater.layout(R.layout.fragment_mvideo, parent, attach))
    }
}

class FragmentActBinding private constructor(val root: View) {
    val statusBarView: View = root.findViewById(R.id.status_bar_view)
    val withdrawButton: View = root.findViewById(R.id.withdraw_button)
    val promNsTaskView: PromNsTaskView = root.findViewById(R.id.prom_ns_task_view)
    val taskContainer: LinearLayout = root.findViewById(R.id.task_container)
    val signContainer: View = root.findViewById(R.id.sign_container)
    val signTitleView: TextView = root.findViewById(R.id.sign_title_view)
    val signListContainer: LinearLayout = root.findViewById(R.id.sign_list_container)
    val itemZgorderContainer: View = root.findViewById(R.id.item_zgorder_container)
    val itemZgorderTitle: TextView = root.findViewById(R.id.item_zgorder_title)
    val itemZgorderDesc: TextView = root.findViewById(R.id.item_zgorder_desc)
    val itemZgorderReward: TextView = root.findViewById(R.id.item_zgorder_reward)
    val itemZgorderAwardContainer: View = root.findViewById(R.id.item_zgorder_award_container)
    val itemZgorderDot: View = root.findViewById(R.id.item_zgorder_dot)
    val redCouponsText: TextView = root.findViewById(R.id.red_coupons_text)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) = FragmentActBinding(inflater.layout(R.layout.fragment_act, parent, attach))
    }
}

/**
 * Same pattern: inflated without attaching, then added only when attach is set.
 */
class FragmentChildPlayletBinding private constructor(val root: View) {
    val refreshList: NormalRecyclerView = root.findViewById(R.id.refresh_list)
    val progress: View = root.findViewById(R.id.progress)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) = FragmentChildPlayletBinding(inflater.layout(R.layout.fragment_child_playlet, parent, attach))
    }
}

class FragmentNoTabPlayletBinding private constructor(val root: View) {
    val statusBarView: View = root.findViewById(R.id.status_bar_view)
    val withdrawView: View = root.findViewById(R.id.withdraw_view)
    val tvRedCoupons: TextView = root.findViewById(R.id.tv_red_coupons)
    val playletList: NormalRecyclerView = root.findViewById(R.id.playlet_list)
    val progress: View = root.findViewById(R.id.progress)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) = FragmentNoTabPlayletBinding(inflater.layout(R.layout.fragment_no_tab_playlet, parent, attach))
    }
}

class FragmentMineBinding private constructor(val root: View) {
    val feedbackView: View = root.findViewById(R.id.feedback_view)
    val settingView: View = root.findViewById(R.id.setting_view)
    val inviteView: View = root.findViewById(R.id.invite_view)
    val agreementView: View = root.findViewById(R.id.agreement_view)
    val privacyView: View = root.findViewById(R.id.privacy_view)
    val collectView: View = root.findViewById(R.id.collect_view)
    val historyView: View = root.findViewById(R.id.history_view)
    val nickView: TextView = root.findViewById(R.id.nick_view)
    val couponsView: TextView = root.findViewById(R.id.coupons_view)
    val withdrawView: View = root.findViewById(R.id.withdraw_view)
    val uidView: TextView = root.findViewById(R.id.uid_view)
    val copyUidView: View = root.findViewById(R.id.copy_uid_view)
    val avatarView: SimpleDraweeView = root.findViewById(R.id.avatar_view)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) = FragmentMineBinding(inflater.layout(R.layout.fragment_mine, parent, attach))
    }
}
