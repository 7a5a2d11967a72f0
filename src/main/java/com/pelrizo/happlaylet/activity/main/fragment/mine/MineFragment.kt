/*
 * Shows the user's profile page: it fills the avatar, nickname, UID and coupon amount from a
 * UserInfo, and turns each row into a shortcut that starts another screen. The views change only
 * when the UpdateListener registered in onCreateView is called. The fetch's own callback does
 * nothing. The listener and the binding share one lifetime: both are set in onCreateView and
 * dropped in onDestroyView. observeUserInfo runs at creation and again on every onResume, so each
 * return to the page asks for fresh data.
 */
package com.pelrizo.happlaylet.activity.main.fragment.mine

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.pelrizo.happlaylet.UrlProvider
import com.pelrizo.happlaylet.config.GameConfig
import com.pelrizo.happlaylet.databinding.FragmentMineBinding
import com.pelrizo.happlaylet.model.UserInfo
import com.pelrizo.happlaylet.ui.feedback.FeedbackActivity
import com.pelrizo.happlaylet.ui.invite.InviteActivity
import com.pelrizo.happlaylet.ui.playletcollect.PlayletCollectActivity
import com.pelrizo.happlaylet.ui.playlethis.PlayletHisActivity
import com.pelrizo.happlaylet.ui.setting.SettingActivity
import com.pelrizo.happlaylet.ui.withdraw.WithdrawActivity
import com.pelrizo.happlaylet.utils.UpdateListener
import com.pelrizo.happlaylet.utils.UserInfoHelper
import com.pelrizo.happlaylet.utils.Utils
import com.pelrizo.happlaylet.web.BrowseActivity
import com.pelrizo.support.utils.utils.ActivityUtils

class MineFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; reading binding outside that window
     * throws.
     */
    private var _binding: FragmentMineBinding? = null
    private val binding get() = _binding!!
    /**
     * Kept so onDestroyView can unregister the exact listener instance that onCreateView
     * registered.
     */
    private var userUpdate: UpdateListener? = null

    /**
     * Each field is applied only when non-null, so a partial UserInfo leaves the earlier image or
     * text in place. Coupons show the raw amount, then "≈", then Utils.formatMoney of that same
     * amount.
     */
    private fun bindUserInfo(v: UserInfo) {
        v.avatar?.let { binding.avatarView.setImageURI(it) }
        v.nickName?.let { binding.nickView.text = it }
        v.euid?.let { binding.uidView.text = "UID：$it" }
        v.redCoupons?.let { amount ->
            binding.couponsView.text = "${amount} ≈ ${Utils.formatMoney(amount)}"
        }
    }


    /**
     * Takes the binding as a parameter; onCreateView calls it only after _binding is assigned.
     */
    private fun setupClickListeners(binding: FragmentMineBinding) {
        // 历史
        binding.historyView.setOnClickListener { onHistoryClick(it) }

        // 收藏
        binding.collectView.setOnClickListener { onCollectClick(it) }

        // 邀请
        val isEnable = GameConfig.getIntConfig("yqs2",0)>0
        // The invite row appears only when config "yqs2" is above 0; a missing value defaults to
        // 0. For example, 0 gives GONE and 1 gives VISIBLE. A hidden row never gets a click
        // listener.
        if (isEnable){
            binding.inviteView.visibility = View.VISIBLE
            binding.inviteView.setOnClickListener { onInviteClick(it) }
        } else {
            binding.inviteView.visibility = View.GONE
        }

        binding.agreementView.setOnClickListener { onAgreementClick(it) }

        binding.privacyView.setOnClickListener { onPrivacyClick(it) }

        // 意见反馈
        binding.feedbackView.setOnClickListener { onFeedbackClick(it) }

        // 设置
        binding.settingView.setOnClickListener { onSettingClick(it) }

        // 提现
        binding.withdrawView.setOnClickListener { onWithdrawClick(it) }
    }

    private fun onHistoryClick(view: View) {
        PlayletHisActivity.start(view.context)
    }

    private fun onCollectClick(view: View) {
        PlayletCollectActivity.start(view.context)
    }

    private fun onInviteClick(view: View) {
        InviteActivity.start(view.context)
    }

    private fun onAgreementClick(view: View) {
        // The agreement and privacy rows differ only in which UrlProvider builder supplies the
        // page for BrowseActivity.
        BrowseActivity.start(view.context, UrlProvider.buildUrlTypeOneWithChannel())
    }

    private fun onPrivacyClick(view: View) {
        BrowseActivity.start(view.context, UrlProvider.buildUrlTypeTwoWithChannel())
    }

    private fun onFeedbackClick(view: View) {
        FeedbackActivity.FeedbackLauncher.start(view.context)
    }

    private fun onSettingClick(view: View) {
        SettingActivity.SettingLauncher.start(view.context)
    }

    private fun onWithdrawClick(view: View) {
        WithdrawActivity.WithdrawLauncher.start(view.context)
    }

    /**
     * Runs from onCreateView and every onResume; each run starts a new fetch and replaces the
     * copy-UID click listener with an equivalent one.
     */
    private fun observeUserInfo() {
        // 刷新用户信息
        UserInfoHelper.fetchUserInfo { }
        binding.copyUidView.setOnClickListener {
            copyUid(it)
        }
    }

    private fun copyUid(view: View){
        // 复制 UID
        val euid = UserInfoHelper.getCachedUserInfo().euid?:""
        val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(null, euid))
        Toast.makeText(view.context, "已复制", Toast.LENGTH_SHORT).show()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Must come first, because setupClickListeners and observeUserInfo both read binding.
        _binding = FragmentMineBinding.inflate(inflater, container, false)

        setupClickListeners(binding)
        observeUserInfo()
        // The guard skips pushes once the hosting activity is destroyed or the view is gone.
        UserInfoHelper.addUpdateListener(object :UpdateListener{
            override fun update(userInfo: UserInfo) {
                if (ActivityUtils.isActivityDestroyed(activity) || _binding == null) return
                bindUserInfo(userInfo)
            }
        }.also { userUpdate = it })
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering before the binding is cleared stops later pushes from reaching this
        // destroyed view.
        userUpdate?.let { UserInfoHelper.removeUpdateListener(it) }
        _binding = null
    }

    override fun onPause() {
        super.onPause()

    }

    /**
     * Brings the profile up to date whenever the page becomes visible again.
     */
    override fun onResume() {
        super.onResume()
        observeUserInfo()
    }

}
