package com.pelrizo.happlaylet.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * A screen made of one layout ([getLayoutId]) that [init] sets up once it is shown.
 */
abstract class BaseActivity : AppCompatActivity() {
    abstract fun getLayoutId(): Int

    abstract fun init()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is set before init, so init can already look up its views.
        setContentView(getLayoutId())
        init()
    }
}
