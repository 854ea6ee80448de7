/*
 * Renders the app's whole interface from one ReaderViewModel state and sends every user action
 * back to view-model methods. GarnoVioApp collects the state, shows pending messages as snackbars
 * and then clears them, and maps the system back gesture to a per-screen view-model call. It
 * composes exactly one screen for state.screen and lays a full-screen reading overlay over it
 * while state.reading is true. About 900 ms after it first composes, it asks the view model to
 * check for an update, and it shows StartupUpdateDialog whenever state.startupUpdate is non-null.
 * ReadingOverlay shows a pulsing NFC badge above a row of StageDot markers, each coloured by where
 * the current ReadStage sits in a fixed step list.
 */
package com.garnovio.app.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnovio.app.BuildConfig
import com.garnovio.app.data.UpdateRelease
import com.garnovio.app.model.ReadStage
import com.garnovio.app.ui.components.NfcWaves
import com.garnovio.app.ui.screens.AboutScreen
import com.garnovio.app.ui.screens.BridgeScreen
import com.garnovio.app.ui.screens.DocumentScreen
import com.garnovio.app.ui.screens.HistoryScreen
import com.garnovio.app.ui.screens.HomeScreen
import com.garnovio.app.ui.screens.LabScreen
import com.garnovio.app.ui.screens.ResultScreen
import com.garnovio.app.ui.screens.SavedCardsScreen
import com.garnovio.app.ui.screens.SettingsScreen
import com.garnovio.app.ui.screens.SupportScreen
import com.garnovio.app.ui.theme.canvasBg
import com.garnovio.app.ui.theme.ink
import com.garnovio.app.ui.theme.inkSecondary
import com.garnovio.app.ui.theme.mist
import com.garnovio.app.ui.theme.paper
import com.garnovio.app.ui.theme.pine
import com.garnovio.app.ui.theme.pineSoft
import kotlinx.coroutines.delay

/**
 * Root composable; the caller supplies the view model and the action that opens the system NFC
 * settings, which is passed to the home and document screens.
 */
