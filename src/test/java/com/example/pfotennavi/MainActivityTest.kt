/*
 * Robolectric tests that start MainActivity, take the bridge it registered from the shadow
 * WebView, and check each bridge query against the seven places in the bundled database. Before
 * each test, startApp refreshes the controller, webView and bridge fields. Tests that destroy the
 * activity can call startApp again to get a new activity and bridge.
 */
package com.example.pfotennavi

import android.view.ViewGroup
import android.webkit.WebView
import java.io.RandomAccessFile
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Each job of shared/JOBS.md, through the bridge that MainActivity registers on its WebView. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var webView: WebView
    private lateinit var bridge: AndroidDbBridge

    @Before
    fun startApp() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // setContentView(webView) makes the WebView the only child of the content frame.
        webView = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        bridge = shadowOf(webView).getJavascriptInterface("AndroidDbBridge") as AndroidDbBridge
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for at most 10 s, so tests wait for the database to become ready but
        // never hang.
        while (!bridge.isDbReady() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    private fun names(json: String): List<String> {
        val places = JSONArray(json)
        return (0 until places.length()).map { places.getJSONObject(it).getString("name") }
    }

    @Test
    fun startProvidesTheBundledDatabase() {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(bridge.isDbReady())
        assertEquals(7, bridge.getTotalCount())

        // A full-size copy left by an older app version is replaced by the current asset.
        controller.destroy()
        val dbFile = controller.get().getDatabasePath("osm_pois.db")
        // Produces a 50 MB zero-filled file whose timestamp is older than the app's lastUpdateTime
        // of 2000, so the on-disk copy counts as outdated.
        RandomAccessFile(dbFile, "rw").use { it.setLength(0L); it.setLength(50_000_000L) }
        dbFile.setLastModified(1_000L)
        shadowOf(controller.get().packageManager)
            .getInternalMutablePackageInfo(controller.get().packageName).lastUpdateTime = 2_000L
        startApp()
        // A count of 7 after restart shows that the stale file was replaced by the asset.
        assertEquals(7, bridge.getTotalCount())
    }

    @Test
    fun queryLocationsKeepsToTheBox() {
        val inBox = listOf("Café Bello", "Hundezone Prater", "Gasthaus Zum Pfoterl")
        assertEquals(inBox, names(bridge.queryLocations(11.0, 47.0, 17.0, 49.0, null, 100)))
        assertEquals(listOf("Hundezone Prater"), names(bridge.queryLocations(11.0, 47.0, 17.0, 49.0, " Hunde ", 100)))
        // Swapping the second and fourth coordinates inverts the box and yields an empty array.
        assertEquals("[]", bridge.queryLocations(11.0, 49.0, 17.0, 47.0, null, 100))
        assertEquals(1, names(bridge.queryLocations(11.0, 47.0, 17.0, 49.0, "", 1)).size)
        // A limit of 0 returns all matches, and an empty filter behaves like null.
        assertEquals(inBox, names(bridge.queryLocations(11.0, 47.0, 17.0, 49.0, "", 0)))
    }

    @Test
    fun searchMatchesCityAddressOrSubcategory() {
        assertEquals(listOf("Gasthaus Zum Pfoterl"), names(bridge.search("Salzburg", 10)))
        assertEquals(listOf("Tierarztpraxis am Hafen"), names(bridge.search("Hafenstraße", 10)))
        assertEquals(listOf("Hundebad Limmat"), names(bridge.search("dog_beach", 10)))
        assertEquals(2, names(bridge.search("dog_park", 0)).size)
        assertEquals("[]", bridge.search("  ", 10))
        val parking = JSONArray(bridge.search("Wanderparkplatz", 10)).getJSONObject(0)
        // Missing city and address come back as empty strings.
        assertEquals("", parking.getString("city"))
        assertEquals("", parking.getString("address"))
    }

    @Test
    fun countryStatsLargestFirstWithoutEmptyCountry() {
        // The exact string fixes the order by count, largest first, and its 6 places out of 7 show
        // that one place without a country is left out.
        assertEquals("{\"DE\":3,\"AT\":2,\"CH\":1}", bridge.getCountryStats())
    }

    @Test
    fun destroyClosesTheDatabase() {
        controller.destroy()
        // After destroy, queries return empty results instead of throwing.
        assertEquals(0, bridge.getTotalCount())
        assertEquals("[]", bridge.search("Wien", 10))
    }
}
