/*
 * Hosts a drama feed from DJXSdk as a child fragment in content_view, under a top bar that shows
 * coupons and a withdraw button. createDrawWidget builds the detail and draw configuration, and it
 * routes feed taps to openDramaDetail, which starts PlayletDetailActivity at the tapped episode.
 * The coupon text follows user updates through a listener registered in onCreateView and removed
 * in onDestroyView. onResume asks for fresh user info.
 */
package com.pelrizo.happlaylet.activity.main.fragment.mvideo

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXWidget
import com.bytedance.sdk.djx.interfaces.listener.IDJXAdListener
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener
import com.bytedance.sdk.djx.interfaces.listener.IDJXDrawListener
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig
import com.bytedance.sdk.djx.model.DJXDramaUnlockAdMode
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams
import com.bytedance.sdk.djx.params.DJXWidgetDrawParams
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.databinding.FragmentMvideoBinding
import com.pelrizo.happlaylet.model.UserInfo
import com.pelrizo.happlaylet.ui.playletdetail.PlayletDetailActivity
import com.pelrizo.happlaylet.ui.withdraw.WithdrawActivity
import com.pelrizo.happlaylet.utils.UpdateListener
import com.pelrizo.happlaylet.utils.UserInfoHelper
import com.pelrizo.support.utils.utils.ActivityUtils
import com.pelrizo.support.utils.utils.StatusBarUtil

class MVideoFragment : androidx.fragment.app.Fragment() {
    private var _binding: FragmentMvideoBinding? = null
    /**
     * Throws unless it is read between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!
    private var userUpdate: UpdateListener? = null
    /**
     * Puts redCoupons into the view as-is, without the money formatting that the profile page
     * adds.
     */
    private fun showRedCoupons(v : UserInfo){
        // An answer that arrives after onDestroyView finds no views and changes nothing.
        v.redCoupons?.let { _binding?.couponsView?.text = it }
    }

    /**
     * The three listeners may be null; they are passed through proxy classes. The detail config
     * also gets adListener unwrapped. Returns null when the factory is null or any Throwable
     * escapes building the widget.
     */
    fun createDrawWidget(
        dramaListener: IDJXDramaListener?,
        drawListener: IDJXDrawListener?,
        adListener: IDJXAdListener?
    ): IDJXWidget? {
        var widget: IDJXWidget? = null
        try {
            // 剧集详情配置
            val detail = DJXDramaDetailConfig.obtain(
                DJXDramaUnlockAdMode.MODE_SPECIFIC, 2, DramaUnlockListener()
            )
                .hideRewardDialog(true)
                .listener(DramaListenerProxy(dramaListener))
                .adListener(adListener)

            // If factory() returns null, the safe call leaves widget null without throwing.
            widget = DJXSdk.factory()?.createDraw(
                DJXWidgetDrawParams.obtain()
                    .adOffset(0)
                    .drawContentType(1)
                    .drawChannelType(1)
                    .hideClose(true,null)
                    .hideChannelName(true)
                    .detailConfig(detail)
                    .listener(DrawListenerProxy(drawListener))
                    .adListener(AdListenerProxy(adListener))
                    // 点击进入剧集详情
                    .setEnterDelegate { ctx, enter, index ->
                        openDramaDetail(ctx, enter, index)
                    }
            )
        } catch (e: Throwable) {
            // 创建失败时返回 null
        }
        return widget
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMvideoBinding.inflate(inflater, container, false)
        // 把组件的 Fragment 放入 content_view
        val  widget = createDrawWidget(null, null, null)
        val frag = widget?.fragment
        // With no widget or no fragment, content_view stays empty, but the top bar and listener
        // are still set up.
        if (frag != null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.content_view, frag)
                .commitAllowingStateLoss()
        }
        StatusBarUtil.applyTopPadding(requireActivity(),binding.topBar)
        binding.withdrawView.setOnClickListener { onWithdrawClick(it) }

        UserInfoHelper.addUpdateListener(object : UpdateListener {
            override fun update(userInfo: UserInfo) {
                // Only the activity is checked here, because showRedCoupons itself skips the work
                // once the views are gone.
                if (ActivityUtils.isActivityDestroyed(activity)) return
                showRedCoupons(userInfo)
            }
        }.also { userUpdate = it })
        return binding.root
    }


    /** 打开剧集详情页 */
    private fun openDramaDetail(
        ctx: Context,
        drama: DJXDrama,
        index: Int
    ) {
        // 跳转到自己的详情页，从所看的一集开始
        drama.index = index
        // Starts from the hosting activity rather than the SDK-supplied ctx, with SKIT_MIXED as
        // the entry source; drama.index was set just above so playback begins there.
        PlayletDetailActivity.start(
            requireActivity(),
            drama,
            DJXWidgetDramaDetailParams.DJXDramaEnterFrom.SKIT_MIXED
        )
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // Mirrors the registration in onCreateView so no update reaches this fragment after its
        // views are released.
        userUpdate?.let { UserInfoHelper.removeUpdateListener(it) }
        _binding = null
    }
    private fun onWithdrawClick(view: View) {
        WithdrawActivity.WithdrawLauncher.start(view.context)
    }


    /**
     * Every resume starts a fetch; coupons change only if the registered listener is called.
     */
    override fun onResume() {
        super.onResume()
        // 刷新用户信息
        UserInfoHelper.fetchUserInfo { }
    }

}