@Composable
fun GarnoVioApp(
    viewModel: ReaderViewModel,
    onOpenNfcSettings: () -> Unit
) {
    // Every new state emission recomposes this function, and collection pauses while the lifecycle
    // is below STARTED, so updates made in the background appear on return.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current

    // Keyed on Unit, so it runs once per entry into composition; if the composable leaves
    // composition within the 900 ms wait, the coroutine is cancelled and no check is made.
    LaunchedEffect(Unit) {
        delay(900)
        viewModel.checkStartupUpdate()
    }

    // showSnackbar suspends until the snackbar is dismissed, so clearMessage runs only afterwards
    // and the message stays set while it is visible; setting the same text again before it is
    // cleared does not change the key, so no second snackbar appears.
    LaunchedEffect(state.message) {
        state.message?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearMessage()
        }
    }

    // On HOME with no read running the handler is disabled and the system handles back; while a
    // read runs it is enabled but returns at once, so back cannot interrupt a read or change
    // screens.
    BackHandler(enabled = state.reading || (state.screen != AppScreen.HOME)) {
        if (state.reading) return@BackHandler
        when (state.screen) {
            AppScreen.HOME -> Unit
            // When a document read is pending, back cancels it and leaves the next step to
            // cancelDocumentRead; only an idle document screen goes straight home.
            AppScreen.DOCUMENT -> if (state.documentInput != null) viewModel.cancelDocumentRead() else viewModel.backHome()
            AppScreen.RESULT -> viewModel.backFromResult()
            AppScreen.HISTORY, AppScreen.SAVED, AppScreen.SETTINGS -> viewModel.backHome()
            // Support is entered from settings, so back reopens settings instead of going home,
            // matching SupportScreen's own onBack.
            AppScreen.SUPPORT -> viewModel.openSettings()
            AppScreen.ABOUT -> viewModel.backFromAbout()
            AppScreen.BRIDGE -> viewModel.closeBridge()
            AppScreen.LAB -> viewModel.backHome()
        }
    }

    // 键盘弹出时不挤压布局
    val appInsets = WindowInsets.safeDrawing.exclude(WindowInsets.ime)
    // The insets exclude the IME, so the padding applied to the Box below does not shrink when the
    // keyboard opens.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = canvasBg,
        contentWindowInsets = appInsets
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart
        ) {
            // Screens are swapped rather than stacked, so a screen's remembered local state is
            // lost when state.screen moves away from it.
            when (state.screen) {
                AppScreen.HOME -> HomeScreen(
                    state = state,
                    onReadCard = viewModel::promptTapCard,
                    onOpenBridge = viewModel::openBridge,
                    onOpenHistory = viewModel::openHistory,
                    onOpenSaved = viewModel::openSavedCards,
                    onOpenLab = viewModel::openLab,
                    onOpenSettings = viewModel::openSettings,
                    onReadDocument = viewModel::openDocument,
                    onOpenNfcSettings = onOpenNfcSettings,
                    onOpenDemo = viewModel::openDemo,
                    onOpenHistoryEntry = viewModel::openHistoryEntry
                )

                // documentInput decides whether the document screen shows a pending read, the same
                // check the back handler uses.
                AppScreen.DOCUMENT -> DocumentScreen(
                    pending = state.documentInput,
                    nfcEnabled = state.nfcEnabled,
                    onStart = viewModel::startDocumentRead,
                    onCancel = viewModel::cancelDocumentRead,
                    onBack = viewModel::backHome,
                    onOpenNfcSettings = onOpenNfcSettings
                )

                AppScreen.HISTORY -> HistoryScreen(
                    history = state.history,
                    onBack = viewModel::backHome,
                    onOpen = viewModel::openHistoryEntry,
                    onDelete = viewModel::deleteHistory,
                    onClear = viewModel::clearHistory,
                    onAddToBridge = viewModel::addHistoryToBridge
                )

                AppScreen.SAVED -> SavedCardsScreen(
                    cards = state.savedCards,
                    onBack = viewModel::backHome,
                    onOpen = viewModel::openSavedCard,
                    onRename = viewModel::renameSavedCard,
                    onDelete = viewModel::deleteSavedCard,
                    onReadCard = viewModel::promptTapCard
                )

                // historyCount is taken from the size of the loaded history list rather than a
                // separate counter.
                AppScreen.SETTINGS -> SettingsScreen(
                    themeMode = state.themeMode,
                    themeStyle = state.themeStyle,
                    autoSaveHistory = state.autoSaveHistory,
                    historyCount = state.history.size,
                    ledgerCardCount = state.ledgerCardCount,
                    cardKeys = state.cardKeys,
                    onBack = viewModel::backHome,
                    onThemeMode = viewModel::setThemeMode,
                    onThemeStyle = viewModel::setThemeStyle,
                    onAutoSave = viewModel::setAutoSaveHistory,
                    onOpenHistory = viewModel::openHistory,
                    onOpenSaved = viewModel::openSavedCards,
                    onImportKeyText = viewModel::importCardKeys,
                    onImportKeyFile = viewModel::importCardKeysFrom,
                    onCheckUpdate = viewModel::checkUpdate,
                    onClearKeys = viewModel::clearCardKeys,
                    onRemoveCardKey = viewModel::removeCardKey,
                    onClearLedger = viewModel::clearLedger,
                    onAbout = viewModel::openAbout,
                    onSupport = viewModel::openSupport,
                    onOpenLab = viewModel::openLab
                )

                AppScreen.BRIDGE -> BridgeScreen(
                    status = state.bridgeStatus,
                    onBack = viewModel::closeBridge,
                    onStart = viewModel::startBridge,
                    onStop = viewModel::stopBridge
                )

                AppScreen.SUPPORT -> SupportScreen(onBack = viewModel::openSettings)

                AppScreen.ABOUT -> AboutScreen(onBack = viewModel::backFromAbout)

                AppScreen.LAB -> LabScreen(
                    report = state.labReport,
                    writeTest = state.labWriteTest,
                    error = state.labError,
                    cardKeys = state.cardKeys,
                    onBack = viewModel::backHome,
                    onWriteTestChange = viewModel::setLabWriteTest,
                    onImportKeys = viewModel::importCardKeys,
                    onImportKeysFromFile = viewModel::importCardKeysFrom,
                    onRemoveCardKey = viewModel::removeCardKey,
                    onClearCardKeys = viewModel::clearCardKeys,
                    onClear = viewModel::clearLabReport
                )

                // A RESULT screen with no report cannot be drawn.
                AppScreen.RESULT -> {
                    val report = state.report
                    if (report == null) {
                        // 结果缺失时退回首页
                        LaunchedEffect(Unit) { viewModel.backHome() }
                    } else {
                        ResultScreen(
                            report = report,
                            fromHistory = state.reportFromHistory,
                            showFullPan = state.showFullPan,
                            savedName = state.savedName,
                            onBack = viewModel::backFromResult,
                            onToggleFullPan = viewModel::togglePan,
                            onSave = viewModel::saveCurrentCard,
                            onSaveNote = viewModel::saveTransactionNote,
                            onAddToBridge = viewModel::addCurrentToBridge,
                            onCopy = viewModel::copyText
                        )
                    }
                }
            }

            // The overlay is the Box's last child, so it draws above whichever screen is showing.
            // isDocument is true whenever documentInput is set, which also picks the step list.
            if (state.reading) {
                ReadingOverlay(state, isDocument = state.documentInput != null)
            }

        }
    }

    // The dialog sits outside the Scaffold and appears over any screen, including the reading
    // overlay, as long as startupUpdate is non-null.
    state.startupUpdate?.let { release ->
        val onDownload = remember(context, release, viewModel) {
            {
                // runCatching swallows failures such as no app being able to open the URL;
                // dismissStartupUpdate still runs, so the dialog closes either way.
                runCatching {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(release.downloadUrl))
                    )
                }
                viewModel.dismissStartupUpdate()
            }
        }
        // The method reference is remembered so that dismissing by the button or by tapping
        // outside uses one stable callback.
        val onDismiss = remember(viewModel) { viewModel::dismissStartupUpdate }
        StartupUpdateDialog(
            release = release,
            onDownload = onDownload,
            onDismiss = onDismiss
        )
    }
}

