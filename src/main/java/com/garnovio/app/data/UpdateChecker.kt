/*
 * Checks each update source's JSON manifest for a newer release on one channel. check fetches
 * every UpdateSource concurrently, turns each response into an UpdateRelease through parseRelease,
 * records a per-source status, and picks the highest version. isNewer then compares that version
 * with the running build to choose the result type. httpGet is the default fetcher, and tests can
 * pass their own.
 */
package com.garnovio.app.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject

object UpdateChecker {
    private data class Attempt(
        val source: UpdateSource,
        val response: Result<String>,
        val release: UpdateRelease?
    )

    suspend fun check(
        currentCode: Int,
        channel: String,
        expectedPackage: String?,
        currentBuildId: String = "",
        currentBuiltAt: Long = 0L,
        fetcher: suspend (String) -> String = { httpGet(it) }
    ): UpdateCheckResult = coroutineScope {
        // Each fetch and parse sits inside runCatching, so a source that fails yields a failed
        // Attempt and does not cancel the other async jobs in the coroutineScope.
        val attempts = UpdateSource.entries.map { source ->
            async {
                // The update.url system property points every source at one manifest (a local
                // stand-in server in tests); without it each source keeps its own URL.
                val response = runCatching { fetcher(System.getProperty("garnovio.update.url") ?: source.manifestUrl) }
                val release = response.getOrNull()?.let { body ->
                    runCatching { parseRelease(body, channel, expectedPackage, source) }.getOrNull()
                }
                Attempt(source = source, response = response, release = release)
            }
        }.awaitAll()

        val statuses = attempts.map { attempt ->
            SourceStatus(
                source = attempt.source,
                ok = attempt.release != null,
                detail = when {
                    attempt.release != null -> "${attempt.release.versionName} (${attempt.release.versionCode})"
                    // A failed fetch reports the exception message, such as "HTTP 404" from
                    // httpGet, or the fixed text when that message is blank. A fetch that
                    // succeeded but did not parse falls to the channel message.
                    attempt.response.isFailure ->
                        attempt.response.exceptionOrNull()?.message?.takeIf { it.isNotBlank() } ?: "网络请求失败"
                    else -> "清单中没有可用的 $channel 通道"
                }
            )
        }
        // Same version code: prefer SITE, then QSITE, then GITHUB.
        val latest = attempts
            .mapNotNull { it.release }
            .maxWithOrNull(
                compareBy<UpdateRelease> { it.versionCode }.thenBy {
                    // maxWithOrNull keeps the greatest element, so the higher number wins a
                    // version-code tie.
                    when (it.source) {
                        UpdateSource.SITE -> 2
                        UpdateSource.QSITE -> 1
                        UpdateSource.GITHUB -> 0
                    }
                }
            )

        when {
            latest == null -> UpdateCheckResult.Failed(statuses)
            // With no release from any source the result is Failed, even if some fetches
            // succeeded.
            isNewer(latest, currentCode, currentBuildId, currentBuiltAt) -> UpdateCheckResult.Available(latest, statuses)
            else -> UpdateCheckResult.UpToDate(currentCode, latest, statuses)
        }
    }

    fun isNewer(
        release: UpdateRelease,
        currentCode: Int,
        currentBuildId: String,
        currentBuiltAt: Long
    ): Boolean = when {
        // A different version code decides alone, so a lower manifest code such as 11 against a
        // current 12 is never offered.
        release.versionCode != currentCode -> release.versionCode > currentCode
        // At the same code, a release counts as newer only if it has both a build id and a
        // timestamp, the id differs, and it was built later. For example, "b2" at 200 against "b1"
        // at 100 is newer. With the defaults "" and 0, any stamped release qualifies.
        release.buildId?.isNotBlank() == true && release.builtAt != null ->
            release.buildId != currentBuildId && release.builtAt > currentBuiltAt
        else -> false
    }

    internal fun parseRelease(
        body: String,
        channel: String,
        expectedPackage: String?,
        source: UpdateSource
    ): UpdateRelease? {
        val root = runCatching { JSONObject(body) }.getOrNull() ?: return null
        // A missing schemaVersion is read as 1 and accepted.
        if (root.optInt("schemaVersion", 1) != 1) return null
        val channels = root.optJSONObject("channels") ?: return null
        val channelObject = channels.optJSONObject(channel) ?: return null
        val packageName = channelObject.optString("packageName").trim()
        // The package is checked only when both the expected name and the manifest name are
        // non-empty.
        if (expectedPackage != null && packageName.isNotEmpty() && packageName != expectedPackage) return null
        val latest = channelObject.optJSONObject("latest") ?: return null
        val versionName = latest.optString("versionName").trim()
        if (versionName.isEmpty()) return null
        val versionCode = latest.optInt("versionCode", 0)
        if (versionCode <= 0) return null
        val file = latest.optString("file").trim()
        if (!isSafeApkPath(file)) return null
        val notes = latest.optJSONArray("notes")?.let { array ->
            (0 until array.length()).mapNotNull { index ->
                array.optString(index).trim().takeIf { it.isNotEmpty() }
            }
        }.orEmpty()
        return UpdateRelease(
            channel = channel,
            versionName = versionName,
            versionCode = versionCode,
            file = file,
            sizeBytes = latest.optLong("sizeBytes", 0L).takeIf { it > 0L },
            sha256 = latest.optString("sha256").trim().takeIf { it.matches(Regex("^[a-f0-9]{64}$")) },
            notes = notes,
            source = source,
            buildId = latest.optString("buildId").trim().takeIf { it.isNotEmpty() },
            builtAt = latest.optLong("builtAt", 0L).takeIf { it > 0L }
        )
    }

    /**
     * The subject is the literal "stable", so this returns com.garnovio.app. A null result would
     * skip the package check in parseRelease.
     */
    fun expectedPackage(): String? = when ("stable") {
        "dev", "lab" -> null
        else -> "com.garnovio.app"
    }

    /**
     * Accepts only relative .apk paths, such as "apk/app.apk". Paths such as "../x.apk", "/x.apk"
     * or "a\\b.apk" are rejected.
     */
    private fun isSafeApkPath(file: String): Boolean =
        file.isNotEmpty() &&
            !file.startsWith('/') &&
            !file.contains("..") &&
            !file.contains('\\') &&
            file.endsWith(".apk", ignoreCase = true)

    private suspend fun httpGet(url: String): String = withContext(Dispatchers.IO) {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 10_000
            instanceFollowRedirects = true
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "GarnoVio/2.0.1 (com.garnovio.app)")
        }
        try {
            val code = connection.responseCode
            // A non-2xx status throws, so check records it as a failed response.
            if (code !in 200..299) error("HTTP $code")
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            // disconnect runs on success and on error.
            connection.disconnect()
        }
    }
}
