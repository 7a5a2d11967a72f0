/*
 * An entry icon whose box image pulses without end and whose tap opens TreasureBoxDialog, unless
 * the countdown shared through CountDownTimerUtils is running. reset and startCountDown tie the
 * label to that countdown, so it shows either the time left or the prompt text. The companion lets
 * other code read the private label and the stored data-update listener.
 */
package com.pelrizo.happlaylet.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.TextView

import com.photomohen.shijie.R
import com.pelrizo.happlaylet.utils.CountDownTimerUtils
import com.pelrizo.happlaylet.widget.dialog.TreasureBoxDialog

class TreasureBoxEntranceIconView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val textView:TextView
    private val boxImage:View
    private var dataUpdateListener: (() -> Unit)? = null
    init {
        val view = LayoutInflater.from(context).inflate(R.layout.widget_treasure_box_entrance_icon_view, this)
        textView = view.findViewById(R.id.tv)
        boxImage = view.findViewById(R.id.box_img)

        // Scales from full size to 0.9 around the centre. With reverse mode and infinite repeat,
        // each pulse shrinks for 400 ms and then grows for 400 ms.
        val anim = ScaleAnimation(
            1f,
            1 - .1f,
            1f,
            1 - .1f,
            Animation.RELATIVE_TO_SELF,
            .5f,
            Animation.RELATIVE_TO_SELF,
            .5f
        )
        anim.duration = 400L
        anim.repeatCount = Animation.INFINITE
        anim.repeatMode = Animation.REVERSE
        boxImage.startAnimation(anim)
        // Inflating with this as the root returns this, so a tap anywhere on the icon counts.
        view.setOnClickListener {
            // Taps do nothing while the countdown runs, so the dialog cannot be reopened early.
            if(CountDownTimerUtils.isCounting()) return@setOnClickListener
            TreasureBoxDialog.show(context,TreasureBoxClickAction(this))
        }
    }
    /**
     * Shows the box's current label: the time left while the shared countdown runs, else its prompt.
     */
    fun reset() {
        textView.text = if (CountDownTimerUtils.isCounting()) CountDownTimerUtils.formatRemaining() else "开宝箱得金币"
        startCountDown()
    }

    fun startCountDown(){
        CountDownTimerUtils.bindFinishText(textView, "开宝箱得金币")
    }
    /**
     * The listener is only stored here and is read back through getDataUpdateListenerOf.
     */
    fun setOnDataUpdateListener(listener:()->Unit){
        this.dataUpdateListener = listener
    }
    companion object{
        fun getTextViewOf(view: TreasureBoxEntranceIconView): TextView {
            return view.textView
        }

        fun getDataUpdateListenerOf(view: TreasureBoxEntranceIconView): (() -> Unit)? {
            return view.dataUpdateListener
        }

    }

}