/**
 * Dialog text for a found release: the title, the version line, the size and source, the build id
 * and up to four notes, followed by a fixed note about what the startup check reads.
 */
@Composable
private fun StartupUpdateDialog(
    release: UpdateRelease,
    onDownload: () -> Unit,
    onDismiss: () -> Unit
) {
    // The rebuild wording is used only when versionCode equals this build's. Any other code gets
    // the new-version wording.
    val sameVersion = release.versionCode == BuildConfig.VERSION_CODE
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = paper,
        title = {
            Text(
                text = if (sameVersion) {
                    "发现 ${release.versionName} 的新构建"
                } else {
                    "发现新版本 ${release.versionName}"
                },
                color = ink
            )
        },
        text = {
            Column {
                val versionText = if (sameVersion) {
                    "公开构建已更新，版本号仍是 ${release.versionName} (${release.versionCode})"
                } else {
                    "当前版本低于公开版本 ${release.versionName} (${release.versionCode})"
                }
                // The parts are joined with " · ", and the size part is left out when sizeBytes is
                // null; with a 3,145,728-byte file the middle part reads "3.0 MB".
                val metadata = buildString {
                    append(versionText)
                    release.sizeBytes?.let { append(" · ${formatUpdateSize(it)}") }
                    append(" · 来源：${release.source.label}")
                }
                Text(
                    text = metadata,
                    color = ink,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The build id line and its spacer appear only when buildId is non-null and not
                // blank.
                release.buildId?.takeIf { it.isNotBlank() }?.let { buildId ->
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "构建标识：$buildId",
                        color = mist,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // With no notes, neither the notes nor their spacer are drawn, so the version text
                // leads straight into the fixed footer.
                if (release.notes.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(10.dp))
                    // At most the first four notes are shown; any further ones are dropped without
                    // a marker.
                    release.notes.take(4).forEach { note ->
                        Text(
                            "· $note",
                            color = inkSecondary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = "启动时只读取版本清单，不上传卡片数据。下载后请核对 SHA-256；同一构建只提示一次，也可在设置中再次检查。",
                    color = mist,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onDownload) { Text("下载") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("稍后") }
        }
    )
}

/**
 * At 1,048,576 bytes or more, the result is megabytes with one decimal: 1,572,864 gives "1.5 MB".
 * Below that, integer division truncates to whole kilobytes: 524,288 gives "512 KB" and anything
 * under 1,024 gives "0 KB". String.format uses the default locale, so some locales show a comma as
 * the decimal mark.
 */
private fun formatUpdateSize(bytes: Long): String = when {
    bytes >= 1024 * 1024 -> String.format("%.1f MB", bytes / 1024.0 / 1024.0)
    else -> "%d KB".format(bytes / 1024)
}

/**
 * Full-screen progress view shown while a card or document is being read; all of its content comes
 * from the state and the isDocument flag.
 */
@Composable
private fun ReadingOverlay(
    state: ReaderUiState,
    isDocument: Boolean
) {
    val transition = rememberInfiniteTransition(label = "reading-pulse")
    // The scale runs from 0.94 to 1.06 in 900 ms and then reverses, so one full grow-and-shrink
    // cycle takes 1.8 s.
    val pulse by transition.animateFloat(
        initialValue = 0.94f,
        targetValue = 1.06f,
        animationSpec = infiniteRepeatable(
            animation = tween(900),
            repeatMode = RepeatMode.Reverse
        ),
        label = "reading-scale"
    )
    // An empty, indication-free click handler consumes taps on the overlay, so the screen
    // underneath cannot be operated during a read.
    val tapBlocker = remember { MutableInteractionSource() }
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .clickable(
                interactionSource = tapBlocker,
                indication = null,
                onClick = {}
            ),
        color = canvasBg
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // graphicsLayer comes after clip and background, so the pulse scales only the waves
            // inside while the 148 dp circle keeps its size.
            Box(
                modifier = Modifier
                    .size(148.dp)
                    .clip(CircleShape)
                    .background(pineSoft)
                    .graphicsLayer(
                        scaleX = pulse,
                        scaleY = pulse
                    ),
                contentAlignment = Alignment.Center
            ) {
                NfcWaves(
                    modifier = Modifier.size(86.dp)
                )
            }
            Spacer(modifier = Modifier.height(28.dp))
            Text(
                text = if (isDocument) "正在读取证件" else "正在读卡",
                color = ink,
                style = MaterialTheme.typography.headlineSmall
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Until the reader reports any progress text, a blank value shows the waiting-for-card
            // line instead.
            Text(
                text = state.progress.ifBlank { "正在等待卡片…" },
                color = inkSecondary,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(22.dp))
            // No progress value is passed, so the bar is indeterminate and does not track the
            // stage dots.
            LinearProgressIndicator(
                modifier = Modifier
                    .size(width = 196.dp, height = 6.dp)
                    .clip(RoundedCornerShape(50)),
                color = pine,
                trackColor = pineSoft
            )
            Spacer(modifier = Modifier.height(26.dp))
            // Documents go through four steps and cards through five; the card list has separate
            // transit and payment stages, the document list has one document stage.
            val steps = if (isDocument) {
                listOf(
                    "连接" to ReadStage.CONNECTING,
                    "识别" to ReadStage.IDENTIFYING,
                    "证件认证" to ReadStage.READING_DOCUMENT,
                    "整理" to ReadStage.PARSING
                )
            } else {
                listOf(
                    "连接" to ReadStage.CONNECTING,
                    "识别" to ReadStage.IDENTIFYING,
                    "交通卡" to ReadStage.READING_TRANSIT,
                    "银行卡" to ReadStage.READING_PAYMENT,
                    "整理" to ReadStage.PARSING
                )
            }
            // Each dot gets the full order so it can compare its own position with the current
            // stage.
            val order = steps.map { it.second }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                steps.forEach { (label, stage) ->
                    StageDot(label, state.stage, stage, order)
                }
            }
            Spacer(modifier = Modifier.height(26.dp))
            val hold = if (isDocument) "请保持证件贴合手机背面，不要移动"
                       else "请保持卡片贴合手机背面，不要移动"
            Text(
                text = hold,
                color = mist,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = if (isDocument) "BAC 认证与机读区读取通常需要 2–5 秒"
                       else "读取通常需要 1–3 秒，银行卡应用会稍慢",
                color = mist,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Draws one step marker: earlier steps are solid with a secondary label, the current step is
 * larger and fully accented, and later steps are faded.
 */
@Composable
private fun StageDot(
    label: String,
    current: ReadStage,
    stage: ReadStage,
    order: List<ReadStage>
) {
    // A current stage missing from this list maps to index 0, so the first step shows as active,
    // for example before any listed stage has started. Each stage passed here comes from order, so
    // stageIndex always finds a real position.
    val currentIndex = order.indexOf(current).let { if (it < 0) 0 else it }
    val stageIndex = order.indexOf(stage).let { if (it < 0) 0 else it }
    // Worked case for a card read at READING_PAYMENT: currentIndex is 3, so the connect, identify
    // and transit dots (0 to 2) are done, the bank-card dot is active, and the sort dot (4) stays
    // faded.
    val done = stageIndex < currentIndex
    val active = stageIndex == currentIndex
    val (colorDot, colorLabel) = when {
        done -> Pair(pine, inkSecondary)
        active -> Pair(pine, pine)
        else -> Pair(mist.copy(alpha = 0.45f), mist.copy(alpha = 0.6f))
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Only the active dot grows, from 5 dp to 7 dp. Column centring keeps the labels aligned
        // below the dots.
        Box(
            modifier = Modifier
                .size(if (active) 7.dp else 5.dp)
                .clip(CircleShape)
                .background(colorDot)
        )
        Spacer(modifier = Modifier.height(5.dp))
        Text(
            text = label,
            color = colorLabel,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
