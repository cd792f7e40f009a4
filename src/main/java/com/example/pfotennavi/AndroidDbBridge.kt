/*
 * Copies a bundled SQLite database of points of interest from the APK assets into the app's
 * database directory and serves read-only queries on it to JavaScript through @JavascriptInterface
 * methods. The constructor queues the copy and open on a single background thread. That thread
 * sets the shared fields db and isReady, which the query methods read from the bridge's calling
 * threads. Until db is set, every query method returns an empty result ("[]", "{}" or 0) instead
 * of waiting, so callers are expected to poll isDbReady first. Each result is built row by row
 * from a cursor into org.json objects and returned as a JSON string.
 */
package com.example.pfotennavi

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import android.webkit.JavascriptInterface
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native Android Bridge zur direkten Verarbeitung und Suche der osm_pois.db SQLite-Datenbank.
 * Kopiert die Datenbank im Hintergrund aus den Android Assets in das App-Verzeichnis
 * und öffnet sie dort schreibgeschützt für SQL-Abfragen.
 */
class AndroidDbBridge(private val context: Context) {

    /**
     * A single worker thread runs initDatabase, and close() queues its deferred close on the same
     * thread, so those two tasks run in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Stays null until initDatabase opens the file, and stays null for good if any step of the
     * copy or open throws.
     */
    private var db: SQLiteDatabase? = null
    /**
     * Volatile so that a flag written on the executor thread is seen by the JavaScript bridge
     * threads that read it in isDbReady.
     */
    @Volatile
    private var isReady = false

    init {
        // Datenbank asynchron im Hintergrund-Thread kopieren und öffnen
        executor.execute {
            // initDatabase catches every exception itself, so a failed copy or open only logs and
            // leaves the bridge answering with empty results.
            initDatabase()
        }
    }

    private fun initDatabase() {
        try {
            // Resolves to a file in the app's private databases directory, whose parent may not
            // exist yet on a fresh install, hence the mkdirs below.
            val dbFile = context.getDatabasePath("osm_pois.db")
            // Sicherstellen, dass das Zielverzeichnis existiert
            dbFile.parentFile?.let { dir ->
                if (!dir.exists()) {
                    dir.mkdirs()
                }
            }

            // Nur kopieren, wenn die DB noch nicht vorhanden ist, fehlerhaft klein ist (< 50MB für interne DB)
            // oder älter als die installierte App-Version
            val appUpdateTime = context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
            // Example: after an app update, lastUpdateTime is later than the old copy's
            // modification time, so the condition fails and the asset is copied again; a freshly
            // copied file carries the copy time, so the next start skips the copy.
            val alreadyExistsAndIsValid = dbFile.exists() && dbFile.length() >= 50000000L &&
                    dbFile.lastModified() >= appUpdateTime
            // Copies when the file is missing, shorter than 50,000,000 bytes or older than the
            // last app update. The copy goes to a temporary file that replaces dbFile only once it
            // is complete, so an interrupted copy never leaves a truncated dbFile behind.
            if (!alreadyExistsAndIsValid) {
                Log.i("PfotenNaviDB", "Initialisiere osm_pois.db aus den APK-Assets...")
                // FileOutputStream truncates an existing file, so a .tmp left by an earlier
                // interrupted run is overwritten rather than appended to.
                val tmpFile = File(dbFile.path + ".tmp")
                context.assets.open("osm_pois.db").use { inputStream ->
                    FileOutputStream(tmpFile).use { outputStream ->
                        val buffer = ByteArray(131072) // 128KB Buffer
                        var read: Int
                        // The assignment inside also stores the byte count; read returns -1 only
                        // at end of stream, and a short read writes just the bytes actually read.
                        while (inputStream.read(buffer).also { read = it } != -1) {
                            outputStream.write(buffer, 0, read)
                        }
                        outputStream.flush()
                    }
                }
                // renameTo reports failure by returning false; check turns that into an
                // IllegalStateException, which the catch below logs, leaving db null.
                check(tmpFile.renameTo(dbFile)) { "osm_pois.db konnte nicht ersetzt werden" }
                Log.i("PfotenNaviDB", "osm_pois.db erfolgreich kopiert: ${dbFile.length()} Bytes")
            }

            // Datenbank-Verbindung schreibgeschützt und ohne lokalisierte Collators öffnen
            db = SQLiteDatabase.openDatabase(
                dbFile.absolutePath,
                null,
                SQLiteDatabase.OPEN_READONLY or
                        SQLiteDatabase.NO_LOCALIZED_COLLATORS
            )
            // Set only after db has been assigned, so a true flag means the query methods will
            // find an open connection.
            isReady = true
            Log.i("PfotenNaviDB", "osm_pois.db erfolgreich geladen und einsatzbereit.")
        } catch (e: Exception) {
            Log.e("PfotenNaviDB", "Fehler beim Bereitstellen von osm_pois.db", e)
        }
    }

