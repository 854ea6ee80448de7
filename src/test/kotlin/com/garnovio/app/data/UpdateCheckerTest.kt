package com.garnovio.app.data

import com.garnovio.stubs.update.UpdateServerStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The update check over HTTP, its sources pointed at the stand-in server by `garnovio.update.url`. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    private val server = UpdateServerStub(manifest("apk/app-2.0.2.apk"))

    /**
     * The manifest's stable channel lists versionCode 22 with the given file path, so tests vary
     * only the path.
     */
    private fun manifest(file: String) =
        """{"schemaVersion":1,"channels":{"stable":{"packageName":"com.garnovio.app",
        "latest":{"versionName":"2.0.2","versionCode":22,"file":"$file"}}}}"""

    @After
    fun tearDown() {
        System.clearProperty("garnovio.update.url")
        server.close()
    }

    @Test
    fun newerReleaseIsAvailable() = runBlocking {
        System.setProperty("garnovio.update.url", server.url())
        // Installed 21 is below the manifest's 22, so a release is available and every source is
        // reported as fine.
        val result = UpdateChecker.check(21, "stable", UpdateChecker.expectedPackage())
        assertTrue(result is UpdateCheckResult.Available)
        result as UpdateCheckResult.Available
        assertEquals(22, result.release.versionCode)
        assertTrue(result.statuses.all { it.ok })
    }

    @Test
    fun failingSourceReportsItsStatus() = runBlocking {
        // Every source points at the same missing path, so each reports HTTP 404, in the order of
        // UpdateSource.entries.
        System.setProperty("garnovio.update.url", server.url("/missing.json"))
        val result = UpdateChecker.check(21, "stable", UpdateChecker.expectedPackage())
        result as UpdateCheckResult.Failed
        assertEquals(UpdateSource.entries.toList(), result.statuses.map { it.source })
        assertTrue(result.statuses.all { !it.ok && it.detail == "HTTP 404" })
    }

    @Test
    fun sameReleaseIsUpToDate() = runBlocking {
        // The lambda replaces the HTTP fetch. Installed 22 equals the latest 22, so the result is
        // UpToDate and still names the latest release.
        val result = UpdateChecker.check(22, "stable", UpdateChecker.expectedPackage()) { manifest("apk/app-2.0.2.apk") }
        result as UpdateCheckResult.UpToDate
        assertEquals(22, result.latest?.versionCode)
    }

    @Test
    fun unsafeFilePathIsNoRelease() = runBlocking {
        // The file path climbs out of its directory with "..", so the release is rejected. Each
        // source then reports that the manifest has no usable stable channel.
        val result = UpdateChecker.check(21, "stable", UpdateChecker.expectedPackage()) { manifest("../x.apk") }
        result as UpdateCheckResult.Failed
        assertTrue(result.statuses.all { !it.ok && it.detail == "清单中没有可用的 stable 通道" })
    }
}
