/*
 * Stand-in for the Tauri framework's generated TauriActivity and RustWebView, which a Tauri build
 * writes into the app and which can't be had here: the activity builds a plain web view, shows it
 * and hands it to onWebViewCreate.
 */
package com.elrezo.core.b

import android.content.Context
import android.os.Bundle
import android.webkit.WebView

class RustWebView(context: Context) : WebView(context)

abstract class TauriActivity : androidx.activity.ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = RustWebView(this)
        setContentView(webView)
        onWebViewCreate(webView)
    }

    open fun onWebViewCreate(webView: RustWebView) {}
}