    @JavascriptInterface
    fun isDbReady(): Boolean {
        // Lets the JavaScript side poll for readiness instead of receiving empty results while the
        // copy is still running.
        return isReady
    }

    /**
     * Führt eine bbox-basierte Ortsabfrage aus.
     * @param bboxWest Westgrenze
     * @param bboxSouth Südgrenze
     * @param bboxEast Ostgrenze
     * @param bboxNorth Nordgrenze
     * @param query Optionaler Suchfilter (LIKE-Suche)
     * @param limit Maximale Ergebnisanzahl
     * @return JSON-String mit Array von POIs
     */
    @JavascriptInterface
    fun queryLocations(
        bboxWest: Double,
        bboxSouth: Double,
        bboxEast: Double,
        bboxNorth: Double,
        query: String?,
        limit: Int
    ): String {
        val sqliteDb = db ?: return "[]"
        // Values outside 1..2000 fall back to 1000; for example 0 or 5000 becomes 1000, while 2000
        // is kept.
        val safeLimit = if (limit in 1..2000) limit else 1000

        val jsonArray = JSONArray()
        try {
            val sqlBuilder = StringBuilder(
                "SELECT id, osm_id, osm_type, name, category, subcategory, country, city, address, " +
                        "lat, lng, osm_key, osm_value, osm_extra, dog_rules, phone, source, created_at " +
                        "FROM osm_pois WHERE lat BETWEEN ? AND ? AND lng BETWEEN ? AND ?"
            )
            val argsList = ArrayList<String>()
            // The argument order must match the placeholders: latitude lies between south and
            // north, then longitude between west and east. A box with west greater than east
            // matches no rows, because BETWEEN needs the lower bound first.
            argsList.add(bboxSouth.toString())
            argsList.add(bboxNorth.toString())
            argsList.add(bboxWest.toString())
            argsList.add(bboxEast.toString())

            // A null, empty or whitespace-only query adds no text filter, so the result is every
            // POI in the box up to the limit.
            if (!query.isNullOrBlank()) {
                val queryClean = query.trim()
                // Example: " Park " becomes "%Park%", matching the word anywhere in the column; %
                // or _ typed by the user act as LIKE wildcards.
                val likePattern = "%$queryClean%"
                // One pattern copy is bound per LIKE placeholder, so the four adds below must stay
                // in step with the four columns named here.
                sqlBuilder.append(" AND (name LIKE ? OR city LIKE ? OR address LIKE ? OR subcategory LIKE ?)")
                argsList.add(likePattern)
                argsList.add(likePattern)
                argsList.add(likePattern)
                argsList.add(likePattern)
            }

            // safeLimit is an Int already clamped to 1..2000, so it is written into the SQL text
            // instead of being bound.
            sqlBuilder.append(" LIMIT $safeLimit")

            sqliteDb.rawQuery(sqlBuilder.toString(), argsList.toTypedArray()).use { cursor ->
                val colId = cursor.getColumnIndex("id")
                val colOsmId = cursor.getColumnIndex("osm_id")
                val colOsmType = cursor.getColumnIndex("osm_type")
                val colName = cursor.getColumnIndex("name")
                val colCategory = cursor.getColumnIndex("category")
                val colSubcat = cursor.getColumnIndex("subcategory")
                val colCountry = cursor.getColumnIndex("country")
                val colCity = cursor.getColumnIndex("city")
                val colAddress = cursor.getColumnIndex("address")
                val colLat = cursor.getColumnIndex("lat")
                val colLng = cursor.getColumnIndex("lng")
                val colOsmKey = cursor.getColumnIndex("osm_key")
                val colOsmValue = cursor.getColumnIndex("osm_value")
                val colOsmExtra = cursor.getColumnIndex("osm_extra")
                val colDogRules = cursor.getColumnIndex("dog_rules")
                val colPhone = cursor.getColumnIndex("phone")
                val colSource = cursor.getColumnIndex("source")
                val colCreatedAt = cursor.getColumnIndex("created_at")

                while (cursor.moveToNext()) {
                    val poi = JSONObject()
                    // SQL NULL text values come back as null from getString and are emitted as
                    // empty strings, so present keys always hold a string.
                    if (colId >= 0) poi.put("id", cursor.getString(colId) ?: "")
                    if (colOsmId >= 0) poi.put("osm_id", cursor.getString(colOsmId) ?: "")
                    if (colOsmType >= 0) poi.put("osm_type", cursor.getString(colOsmType) ?: "")
                    if (colName >= 0) poi.put("name", cursor.getString(colName) ?: "")
                    if (colCategory >= 0) poi.put("category", cursor.getString(colCategory) ?: "")
                    if (colSubcat >= 0) poi.put("subcategory", cursor.getString(colSubcat) ?: "")
                    if (colCountry >= 0) poi.put("country", cursor.getString(colCountry) ?: "")
                    if (colCity >= 0) poi.put("city", cursor.getString(colCity) ?: "")
                    if (colAddress >= 0) poi.put("address", cursor.getString(colAddress) ?: "")
                    if (colLat >= 0) poi.put("lat", cursor.getDouble(colLat))
                    if (colLng >= 0) poi.put("lng", cursor.getDouble(colLng))
                    if (colOsmKey >= 0) poi.put("osm_key", cursor.getString(colOsmKey) ?: "")
                    if (colOsmValue >= 0) poi.put("osm_value", cursor.getString(colOsmValue) ?: "")
                    if (colOsmExtra >= 0) poi.put("osm_extra", cursor.getString(colOsmExtra) ?: "")
                    if (colDogRules >= 0) poi.put("dog_rules", cursor.getString(colDogRules) ?: "")
                    if (colPhone >= 0) poi.put("phone", cursor.getString(colPhone) ?: "")
                    if (colSource >= 0) poi.put("source", cursor.getString(colSource) ?: "")
                    if (colCreatedAt >= 0) poi.put("created_at", cursor.getString(colCreatedAt) ?: "")

                    // Lokale Daten sind immer verifiziert
                    poi.put("verified", true)
                    // On an exception part-way through, the rows already added stay in jsonArray
                    // and are still returned below.
                    jsonArray.put(poi)
                }
            }
        } catch (e: Exception) {
            Log.e("PfotenNaviDB", "Fehler bei queryLocations", e)
        }

        return jsonArray.toString()
    }

