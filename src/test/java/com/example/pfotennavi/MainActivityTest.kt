package com.example.pfotennavi

import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startProvidesTheBundledDatabase() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidDbBridge") as AndroidDbBridge
        val deadline = System.currentTimeMillis() + 10_000
        while (!bridge.isDbReady() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(bridge.isDbReady())
        assertEquals(7, bridge.getTotalCount())
    }
}
