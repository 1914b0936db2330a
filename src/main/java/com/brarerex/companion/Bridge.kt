/*
 * Reads the last seven days of health records from Health Connect and sends them to a paired
 * server as one JSON snapshot. sync checks the granted permissions, reads each granted record type
 * page by page through read, and flattens every record into one common shape through add. It then
 * posts the array with post, using the base and token from Store; post validates the base again
 * before each request. Both the page reader and the snapshot builder throw past 15,000 entries, so
 * a partial import is never posted.
 */
package com.brarerex.companion

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.net.URI
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object Bridge {
    /**
     * Read permission strings for the five record types; sync needs at least one of them and reads
     * only the types whose permission appears in the granted set.
     */
    val readPermissions = setOf(
        StepsRecord::class,
        HeartRateRecord::class,
        SleepSessionRecord::class,
        WeightRecord::class,
        OxygenSaturationRecord::class
    ).map { HealthPermission.getReadPermission(it) }.toSet()
    /**
     * Required only when sync runs with backgroundRun set to true.
     */
    const val backgroundPermission = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"
    /**
     * The call timeout caps the whole exchange at 40 seconds. Redirects are not followed, so a 3xx
     * reply is not successful and post reports it as a rejection.
     */
    private val http = OkHttpClient.Builder()
        .callTimeout(40, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * Trailing slashes are trimmed before parsing. Anything beyond scheme, host and port fails
     * require with IllegalArgumentException, and a malformed string makes the URI constructor
     * throw.
     */
    fun validBase(raw: String): String {
        val u = URI(raw.trim().trimEnd('/'))
        require(
            u.host != null && u.userInfo == null && u.query == null && u.fragment == null &&
                (u.path.isNullOrEmpty() || u.path == "/")
        ) { "Enter the server origin only" }
        // Plain http passes only in debug builds and only for the localhost host.
        require(
            u.scheme == "https" ||
                (BuildConfig.DEBUG && u.scheme == "http" && u.host in setOf("localhost", ""))
        ) { "HTTPS required; debug builds also support USB localhost" }
        // The result has no trailing slash, so post can append its path directly.
        return u.toString().trimEnd('/')
    }

    suspend fun post(base: String, path: String, token: String, data: JSONObject): JSONObject =
        withContext(Dispatchers.IO) {
            // The URL is the validated base, a fixed API prefix and the caller's path segment, and
            // the token is sent as a bearer credential.
            val request = Request.Builder()
                .url(validBase(base) + "/api/wearables/mobile/" + path)
                .header("Authorization", "Bearer $token")
                .post(data.toString().toRequestBody("application/json".toMediaType()))
                .build()
            // use closes the response. A 401 gets its own message asking the user to pair again,
            // and other non-2xx codes get a generic one. A missing body parses as an empty object.
            http.newCall(request).execute().use { response ->
                if (response.code == 401) error("Pairing expired or disconnected; pair again")
                if (!response.isSuccessful) error("Server rejected sync (HTTP ${response.code}); no success recorded")
                JSONObject(response.body?.string() ?: "{}")
            }
        }

    // Reads every page in the range; fails rather than returning a truncated or looping result.
    private suspend inline fun <reified T : Record> read(
        client: HealthConnectClient,
        start: Instant,
        end: Instant
    ): List<T> {
        val result = mutableListOf<T>()
        var token: String? = null
        val seen = mutableSetOf<String>()
        do {
            // Each request asks for up to 1000 records in the same window, continuing from the
            // previous cursor.
            val page = client.readRecords(
                ReadRecordsRequest(
                    recordType = T::class,
                    timeRangeFilter = TimeRangeFilter.between(start, end),
                    pageSize = 1000,
                    pageToken = token
                )
            )
            result.addAll(page.records)
            // The cap is checked after each page is added. Fifteen full pages reach exactly 15,000
            // and pass, while a sixteenth page brings the total to 16,000 and throws.
            if (result.size > 15_000) error("Too many records; no partial import sent")
            // An empty cursor is treated the same as no cursor, which ends the loop.
            token = page.pageToken?.takeIf { it.isNotEmpty() }
            // A cursor seen earlier would otherwise send the loop back to pages it already read,
            // so it throws instead.
            if (token != null && !seen.add(token)) error("Repeated Health Connect cursor")
        } while (token != null)
        return result
    }

    suspend fun sync(context: Context, backgroundRun: Boolean = false): Int {
        val client = HealthConnectClient.getOrCreate(context)
        val granted = client.permissionController.getGrantedPermissions()
        // check throws IllegalStateException with the given message.
        check(granted.any { it in readPermissions }) { "Grant at least one health-data permission" }
        check(!backgroundRun || backgroundPermission in granted) { "Background permission not granted; open the app to sync" }
        // end is captured once, and add also uses it to drop later entries.
        val end = Instant.now()
        val start = end.minus(7, ChronoUnit.DAYS)
        val records = JSONArray()

        // Skips entries that end after the sync started.
        fun add(
            metric: String,
            id: String,
            source: String,
            begin: Instant,
            finish: Instant,
            value: Double,
            unit: String
        ) {
            // Drops any record whose finish is after the captured end.
            if (finish > end) return
            records.put(
                JSONObject()
                    .put("id", id)
                    .put("metric", metric)
                    .put("source", source)
                    .put("start", begin.toString())
                    .put("end", finish.toString())
                    .put("value", value)
                    .put("unit", unit)
            )
            // This second cap counts entries across all metrics combined.
            if (records.length() > 15_000) error("Snapshot too large; no partial import sent")
        }

        if (HealthPermission.getReadPermission(StepsRecord::class) in granted) {
            read<StepsRecord>(client, start, end).forEach {
                add("steps", it.metadata.id, it.metadata.dataOrigin.packageName, it.startTime, it.endTime, it.count.toDouble(), "count")
            }
        }
        if (HealthPermission.getReadPermission(HeartRateRecord::class) in granted) {
            read<HeartRateRecord>(client, start, end).forEach { rec ->
                if (rec.samples.isNotEmpty()) {
                    // The value is the mean of the samples, so samples of 60, 70 and 80 give 70.0.
                    // Records with no samples are skipped because averaging an empty list gives
                    // NaN.
                    add("heart_rate", rec.metadata.id, rec.metadata.dataOrigin.packageName, rec.startTime, rec.endTime, rec.samples.map { it.beatsPerMinute.toDouble() }.average(), "bpm")
                }
            }
        }
        if (HealthPermission.getReadPermission(SleepSessionRecord::class) in granted) {
            read<SleepSessionRecord>(client, start, end).forEach {
                // Hours come from whole epoch seconds, so 27,000 seconds gives 7.5 and any
                // sub-second part is ignored.
                add("sleep_session", it.metadata.id, it.metadata.dataOrigin.packageName, it.startTime, it.endTime, (it.endTime.epochSecond - it.startTime.epochSecond) / 3600.0, "hours")
            }
        }
        if (HealthPermission.getReadPermission(WeightRecord::class) in granted) {
            read<WeightRecord>(client, start, end).forEach {
                // Point-in-time records pass the same instant as both start and end.
                add("weight", it.metadata.id, it.metadata.dataOrigin.packageName, it.time, it.time, it.weight.inKilograms, "kg")
            }
        }
        if (HealthPermission.getReadPermission(OxygenSaturationRecord::class) in granted) {
            read<OxygenSaturationRecord>(client, start, end).forEach {
                add("oxygen_saturation", it.metadata.id, it.metadata.dataOrigin.packageName, it.time, it.time, it.percentage.value, "%")
            }
        }

        // The stored base and token are read only after all records are collected.
        val store = Store(context)
        return post(
            store.base(),
            "snapshot",
            store.token(),
            JSONObject().put("records", records)
        ).getInt("imported")
    }
}
