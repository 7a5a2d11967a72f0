/*
 * Hosts an ad view in an inflated frame and scales the background view down so the ad fits the
 * space left on screen. showAd estimates that space with computeOffset(null, null), which uses
 * screen height minus screen width. It then measures the ad at its natural size with measureView,
 * clamps the width to the screen and picks a scale factor. The factor is stored in adScal and kept
 * between calls. The background is transformed only when that factor is below 1, and the ad view
 * is then added to the inner frame.
 */
package com.pelrizo.happlaylet.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.photomohen.shijie.R
import com.pelrizo.support.utils.utils.DeviceUtils
import com.pelrizo.support.utils.utils.DisplayUtils

class AdContainerView(context: Context) : FrameLayout(context) {
    private val adBackground by lazy { findViewById<View>(R.id.ad_bg) }
    private val adContainer by lazy { findViewById<FrameLayout>(R.id.ad_contain) }
    private var topOffset = 0f
    /**
     * Scale factor from the most recent showAd; it starts at 1 and keeps its previous value
     * whenever the ratio checks in showAd fail.
     */
    var adScal = 1f

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_adcontain_ad, this)
    }

    /**
     * Screen height minus topOffset minus the pixel value of 140dp; for example, a 2400 px screen
     * with a 420 px dp value gives 1980.
     */
    val adHeight: Float
        get() = DeviceUtils.getScreenHeight(context) - topOffset - DisplayUtils.dpToPx(context, 140)

    /**
     * 计算广告可用的垂直高度
     *
     * @param occupiedHeight 已占用的高度，为空时按屏幕宽度估算
     * @param screenHeightPx 未使用
     * @return 可用的垂直高度
     */
    private fun computeOffset(occupiedHeight: Float?, screenHeightPx: Float?): Float {
        if (occupiedHeight == null) {
            // Estimates from the screen's aspect: with height 2400, width 1080 and 450 px for
            // 150dp, (1320 × 1.1) − 450 = 1002.
            return ((DeviceUtils.getScreenHeight(context) - context.resources.displayMetrics.widthPixels) * 1.1 - DisplayUtils.dpToPx(context, 150)).toFloat()
        }
        return DeviceUtils.getScreenHeight(context) - occupiedHeight - DisplayUtils.dpToPx(context, 100)
    }

    /**
     * 测量View的宽高
     *
     * @param view 要测量的View对象
     * @return 包含宽度和高度的元组
     */
    private fun measureView(view: View): Pair<Int, Int> {
        // UNSPECIFIED with size 0 lets the view report its natural size with no parent constraint.
        val uncheckedSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        view.measure(uncheckedSpec, uncheckedSpec)
        return Pair(view.measuredWidth, view.measuredHeight)
    }

    /**
     * 显示广告View
     *
     * @param view 要显示的广告View
     * @param height 参与缩放比例计算的尺寸
     */
    fun showAd(view: View?, height: Float) {
        if (view == null) return
        // Any failure while measuring or scaling is swallowed, so the view is still added below,
        // unscaled or with the old adScal.
        runCatching {
            val screenWidth = context.resources.displayMetrics.widthPixels
            val availableHeight = computeOffset(null, null)
            val (measuredWidth, measuredHeight) = measureView(view)
            var finalWidth = measuredWidth.toFloat()
            var calculatedHeight = measuredHeight.toFloat()

            // 如果宽度超过屏幕宽度，进行缩放
            if (finalWidth > screenWidth) {
                // Keeps the aspect ratio: a 1440×360 ad on a 1080 px screen becomes 1080×270.
                calculatedHeight = screenWidth * calculatedHeight / finalWidth
                finalWidth = screenWidth.toFloat()
            }

            // 计算缩放比例
            if (finalWidth > 0 && calculatedHeight > 0 && height > 0 && availableHeight > 0) {
                // Example: width 1080, height 1000, height argument 800, available 1000 gives
                // heightRatio 0.8 and widthRatio 1.08, so the first branch yields 800/1080 ≈ 0.74.
                val heightRatio = height / availableHeight
                val widthRatio = finalWidth / calculatedHeight
                adScal = if (widthRatio > heightRatio) {
                    height / finalWidth
                } else {
                    availableHeight / calculatedHeight
                }
            }

            // 应用缩放变换
            if (adScal < 1) {
                // Pivot at the top centre keeps the top edge fixed and the content horizontally
                // centred while shrinking.
                adBackground.pivotY = 0f
                adBackground.pivotX = finalWidth / 2
                adBackground.scaleX = adScal
                adBackground.scaleY = adScal
            }
        }
        adContainer.addView(view)
    }


}
