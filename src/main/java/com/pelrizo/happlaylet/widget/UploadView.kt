/*
 * An image slot that shows a prompt text until setBitmap switches it to show the chosen image.
 * Tapping the prompt runs addClick.
 */
package com.pelrizo.happlaylet.widget

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.photomohen.shijie.R

class UploadView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val imageView: ImageView

    private val textView: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_upload_view, this)
        imageView = findViewById(R.id.img)
        textView = findViewById(R.id.tv)
        // addClick is read at tap time, so it can be set after construction. While it is null, a
        // tap does nothing.
        textView.setOnClickListener { _ -> addClick?.invoke() }
    }

    var uri: Uri? = null

    /**
     * This class only stores the value and never sets it itself.
     */
    var uploadedUrl: String? = null

    var addClick: (() -> Unit)? = null

    /**
     * Keeps uri in step with the image shown. Nothing here switches the view back to the prompt.
     */
    fun setBitmap(uri: Uri) {
        imageView.visibility = VISIBLE
        textView.visibility = GONE
        this.uri = uri
        imageView.setImageURI(uri)
    }
}
