/*
 * A banner that starts hidden and shows only after bind is given a host activity. bind checks the
 * remote switch and makes the button open NsPromotionManager's task dialog with a
 * ClaimClickCallback. It then launches a query in the activity's lifecycle scope, and the result
 * sets the view's visibility and the day counts in the label.
 */
package com.pelrizo.happlaylet.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import com.photomohen.shijie.R
import com.pelrizo.happlaylet.settings.RemoteConfig
import com.pelrizo.happlaylet.utils.NsPromotionManager

import kotlinx.coroutines.launch

/**
 * Stays hidden unless the remote switch allows it and NsPromotionManager.queryCcTranAuto returns a model.
 */
class PromNsTaskView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val textView: TextView
    private val buttonView: TextView
    var receiveCallback: (() -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_prom_ns_task_view, this)
        visibility = View.GONE
        textView = findViewById(R.id.tv_text)
        buttonView = findViewById(R.id.tv_button)
    }

    fun bind(activity: FragmentActivity) {
        // When the switch is off, bind returns before wiring the button or querying, so the view
        // stays gone.
        if (!actEnable) {
            visibility = View.GONE
            return
        }
        buttonView.setOnClickListener {
            NsPromotionManager.showTaskNsDialog(
                activity,
                ClaimClickCallback(this, activity)
            )
        }
        // The query is tied to the activity's lifecycle, so it is cancelled if the activity is
        // destroyed before it returns.
        activity.lifecycleScope.launch {
            val model = NsPromotionManager.queryCcTranAuto(1, 0)
            visibility = if (model != null) View.VISIBLE else View.GONE
            // Shows used times over the daily total: userDayTimes 2 and dayTimes 5 give (2/5). A
            // missing model or ccEnable gives 0/0, and in that case the view is hidden.
            textView.text = "惊喜福袋（${model?.ccEnable?.userDayTimes ?: 0}/${model?.ccEnable?.dayTimes ?: 0}）"
        }
    }

    // Enabled unless the remote switch holds a non-blank value other than "1"
    private val actEnable: Boolean
        get() = try {
            val configValue = RemoteConfig.getString("act_prom_ns_task_enable")
            if (configValue.isNullOrBlank()) {
                true
            } else {
                configValue == "1"
            }
        } catch (e: Throwable) {
            true
        }

}
