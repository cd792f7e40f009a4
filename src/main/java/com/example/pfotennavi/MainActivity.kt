/*
 * Shows one JavaScript-enabled WebView with the bundled index.html and hands the page an
 * AndroidDbBridge, which is closed again in onDestroy.
 */
package com.example.pfotennavi

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/**
 * Startet die App: eine WebView mit der gebündelten Seite, die über [AndroidDbBridge]
 * auf osm_pois.db zugreift.
 */
class MainActivity : Activity() {

    private lateinit var dbBridge: AndroidDbBridge

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        dbBridge = AndroidDbBridge(this)
        // Registered before loadUrl, because an interface only becomes visible to pages loaded
        // after this call.
        webView.addJavascriptInterface(dbBridge, "AndroidDbBridge")
        setContentView(webView)
        webView.loadUrl("file:///android_asset/index.html")
    }

    override fun onDestroy() {
        dbBridge.close()
        super.onDestroy()
    }
}