    /**
     * Führt eine globale Text-Suche über die gesamte Datenbank aus.
     * @param query Suchbegriff
     * @param limit Maximale Ergebnisanzahl
     * @return JSON-String mit Array von POIs
     */
    @JavascriptInterface
    fun search(query: String, limit: Int): String {
        val sqliteDb = db ?: return "[]"
        // Limits outside 1..500 become 100, for example 0 or 1000 gives 100.
        val safeLimit = if (limit in 1..500) limit else 100

        val jsonArray = JSONArray()
        try {
            val queryClean = query.trim()
            // This return leaves the function before any SQL runs, so a blank term never scans the
            // table.
            if (queryClean.isBlank()) return "[]"
            val likePattern = "%$queryClean%"

            // Unlike queryLocations there is no bounding box, so the four OR-ed LIKE conditions
            // are evaluated over the whole table.
            val sqlQuery = "SELECT id, osm_id, osm_type, name, category, subcategory, country, city, address, " +
                    "lat, lng, osm_key, osm_value, osm_extra, dog_rules, phone, source, created_at " +
                    "FROM osm_pois WHERE name LIKE ? OR city LIKE ? OR address LIKE ? OR subcategory LIKE ? LIMIT ?"

            // The limit is bound as the fifth argument, in string form, since rawQuery takes only
            // String arguments.
            sqliteDb.rawQuery(
                sqlQuery,
                arrayOf(likePattern, likePattern, likePattern, likePattern, safeLimit.toString())
            ).use { cursor ->
                val colId = cursor.getColumnIndex("id")
                val colOsmId = cursor.getColumnIndex("osm_id")
                val colOsmType = cursor.getColumnIndex("osm_type")
                val colName = cursor.getColumnIndex("name")
                val colCategory = cursor.getColumnIndex("category")
                val colSubcat = cursor.getColumnIndex("subcategory")
                val colCountry = cursor.getColumnIndex("country")
                val colCity = cursor.getColumnIndex("city")
                val colAddress = cursor.getColumnIndex("address")
                val colLat = cursor.getColumnIndex("lat")
                val colLng = cursor.getColumnIndex("lng")
                val colOsmKey = cursor.getColumnIndex("osm_key")
                val colOsmValue = cursor.getColumnIndex("osm_value")
                val colOsmExtra = cursor.getColumnIndex("osm_extra")
                val colDogRules = cursor.getColumnIndex("dog_rules")
                val colPhone = cursor.getColumnIndex("phone")
                val colSource = cursor.getColumnIndex("source")
                val colCreatedAt = cursor.getColumnIndex("created_at")

                while (cursor.moveToNext()) {
                    val poi = JSONObject()
                    if (colId >= 0) poi.put("id", cursor.getString(colId) ?: "")
                    if (colOsmId >= 0) poi.put("osm_id", cursor.getString(colOsmId) ?: "")
                    if (colOsmType >= 0) poi.put("osm_type", cursor.getString(colOsmType) ?: "")
                    if (colName >= 0) poi.put("name", cursor.getString(colName) ?: "")
                    if (colCategory >= 0) poi.put("category", cursor.getString(colCategory) ?: "")
                    if (colSubcat >= 0) poi.put("subcategory", cursor.getString(colSubcat) ?: "")
                    if (colCountry >= 0) poi.put("country", cursor.getString(colCountry) ?: "")
                    if (colCity >= 0) poi.put("city", cursor.getString(colCity) ?: "")
                    if (colAddress >= 0) poi.put("address", cursor.getString(colAddress) ?: "")
                    if (colLat >= 0) poi.put("lat", cursor.getDouble(colLat))
                    if (colLng >= 0) poi.put("lng", cursor.getDouble(colLng))
                    if (colOsmKey >= 0) poi.put("osm_key", cursor.getString(colOsmKey) ?: "")
                    if (colOsmValue >= 0) poi.put("osm_value", cursor.getString(colOsmValue) ?: "")
                    if (colOsmExtra >= 0) poi.put("osm_extra", cursor.getString(colOsmExtra) ?: "")
                    if (colDogRules >= 0) poi.put("dog_rules", cursor.getString(colDogRules) ?: "")
                    if (colPhone >= 0) poi.put("phone", cursor.getString(colPhone) ?: "")
                    if (colSource >= 0) poi.put("source", cursor.getString(colSource) ?: "")
                    if (colCreatedAt >= 0) poi.put("created_at", cursor.getString(colCreatedAt) ?: "")

                    poi.put("verified", true)
                    jsonArray.put(poi)
                }
            }
        } catch (e: Exception) {
            Log.e("PfotenNaviDB", "Fehler bei search", e)
        }

        return jsonArray.toString()
    }

