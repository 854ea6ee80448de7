package com.garnovio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.nfc.NfcAdapter
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import com.garnovio.stubs.nfc.SampleCards
import com.garnovio.stubs.nfc.SampleTags
import com.garnovio.stubs.nfc.SimulatedCard
import com.garnovio.stubs.nfc.StandInTag
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs MainActivity in Robolectric, the app's host here, with the NFC stand-in (hardware present, NFC on),
 * prints the screen's text and writes target/start-home.png; with `-Dcard=NAME` (a function of SampleCards or
 * SampleTags, e.g. bankDebit, tUnion, octopus) it taps that card, waits for the read to end and does the same again.
 * Run: `mvn -B -ntp test -Dtest=StartApp [-Dcard=bankDebit]`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val scenario = launchApp()
        val viewModel = scenario.readerViewModel()
        show(scenario, "home")

        val name = System.getProperty("card")?.takeIf { it.isNotBlank() } ?: return
        val card = listOf(SampleCards, SampleTags).firstNotNullOfOrNull { samples ->
            samples.javaClass.methods.firstOrNull { it.name == name && it.parameterCount == 0 }?.invoke(samples)
        } as? SimulatedCard ?: error("no sample card $name")
        scenario.onActivity { shadowOf(NfcAdapter.getDefaultAdapter(it)).dispatchTagDiscovered(StandInTag.create(card)) }
        compose.waitForState(viewModel, 30_000) { !it.reading && it.report != null }
        show(scenario, name)
    }

    private fun show(scenario: ActivityScenario<MainActivity>, name: String) {
        compose.waitForIdle()
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        println("== screen: $name\n" + texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
        val file = File("target/start-$name.png")
        scenario.onActivity {
            val view = it.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
        println("== screenshot: ${file.absolutePath}")
    }
}
