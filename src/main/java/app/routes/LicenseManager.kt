/*
 * Manages this installation's license state: it talks to the configured license server over HTTP,
 * stores what the server returns in the settings table, and reports whether the app is active, in
 * trial or expired. `syncIfDue` starts a background thread that calls `registerDevice`, which
 * posts device details, then passes the reply to `applyServerLicense`, which saves trial, pricing
 * and update data and may call `activateKey`. `getLicenseStatus` and `getLicenseInfo` read those
 * settings back. `licenseCache` holds the last signature check and is reset whenever the key or
 * server data changes. `max_seen_time` and `clock_warning` keep a clock set back from extending
 * the trial.
 */
package app.routes

import android.app.Application
import android.os.Build
import android.provider.Settings
import app.core.ApiErrors
import app.core.DateParser
import app.core.DbMapUtils
import app.core.DecimalRounding
import app.core.JsonAccess
import app.routes.ApiException as HttpException
import app.routes.KeyCheckResult as LicenseStatus
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

/**
 * All persistence goes through the database wrapper held in `app`; its settings, `storage` and
 * `defaultName` supply the server URL, version and app key.
 */
class LicenseManager(val app: AppDatabase) {

    /**
     * Holds the cache key (license key and app key joined by "|"), the device code and the
     * signature result. It is volatile because the sync thread and caller threads both read and
     * reset it.
     */
    @Volatile var licenseCache: Triple<String, String, Boolean>? = null

    /**
     * Set while `registerDevice` runs, so `syncIfDue` can skip starting a second sync thread.
     */
    @Volatile var syncing = false

    companion object {
        /**
         * Turns non-string JSON literals true and false into Kotlin Booleans; every other element
         * is handed to `JsonAccess.toNativeValue`.
         */
        fun unwrapJsonValue(v: JsonElement): Any? {
            if (v is JsonPrimitive) {
                if (!v.isString) {
                    val content = v.content
                    if (content == "true" || content == "false") return content == "true"
                }
            }
            return JsonAccess.toNativeValue(v)
        }

        /**
         * Keeps the key order of the JSON object; only primitives and nulls are unwrapped, while
         * nested objects and arrays stay as `JsonElement` values.
         */
        fun toPlainMap(json: JsonObject): LinkedHashMap<Any?, Any?> {
            val out = LinkedHashMap<Any?, Any?>(json.size)
            for ((k, v) in json) {
                out[k] = if (v is JsonPrimitive || v is JsonNull) unwrapJsonValue(v) else v
            }
            return out
        }

        @JvmStatic
        fun saveSetting(manager: LicenseManager, key: String, value: String?) {
            // A null value is written as an empty string, and readers here treat an empty string
            // as unset. INSERT OR REPLACE overwrites any row that clashes on a unique key.
            manager.app.database.executeSql("INSERT OR REPLACE INTO settings(key, value) VALUES(?,?)", key, value ?: "")
        }

        // Syncs at most every 6 hours unless forced
        fun syncPeriodically(manager: LicenseManager, force: Boolean) {
            manager.syncIfDue(force, 21600000L)
        }
    }


