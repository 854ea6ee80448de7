/*
 * Runs the app's update check against an UpdateServerStub whose address reaches the app through a
 * system property. It covers the startup prompt, dismissing that prompt, the up-to-date notice and
 * the manual check from settings. Each test calls serve before launch, so the property is already
 * set when the check runs.
 */
package com.garnovio.app.ui.settings

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewModelScope
import com.garnovio.app.data.UpdateSource
import com.garnovio.stubs.update.UpdateServerStub
import kotlinx.coroutines.job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The update check from the app, its three sources pointed at the stand-in server by `garnovio.update.url`. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)
    private lateinit var server: UpdateServerStub

    @After
    fun tearDown() {
        app.close()
        System.clearProperty(URL_PROPERTY)
        // isInitialized skips the close for a test that never reached serve, where the lateinit
        // server is unset.
        if (::server.isInitialized) server.close()
    }

    /** Serves a stable release with [code] (this build is 2.0.1, code 21) and points the sources at [path]. */
    private fun serve(code: Int, path: String = UpdateServerStub.MANIFEST_PATH) {
        // versionName is derived from code: serve(22) gives 2.0.2, newer than this build's code
        // 21, while serve(21) gives 2.0.1, equal to it.
        server = UpdateServerStub(
            """{"schemaVersion":1,"channels":{"stable":{"packageName":"com.garnovio.app",
            "latest":{"versionName":"2.0.${code - 20}","versionCode":$code,"file":"apk/app.apk"}}}}""",
        )
        // With the default path the sources read the manifest; the manual check test passes
        // /missing.json and then expects HTTP 404 from every source.
        System.setProperty(URL_PROPERTY, server.url(path))
    }

    /**
     * Lets GarnoVioApp's 900 ms start delay pass and waits until the view model's check has fetched and settled;
     * the check resumes on the main looper, which Robolectric runs only when told.
     */
    private fun afterStartupCheck() {
        // 1000 ms on the compose clock leaves 100 ms of margin past the 900 ms start delay.
        compose.mainClock.advanceTimeBy(1_000)
        compose.waitUntil(5_000) {
            // Idling the main looper on each poll runs the check's pending continuations; the wait
            // ends once the view model scope has no child jobs left.
            shadowOf(Looper.getMainLooper()).idle()
            app.viewModel.viewModelScope.coroutineContext.job.children.none()
        }
        // A last waitForIdle recomposes, so any dialog or notice the check produced is in the tree
        // before the assertions run.
        compose.waitForIdle()
    }

    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun startupOffersANewerReleaseAndDownloadOpensItsUrl() {
        serve(22)
        app.launch()
        afterStartupCheck()
        app.inDialog("发现新版本 2.0.2").assertExists()
        app.inDialog("下载").performClick()
        val view = shadowOf(app.context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The intent's data is the SITE source's base URL joined with the manifest's file field,
        // apk/app.apk.
        assertEquals(UpdateSource.SITE.baseUrl + "apk/app.apk", view.dataString)
        compose.onNodeWithText("发现新版本 2.0.2").assertDoesNotExist()
    }

    @Test
    fun laterDismissesAndTheSameReleaseIsNotOfferedAgain() {
        serve(22)
        app.launch()
        afterStartupCheck()
        app.inDialog("稍后").performClick()
        compose.onNodeWithText("发现新版本 2.0.2").assertDoesNotExist()

        app.relaunch()
        // The server still offers code 22 here, yet startupUpdate must stay null, because that
        // same release was dismissed before.
        afterStartupCheck()
        assertEquals(null, app.viewModel.state.value.startupUpdate)
        compose.onNodeWithText("发现新版本 2.0.2").assertDoesNotExist()
    }

    @Test
    fun theSameReleaseShowsTheNoticeOnce() {
        serve(21)
        // Both launches pass quiet = false, so the notice's absence on the second launch depends
        // only on having shown it once for 2.0.1 (21).
        app.launch(quiet = false)
        afterStartupCheck()
        compose.onNodeWithText("启动检查更新：已是最新 2.0.1 (21)").assertExists()

        app.relaunch(quiet = false)
        afterStartupCheck()
        compose.onNodeWithText("启动检查更新：已是最新 2.0.1 (21)").assertDoesNotExist()
    }

    @Test
    fun manualCheckShowsEachSourcesStatusFailingOrNot() {
        serve(21, "/missing.json")
        app.launch()
        app.openSettings()
        app.tap("检查更新")
        waitForText("检查更新失败")
        UpdateSource.entries.forEach { app.inDialog("${it.label}：失败 · HTTP 404").assertExists() }
        app.inDialog("知道了").performClick()

        // The server stays the same and there is no relaunch, so the next manual check must read
        // the changed property by itself.
        System.setProperty(URL_PROPERTY, server.url())
        app.tap("检查更新")
        waitForText("已是最新版本")
        UpdateSource.entries.forEach { app.inDialog("${it.label}：正常 · 2.0.1 (21)").assertExists() }
    }

    private companion object {
        const val URL_PROPERTY = "garnovio.update.url"
    }
}