    /**
     * Gibt die Gesamtzahl der Ortseinträge in der Datenbank zurück.
     * @return Anzahl als Int, 0 bei Fehler oder wenn DB nicht bereit ist.
     */
    @JavascriptInterface
    fun getTotalCount(): Int {
        val sqliteDb = db ?: return 0
        return try {
            // count(*) yields exactly one row, so moveToFirst normally succeeds; the else branch
            // only covers an empty cursor.
            sqliteDb.rawQuery("SELECT count(*) FROM osm_pois", null).use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.getInt(0)
                } else {
                    0
                }
            }
        } catch (e: Exception) {
            // Unlike the other methods, a failure here is not logged and is reported as the same 0
            // as an empty or unready database.
            0
        }
    }

    /**
     * Gibt die Anzahl der Ortseinträge pro Land als JSON-Objekt zurück.
     */
    @JavascriptInterface
    fun getCountryStats(): String {
        val sqliteDb = db ?: return "{}"
        val result = JSONObject()
        try {
            // The SQL already drops null and empty countries and sorts by descending count; the
            // result maps each country value to its row count.
            val sql = "SELECT country, count(*) FROM osm_pois WHERE country IS NOT NULL AND country != '' GROUP BY country ORDER BY count(*) DESC"
            sqliteDb.rawQuery(sql, null).use { cursor ->
                while (cursor.moveToNext()) {
                    val country = cursor.getString(0) ?: ""
                    val count = cursor.getInt(1)
                    if (country.isNotEmpty()) {
                        result.put(country, count)
                    }
                }
            }
        } catch (e: Exception) {
            // Countries put before the failure remain in result and are still returned.
            Log.e("PfotenNaviDB", "Fehler bei getCountryStats", e)
        }
        return result.toString()
    }

    /**
     * This method is not exposed to JavaScript. shutdown() lets an already queued task finish and
     * does not interrupt it, so a database that this task opens after close() is closed after it.
     */
    fun close() {
        try {
            val openDb = db
            // The local copy reads db once; when it is still null, the close is queued behind the
            // pending initialisation instead of being skipped.
            if (openDb != null) openDb.close() else executor.execute { db?.close() }
        } catch (e: Exception) {
            // Ignorieren
        }
        // After shutdown the executor rejects new tasks, so a second close() while db is still
        // null throws RejectedExecutionException from execute, which the catch above swallows.
        executor.shutdown()
    }
}