    fun request(method: String, path: String, body: Any?, connectTimeout: Int, readTimeout: Int): JsonObject {
        // Trailing slashes are trimmed so the path, which starts with "/", can be appended without
        // doubling the slash. A blank URL fails at once with OFFLINE/503 and no connection is
        // opened.
        val origin = app.storage.serverUrl.trimEnd('/')
        if (origin.isBlank()) {
            throw HttpException("Server lisensi tidak diatur", "OFFLINE", 503)
        }
        var conn: HttpURLConnection? = null
        try {
            conn = URL("$origin$path").openConnection() as HttpURLConnection
            conn.connectTimeout = connectTimeout
            conn.readTimeout = readTimeout
            conn.requestMethod = method
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "PosClient/${app.storage.versionName}")
            if (body != null) {
                val bytes = ApiErrors.toJsonString(body).toByteArray(Charsets.UTF_8)
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The fixed length is the count of UTF-8 bytes, not characters, so non-ASCII
                // bodies are sent with the correct length.
                conn.setFixedLengthStreamingMode(bytes.size)
                conn.outputStream.use { it.write(bytes) }
            }
            val status = conn.responseCode
            // Statuses of 400 and above are read from the error stream. That stream can be null,
            // in which case the text falls back to an empty string.
            val stream = if (status >= 400) conn.errorStream else conn.inputStream
            // The body is read through `readBytesLimited` with a 2 MiB limit.
            val text = stream?.use { s -> String(DecimalRounding.readBytesLimited(s, 2 * 1024 * 1024), Charsets.UTF_8) } ?: ""
            // A body that does not parse, or parses to something other than a JSON object, becomes
            // null instead of throwing.
            val parsed = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            if (status >= 400) {
                // The message comes from "error", then "message", and finally a generic text that
                // includes the HTTP status.
                val msg = parsed?.let { JsonAccess.getTrimmedString(it, "error") }
                    ?: parsed?.let { JsonAccess.getTrimmedString(it, "message") }
                    ?: "Server lisensi menolak permintaan ($status)"
                // Only these client statuses are passed through; every other failure is reported as 502
                val mapped = if (status in listOf(400, 404, 409, 413, 429)) status else 502
                val code = parsed?.let { JsonAccess.getTrimmedString(it, "code") } ?: "LICENSE_SERVER_ERROR"
                throw HttpException(msg, code, mapped)
            }
            // A successful status with no JSON object body is reported as LICENSE_SERVER_ERROR
            // with status 502.
            return parsed ?: throw HttpException("Jawaban server lisensi tidak valid", "LICENSE_SERVER_ERROR", 502)
        } catch (e: HttpException) {
            // Rethrown unchanged so the message, code and status set above reach the caller.
            throw e
        } catch (t: Throwable) {
            // Any other failure, such as a timeout, DNS error or malformed URL, becomes
            // OFFLINE/503, so callers only ever see `HttpException`.
            throw HttpException("Tidak bisa terhubung ke server lisensi. Periksa koneksi internet lalu coba lagi.", "OFFLINE", 503)
        } finally {
            conn?.disconnect()
        }
    }

    /** Downloads a catalog image from the maker's server (path relative to it); null on any failure. */
    fun downloadImage(path: String): ByteArray? {
        var conn: HttpURLConnection? = null
        try {
            conn = URL(app.storage.serverUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
            conn.connectTimeout = 4000
            conn.readTimeout = 20000
            conn.setRequestProperty("User-Agent", "PosClient/${app.storage.versionName}")
            if (conn.responseCode != 200) return null
            // Images over 5 MiB are refused rather than stored cut.
            val bytes = conn.inputStream.use { DecimalRounding.readBytesLimited(it, 5 * 1024 * 1024 + 1) }
            // One byte beyond the limit is read so an oversized image can be detected. A
            // 5,242,881-byte read is greater than 5,242,880, so the method returns null.
            return if (bytes.size > 5 * 1024 * 1024) null else bytes
        } catch (_: Exception) {
            return null
        } finally {
            conn?.disconnect()
        }
    }

    fun getDeviceCode(): String {
        // A stored device code always wins. The value computed below is not saved here, so it is
        // recomputed on each call until something stores it.
        val saved = app.getSetting("device_code")
        if (saved != null) return saved
        // Uses the Android ID from secure settings. If that is null, it falls back to "unknown-"
        // plus the device model before deriving the device id.
        val id = Settings.Secure.getString((app.storage.addedFragments as Application).contentResolver, Settings.Secure.ANDROID_ID)
            ?: ("unknown-" + Build.MODEL)
        return LicenseVerifier.deviceId(id)
    }

    fun getLicenseStatus(): String {
        // A blocked status forces "expired" even when a valid key is stored.
        if (app.getSetting("license_status") == "blocked") return "expired"
        val key = app.getSetting("license_key")?.let { it.trim() }.orEmpty()
        if (key.isNotEmpty()) {
            val code = getDeviceCode()
            // The signature check result is cached per key, app key and device code
            val cacheKey = "$key|${app.defaultName}"
            val c = licenseCache
            val valid = if (c != null && c.first == cacheKey && c.second == code) {
                c.third
            } else {
                // The signature is checked only when the cached entry does not match. The result
                // is cached whether it passed or failed.
                val ok = LicenseVerifier.parseSignedLicense(key, code, app.defaultName) != null
                licenseCache = Triple(cacheKey, code, ok)
                ok
            }
            if (valid) return "active"
        }
        val trialEnd = app.getLongSetting("trial_end", 0L)
        // Taking the larger of the clock and `max_seen_time` means setting the clock back cannot
        // make the trial last longer.
        val now = maxOf(app.currentTime(), app.getLongSetting("max_seen_time", 0L))
        if (now < trialEnd) return "trial"
        return "expired"
    }

    fun getLicenseInfo(): LinkedHashMap<Any?, Any?> {
        // Must run before the status is read so that `max_seen_time` and `clock_warning` are
        // current.
        checkClockTamper()
        val status = getLicenseStatus()
        val trialEnd = app.getLongSetting("trial_end", 0L)
        val daysLeft = if (status == "trial") {
            val now = maxOf(app.currentTime(), app.getLongSetting("max_seen_time", 0L))
            // Rounds up to whole days and never goes below zero. For example, 90,000,000 ms
            // remaining is about 1.04 days and reports 2; a past trial end reports 0.
            max(0L, ceil((trialEnd - now).toDouble() / 86400000).toLong())
        } else 0L
        return linkedMapOf(
            Pair("status", status),
            Pair("device_code", getDeviceCode()),
            Pair("trial_end", trialEnd),
            Pair("trial_end_date", if (trialEnd > 0) DateUtils.formatEpochMillis(trialEnd) else null),
            Pair("days_left", daysLeft),
            Pair("price", app.getSetting("server_price")?.toLongOrNull()),
            Pair("clock_warning", app.getSetting("clock_warning") == "1"),
            Pair("license_name", app.getSetting("license_name")?.takeIf { it.isNotEmpty() && status == "active" }),
            Pair("latest_version", app.getSetting("latest_version")?.takeIf { it.isNotEmpty() }),
            Pair("min_version", app.getSetting("min_version")?.takeIf { it.isNotEmpty() }),
            Pair("download_url", app.getSetting("download_url")?.takeIf { it.isNotEmpty() }),
            Pair("update", getUpdateInfo()),
            Pair("update_required", app.getSetting("min_version")?.takeIf { it.isNotEmpty() }
                ?.let { DecimalRounding.compareVersions(it, app.storage.versionName as String) > 0 } ?: false),
            Pair("online_checked_at", app.getLongSetting("last_license_sync", 0L).takeIf { it > 0 }),
            Pair("install_at", app.getLongSetting("install_at", 0L)),
            Pair("version", app.storage.versionName as String),
            Pair("blocked", app.getSetting("license_status") == "blocked"),
            Pair("manual_request_no", app.getSetting("manual_request_no")?.takeIf { it.isNotEmpty() && status != "active" }),
            Pair("manual_request_status", app.getSetting("manual_request_status")
                ?.takeIf { it.isNotEmpty() && status != "active" && !app.getSetting("manual_request_no").isNullOrEmpty() }),
            Pair("key_error", app.getSetting("license_key_error")?.takeIf { it.isNotEmpty() && status != "active" }),
            Pair("key_error_at", app.getLongSetting("license_key_error_at", 0L)
                .takeIf { it > 0 && status != "active" && !app.getSetting("license_key_error").isNullOrEmpty() }),
            Pair("app_key_fp", LicenseVerifier.fingerprint(app.defaultName)),
            Pair("server_key_fp", app.getSetting("license_server_key_fp")?.takeIf { it.isNotEmpty() }),
            Pair("normal_price", app.getSetting("license_normal_price")?.toLongOrNull()),
            Pair("promo", app.getSetting("license_promo")?.takeIf { it.isNotEmpty() && it != "null" }
                ?.let { raw -> runCatching { Json.parseToJsonElement(raw) as? JsonObject }.getOrNull() }
                ?.let { promo ->
                    val ends = JsonAccess.getTrimmedString(promo, "ends_at")?.toLongOrNull()
                    // A promo is hidden once the effective time passes `ends_at`. The start check
                    // below uses only the raw clock, so a clock set back hides a promo that has
                    // not started.
                    when {
                        (ends != null && ends > 0) && maxOf(app.currentTime(), app.getLongSetting("max_seen_time", 0L)) > ends -> null
                        else -> {
                            val starts = JsonAccess.getTrimmedString(promo, "starts_at")?.toLongOrNull()
                            if (starts != null && starts > 0 && app.currentTime() < starts) null
                            else LinkedHashMap<Any?, Any?>().apply {
                                put("label", JsonAccess.getTrimmedString(promo, "label"))
                                put("type", JsonAccess.getTrimmedString(promo, "type"))
                                // A whole-number value becomes a Long and a fractional one a
                                // Double: "10" gives 10 and "12.5" gives 12.5. Text that is not a
                                // number gives null.
                                put("value", JsonAccess.getTrimmedString(promo, "value")?.let { it.toLongOrNull() ?: it.toDoubleOrNull() })
                                put("price", JsonAccess.getTrimmedString(promo, "price")?.toLongOrNull())
                                put("starts_at", JsonAccess.getTrimmedString(promo, "starts_at")?.toLongOrNull())
                                put("ends_at", ends)
                            }
                        }
                    }
                })
        )
    }

    fun activateKey(key: String, name: String?, strict: Boolean): Boolean {
        val trimmed = key.trim()
        // Removes all whitespace, including whitespace inside the key, so "AB CD\nEF" is checked
        // as "ABCDEF".
        val cleaned = buildString { trimmed.forEach { c -> if (!c.isWhitespace()) append(c) } }
        val status = LicenseVerifier.checkLicense(cleaned, getDeviceCode(), app.defaultName)
        // The signed license is parsed only after `checkLicense` reports OK. Any other status
        // leaves `license` null.
        val license = if (status == LicenseStatus.OK) LicenseVerifier.parseSignedLicense(cleaned, getDeviceCode(), app.defaultName) else null
        if (license == null) {
            // Errors are recorded only in strict mode, as used for server-pushed keys, or for a
            // bad signature. Other non-strict failures just return false.
            if (strict || status == LicenseStatus.BAD_SIGNATURE) {
                val code = when (status) {
                    LicenseStatus.KEY_MISMATCH -> "KEY_MISMATCH"
                    LicenseStatus.WRONG_DEVICE -> "WRONG_DEVICE"
                    else -> "KEY_INVALID"
                }
                // Read before the error is saved, so the event below is logged only when the error
                // code changes, not on every repeated failure.
                val sameError = app.getSetting("license_key_error") == code
                app.runInTransaction { app.saveSetting("license_key_error", code) }
                app.runInTransaction { app.saveSetting("license_key_error_at", app.currentTime().toString()) }
                if (code == "KEY_MISMATCH") {
                    try {
                        // On a key mismatch, fetches the server's public key with short timeouts.
                        // The fingerprint is taken from the key itself, or else from a
                        // "fingerprint" field lowercased, reduced to letters and digits, and cut
                        // to 16 characters.
                        val pk = request("GET", "/api/public-key", null, 3000, 5000)
                        val fp = LicenseVerifier.fingerprint(JsonAccess.getTrimmedString(pk, "public_key"))
                            ?: JsonAccess.getTrimmedString(pk, "fingerprint")
                                ?.lowercase()
                                ?.filter { ch -> ch.isLetterOrDigit() }
                                ?.let { cleanHex -> cleanHex.take(16) }
                        if (!fp.isNullOrEmpty()) app.runInTransaction { app.saveSetting("license_server_key_fp", fp) }
                    } catch (_: Exception) {
                    }
                }
                if (!sameError) {
                    app.recordEvent(null, "lisensi", "Kunci lisensi dari server tidak cocok dengan aplikasi ($code)")
                }
            }
            // Cleared so the next status check verifies again instead of reusing an older result.
            licenseCache = null
            return false
        }
        clearKeyError()
        // Each setting is written in its own transaction.
        app.runInTransaction { app.saveSetting("license_key", cleaned) }
        app.runInTransaction { app.saveSetting("license_name", name ?: license.name) }
        app.runInTransaction { app.saveSetting("license_status", "active") }
        // A pending manual request number is cleared once a key is active.
        if (!app.getSetting("manual_request_no").isNullOrEmpty()) {
            app.runInTransaction { app.saveSetting("manual_request_no", "") }
        }
        licenseCache = null
        return true
    }

    fun clearKeyError() {
        if (!app.getSetting("license_key_error").isNullOrEmpty()) app.saveSetting("license_key_error", "")
        if (!app.getSetting("license_key_error_at").isNullOrEmpty()) app.saveSetting("license_key_error_at", "")
    }

    @Synchronized
    fun registerDevice(connectTimeout: Int, readTimeout: Int) {
        // Reset in the finally block, so the flag also drops when the request throws.
        syncing = true
        try {
            // Uses the owner with the lowest id. If no owner row exists, `owner_name` is sent as
            // null.
            val owner = DbMapUtils.queryRow(app.database, "SELECT name FROM users WHERE role='owner' ORDER BY id LIMIT 1")
            val response = request("POST", "/api/device/register", mapOf(
                Pair("device_code", getDeviceCode()),
                Pair("store_name", app.getSetting("store_name")),
                Pair("owner_name", owner?.let { DbMapUtils.getString("name", it) }),
                Pair("phone", app.getSetting("store_phone")),
                Pair("device_model", app.storage.deviceName as String),
                Pair("app_version", app.storage.versionName as String),
                Pair("distribution", "direct"),
                Pair("device_time", app.currentTime()),
                Pair("catalog_version", app.getLongSetting("catalog_version", 0L))
            ), connectTimeout, readTimeout)
            applyServerLicense(response)
        } finally {
            syncing = false
        }
    }

    fun syncIfDue(force: Boolean, throttleMs: Long) {
        if (app.storage.serverUrl.isBlank() || syncing) return
        // Due when forced, or when the throttle has elapsed since the last successful sync. With
        // no sync yet, `last_license_sync` is 0, so it is due as soon as the clock is at least
        // `throttleMs`.
        val due = force || app.currentTime() - app.getLongSetting("last_license_sync", 0L) >= throttleMs
        if (!due) return
        // Runs on a daemon thread and swallows errors. `last_license_sync` is written only by
        // `applyServerLicense`, so a failed attempt stays due for the next call.
        Thread({
            try {
                registerDevice(4000, 7000)
            } catch (_: Exception) {
            }
        }, "kasir-license-sync").apply { isDaemon = true }.start()
    }

    fun applyServerLicense(response: JsonObject) {
        // Captured once, so `max_seen_time` and `last_license_sync` get the same timestamp.
        val receivedAt = app.currentTime()
        app.runInTransaction {
            app.saveSetting("trial_end", response.get("trial_end").toString())
            if (response.containsKey("server_time")) {
                val serverTime = response.get("server_time").toString().toDouble()
                // The local time is trusted as the latest seen time only when it is within 24
                // hours (86,400,000 ms) of the server's time.
                if (abs(receivedAt - serverTime) < 24 * 3600000) {
                    app.saveSetting("max_seen_time", receivedAt.toString())
                }
            }
            JsonAccess.getTrimmedString(response, "server_fp")?.takeIf { it.isNotEmpty() }?.let {
                if (!it.contentEquals(app.defaultName)) app.saveSetting("server_fp", it)
            }
            app.saveSetting("server_price", response.get("price").toString())
            JsonAccess.getTrimmedString(response, "latest_version")?.let { app.saveSetting("latest_version", it) }
            JsonAccess.getTrimmedString(response, "min_version")?.let { app.saveSetting("min_version", it) }
            JsonAccess.getTrimmedString(response, "download_url")?.let { app.saveSetting("download_url", it) }
            if (response.containsKey("update")) {
                val update = response.get("update") as? JsonObject
                // A non-object update is stored as "null". In `getUpdateInfo` that text parses to
                // JSON null, fails the object cast, and yields no update.
                app.saveSetting("update_info", update?.let { ApiErrors.toJsonString(toPlainMap(it)) } ?: "null")
            }
            app.saveSetting("last_license_sync", receivedAt.toString())
        }
        storeLicensePricing(response)
        // Revocation clears the key and name only when a key is stored. `license_status` is not
        // changed here.
        if (JsonAccess.getBoolean(response, "license_revoked") == true && !app.getSetting("license_key").isNullOrEmpty()) {
            app.runInTransaction { app.saveSetting("license_key", "") }
            app.runInTransaction { app.saveSetting("license_name", "") }
            licenseCache = null
        }
        val serverKey = JsonAccess.getTrimmedString(response, "license_key")
        if (!serverKey.isNullOrEmpty()) {
            // A key sent by the server is activated in strict mode, so a rejected key records
            // `license_key_error`.
            activateKey(serverKey, JsonAccess.getTrimmedString(response, "license_name"), true)
        } else if (JsonAccess.getTrimmedString(response, "status") == "trial" ||
            JsonAccess.getTrimmedString(response, "status") == "expired") {
            // Clears any stale key error when the server reports trial or expired and sends no
            // key.
            clearKeyError()
        }
        licenseCache = null
    }

    fun storeLicensePricing(response: JsonObject) {
        if (response.containsKey("normal_price")) {
            // Accepts numbers or numeric strings. A value that is not numeric, or is null, stores
            // an empty string, which `getLicenseInfo` reads as no price.
            val price = response.get("normal_price").let { it as? JsonPrimitive }?.contentOrNull?.let { it.toDoubleOrNull() }
            app.runInTransaction {
                // Rounded to a whole amount, so 149999.6 is stored as "150000".
                app.saveSetting("license_normal_price", price?.let { Math.round(it).toString() }.orEmpty())
            }
        }
        if (response.containsKey("promo")) {
            val promo = response.get("promo") as? JsonObject
            // A missing object, including JSON null, stores an empty string, and `getLicenseInfo`
            // then reports no promo.
            if (promo == null) {
                app.runInTransaction { app.saveSetting("license_promo", "") }
            } else {
                app.runInTransaction {
                    app.saveSetting("license_promo", ApiErrors.toJsonString(linkedMapOf(
                        Pair("label", JsonAccess.getTrimmedString(promo, "label")),
                        Pair("type", JsonAccess.getTrimmedString(promo, "type")),
                        Pair("value", promo.get("value").let { it as? JsonPrimitive }?.contentOrNull?.let { it.toLongOrNull() ?: it.toDoubleOrNull() }),
                        Pair("price", promo.get("price").let { it as? JsonPrimitive }?.contentOrNull?.let { it.toLongOrNull() ?: it.toDoubleOrNull() }?.let { Math.round(it.toDouble()) }),
                        Pair("starts_at", DateParser.parseEpochMillis(promo.get("starts_at"))),
                        Pair("ends_at", DateParser.parseEpochMillis(promo.get("ends_at")))
                    )))
                }
            }
        }
    }

    // Warns when the clock is more than 10 minutes behind the latest seen time, otherwise advances that time
    fun checkClockTamper() {
        val now = app.currentTime()
        val maxSeen = app.getLongSetting("max_seen_time", 0L)
        // For example, with `max_seen_time` at 1,000,000: a clock of 300,000 sets the warning,
        // 1,030,000 changes nothing, and 1,100,000 becomes the new maximum. The warning is never
        // cleared in this method.
        if (now < maxSeen - 600000) {
            if (app.getSetting("clock_warning") != "1") app.saveSetting("clock_warning", "1")
        } else if (now > maxSeen + 60000) {
            app.saveSetting("max_seen_time", now.toString())
        }
    }

    fun getUpdateInfo(): LinkedHashMap<Any?, Any?>? {
        // A missing or empty setting means no update.
        val raw = app.getSetting("update_info")?.takeIf { it.isNotEmpty() } ?: return null
        val info = try {
            Json.parseToJsonElement(raw) as? JsonObject
        } catch (e: Exception) {
            null
        } ?: return null
        // An update is reported only when its version compares as newer than the installed
        // version. Equal or older versions return null.
        val version = JsonAccess.getTrimmedString(info, "version")?.takeIf { DecimalRounding.compareVersions(it, app.storage.versionName as String) > 0 } ?: return null
        return linkedMapOf(
            Pair("version", version),
            Pair("size", JsonAccess.getLong(info, "size") ?: 0L),
            Pair("sha256", JsonAccess.getTrimmedString(info, "sha256")),
            Pair("notes", JsonAccess.getTrimmedString(info, "notes") ?: ""),
            Pair("mode", JsonAccess.getTrimmedString(info, "mode") ?: "auto"),
            Pair("mandatory", info.get("mandatory")?.let { unwrapJsonValue(it) } == true),
            Pair("url", JsonAccess.getTrimmedString(info, "url"))
        )
    }
}
