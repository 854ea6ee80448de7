/*
 * Holds the whole UI as one ReaderUiState in a MutableStateFlow, and both main-thread calls and IO
 * coroutines change it only through update. Card reads, source reads and lab probes share the busy
 * flag and claim it before they launch their work, so only one of them runs at a time. Reports
 * from readTag go through trip merging, the transaction ledger and, when auto-save is on, the
 * history store. Only then does the screen switch to RESULT, with a return screen based on where
 * the tap happened. The LAN bridge is a server plus a job that copies its status into state;
 * startBridge creates both and stopBridge tears both down.
 */
package com.garnovio.app.ui

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.nfc.Tag
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garnovio.app.BuildConfig
import com.garnovio.app.bridge.BridgeCard
import com.garnovio.app.bridge.BridgeStatus
import com.garnovio.app.bridge.NfcBridgeServer
import com.garnovio.app.data.BankBins
import com.garnovio.app.data.DemoCard
import com.garnovio.app.data.DemoCards
import com.garnovio.app.data.HistoryEntry
import com.garnovio.app.data.HistoryStore
import com.garnovio.app.data.SavedCard
import com.garnovio.app.data.SavedCardStore
import com.garnovio.app.data.SettingsStore
import com.garnovio.app.data.ThemeMode
import com.garnovio.app.data.ThemeStyle
import com.garnovio.app.data.TransactionLedgerStore
import com.garnovio.app.data.TransitDatabase
import com.garnovio.app.data.UpdateCheckResult
import com.garnovio.app.data.UpdateChecker
import com.garnovio.app.data.buildDiagnosticText
import com.garnovio.app.model.CardCategory
import com.garnovio.app.model.DocumentInput
import com.garnovio.app.model.ReadReport
import com.garnovio.app.model.ReadStage
import com.garnovio.app.model.mergeTrips
import com.garnovio.app.protocol.CardKeyStore
import com.garnovio.app.protocol.CardReader
import com.garnovio.app.protocol.CardTransport
import com.garnovio.app.protocol.IsoDepTransport
import com.garnovio.app.protocol.LabProbe
import com.garnovio.app.protocol.PublicKeyLibrary
import com.garnovio.app.protocol.SourceCardReader
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 返回时要显示的屏幕：已保存页保持不变，其余一级页面回到首页。
 */
internal fun ReaderUiState.resultReturnScreen(): AppScreen {
    // RESULT also maps to HOME, so a result never returns to another result. Screens not listed
    // here, such as HISTORY or LAB, return to themselves: an entry opened from the history list
    // goes back to that list.
    return when (screen) {
        AppScreen.HOME,
        AppScreen.DOCUMENT,
        AppScreen.SETTINGS,
        AppScreen.ABOUT -> AppScreen.HOME

        AppScreen.RESULT -> AppScreen.HOME
        AppScreen.SAVED -> AppScreen.SAVED
        else -> screen
    }
}

/**
 * Runs mergeTrips over the report's own transactions and over each variant's list and copies every
 * other field unchanged. The card-read, demo, history and saved-card paths call it before they
 * show a report.
 */
internal fun ReadReport.withMergedTrips(): ReadReport = copy(
    transactions = mergeTrips(transactions),
    variants = variants.map { variant ->
        variant.copy(
            transactions = mergeTrips(variant.transactions),
        )
    },
)

/**
 * 应用状态中枢：调用数据库、存储与协议层，把结果交给界面渲染。
 */
class ReaderViewModel(application: Application) : AndroidViewModel(application) {

    // startBridge sets bridgeJob and bridgeServer together; stopBridge or a failed bind clears
    // them together. A non-null server is what marks the bridge as running.
    private var bridgeJob: Job? = null
    private var bridgeServer: NfcBridgeServer? = null
    // The database opens on first use, by a card read or a lab probe, not when the view model is
    // built.
    private val database by lazy { TransitDatabase.get(application) }
    private val bankBins by lazy { BankBins.fromAssets(application, true, true) }
    private val historyStore = HistoryStore(application)
    private val appContext: Context = application
    internal val savedCardStore = SavedCardStore(application)
    internal val ledgerStore = TransactionLedgerStore(application)
    private val settingsStore = SettingsStore(application)
    // Allows one read at a time. readTag, readSourceTag and runLabProbe claim it with
    // compareAndSet; openDemo and openDocument only check it and back off.
    private val busy = AtomicBoolean(false)
    // Makes checkStartupUpdate act once per view model instance: only the first call flips it and
    // goes on.
    private val startupUpdateChecked = AtomicBoolean(false)

    // The stores are read synchronously while the view model is constructed, so history,
    // ledger-enriched saved cards, settings and keys are present in the first value the UI
    // collects. The field is internal so the helper classes in this package can update it.
    internal val _state = MutableStateFlow(
        ReaderUiState(
            history = historyStore.load(),
            savedCards = withLedger(savedCardStore.load()),
            themeMode = settingsStore.themeMode(),
            themeStyle = settingsStore.themeStyle(),
            autoSaveHistory = settingsStore.autoSaveHistory(),
            cardKeys = CardKeyStore.load(application),
            ledgerCardCount = ledgerStore.cardCount(),
        ),
    )
    val state: StateFlow<ReaderUiState> = _state.asStateFlow()

    /**
     * 本机累计流水回填：把累计账本里属于这些卡片的交易补进各自的报告。
     * 按位置对应；回填失败或无对应项时保留原报告。
     */
    internal fun withLedger(cards: List<SavedCard>): List<SavedCard> {
        // An empty list comes back as is, without a call to the ledger.
        if (cards.isEmpty()) return cards
        // The ledger receives the reports in card order; any exception falls back to the unchanged
        // reports.
        val enriched = runCatching { ledgerStore.overlayReports(cards.map { it.report }) }
            .getOrElse { cards.map { it.report } }
        return cards.mapIndexed { index, card ->
            val accumulated = enriched.getOrElse(index) { card.report }
            // Reference equality keeps the original SavedCard when the ledger handed back the very
            // same report object, so only changed cards are copied.
            if (accumulated === card.report) card else card.copy(report = accumulated)
        }
    }

    fun refreshNfc(supported: Boolean, enabled: Boolean) {
        _state.update { it.copy(nfcSupported = supported, nfcEnabled = enabled) }
    }

    fun checkStartupUpdate() {
        if (!startupUpdateChecked.compareAndSet(false, true)) return
        viewModelScope.launch {
            // A thrown exception becomes null and ends the coroutine with no message; a Failed
            // result, by contrast, still reaches the notice below.
            val result = runCatching {
                UpdateChecker.check(
                    BuildConfig.VERSION_CODE,
                    BuildConfig.UPDATE_CHANNEL,
                    UpdateChecker.expectedPackage(),
                    BuildConfig.BUILD_ID,
                    BuildConfig.BUILD_TIME,
                )
            }.getOrNull() ?: return@launch
            when (result) {
                is UpdateCheckResult.Available -> {
                    // The release counts as already prompted if the stored prompt key matches it.
                    // It also counts if it has no build id and its version code is not above the
                    // last dismissed code: a dismissed 120 hides 118 or 120 but not 121.
                    val prompted = settingsStore.promptedUpdateKey() == result.release.promptKey ||
                        (result.release.buildId.isNullOrBlank() &&
                            result.release.versionCode <= settingsStore.promptedUpdateCode())
                    if (!prompted) {
                        _state.update { it.copy(startupUpdate = result.release) }
                    }
                }
                is UpdateCheckResult.UpToDate -> maybeShowStartupNotice(
                    result.latest?.let {
                        "启动检查更新：已是最新 ${it.versionName} (${it.versionCode})"
                    } ?: "启动检查更新：已是最新版本",
                )
                is UpdateCheckResult.Failed -> maybeShowStartupNotice(
                    "启动检查更新失败，可在设置中重试",
                )
            }
        }
    }

    private fun maybeShowStartupNotice(text: String) {
        // Each notice shows at most once per build id, because the id is stored before the message
        // goes out.
        if (settingsStore.startupNoticeBuildId() == BuildConfig.BUILD_ID) return
        settingsStore.saveStartupNoticeBuildId(BuildConfig.BUILD_ID)
        showMessage(text)
    }

    fun dismissStartupUpdate() {
        // With no pending release there is nothing to dismiss. Saving both the code and the key
        // makes either check in checkStartupUpdate treat this release as prompted next time.
        val release = _state.value.startupUpdate ?: return
        settingsStore.savePromptedUpdateCode(release.versionCode)
        settingsStore.savePromptedUpdateKey(release.promptKey)
        _state.update { it.copy(startupUpdate = null) }
    }

    /** 设置页手动检查更新；结果带各更新源的状态，由设置页显示。 */
    suspend fun checkUpdate(): UpdateCheckResult = UpdateChecker.check(
        BuildConfig.VERSION_CODE,
        BuildConfig.UPDATE_CHANNEL,
        UpdateChecker.expectedPackage(),
        BuildConfig.BUILD_ID,
        BuildConfig.BUILD_TIME,
    )

    fun readTag(transport: CardTransport) {
        // On the document screen, taps are dropped until input is entered. The transport is closed
        // on every early return, since the read never takes it over.
        if (_state.value.screen == AppScreen.DOCUMENT && _state.value.documentInput == null) {
            transport.close()
            return
        }
        val document = _state.value.documentInput
        // Document reads need an IsoDep transport; any other kind is closed and the user is asked
        // to tap again.
        if (document != null && transport !is IsoDepTransport) {
            transport.close()
            showMessage("证件读取需要 ISO-DEP 卡片，请重新贴证或返回首页。")
            return
        }
        if (!busy.compareAndSet(false, true)) {
            transport.close()
            return
        }
        // This is sampled before launch, so the result goes to the bridge only if a scan request
        // was waiting when the card was tapped.
        val bridgeWaiting = bridgeServer?.isWaitingForCard() == true
        if (bridgeWaiting) bridgeServer?.markReading()
        // Clears the old report, the full-PAN toggle and the message so the read starts from a
        // blank result.
        _state.update {
            it.copy(
                reading = true,
                stage = ReadStage.CONNECTING,
                progress = "正在连接卡片…",
                report = null,
                reportFromHistory = false,
                showFullPan = false,
                message = null,
            )
        }
        viewModelScope.launch(Dispatchers.IO) {
            // Any exception from CardReader turns into a null report and takes the failure branch.
            // Each progress event updates the stage and keeps the previous text when the event's
            // message is blank.
            val rawReport = runCatching {
                CardReader(
                    transport,
                    database,
                    document = document,
                    bankBins = bankBins,
                    experimental = BuildConfig.EXPERIMENTAL,
                    cardKeys = importedKeys(),
                ).read { event ->
                    _state.update { s ->
                        s.copy(
                            stage = event.stage,
                            progress = event.message.ifBlank { s.progress },
                        )
                    }
                }
            }.getOrNull()
            val report = rawReport?.withMergedTrips()
            if (report == null) {
                // On failure, busy is released first; then a waiting bridge request is failed and
                // the error is shown.
                busy.set(false)
                if (bridgeWaiting) bridgeServer?.failPending("read-failed")
                _state.update {
                    it.copy(
                        reading = false,
                        stage = ReadStage.ERROR,
                        progress = "",
                        message = "读卡失败，请重新贴卡",
                    )
                }
                return@launch
            }
            if (bridgeWaiting) {
                // The bridge gets the trip-merged report from before the ledger merge below.
                bridgeServer?.deliver(bridgeCardOf(report))
            }
            // History is written only when auto-save is on, for a non-demo card that matched at
            // least one protocol and is not in the DOCUMENT category.
            val shouldSave = _state.value.autoSaveHistory && !report.demo &&
                report.identity.protocols.isNotEmpty() &&
                report.identity.category != CardCategory.DOCUMENT
            // 需要保存或带有交易时并入本机交易累计；失败则沿用原报告。
            val merged = if (shouldSave || report.transactions.isNotEmpty()) {
                runCatching { ledgerStore.mergeReport(report) }.getOrDefault(report)
            } else {
                report
            }
            val history = if (!shouldSave) {
                _state.value.history
            } else {
                // The store returns the updated list; on failure the list already in state stays.
                runCatching { historyStore.add(merged) }.getOrElse { _state.value.history }
            }
            // The count is re-read after the merge so it reflects it; if the read fails, the old
            // count stays.
            val ledgerCardCount = runCatching { ledgerStore.cardCount() }.getOrElse { _state.value.ledgerCardCount }
            // returnScreen is worked out from the screen still showing at this point, the one
            // where the card was tapped.
            _state.update {
                it.copy(
                    screen = AppScreen.RESULT,
                    reading = false,
                    stage = ReadStage.DONE,
                    progress = "",
                    report = merged,
                    reportFromHistory = false,
                    returnScreen = it.resultReturnScreen(),
                    showFullPan = false,
                    history = history,
                    savedId = null,
                    savedName = null,
                    documentInput = null,
                    ledgerCardCount = ledgerCardCount,
                )
            }
            // busy is released only after the result is in state, so a new tap cannot start a read
            // before this one is shown.
            busy.set(false)
        }
    }

    /** 通过系统 Tag 读取公开源数据；证件读取不走此路径。 */
    fun readSourceTag(tag: Tag) {
        // Uses the same gates as readTag, but there is no transport to close, so rejected taps
        // just return.
        if (_state.value.screen == AppScreen.DOCUMENT && _state.value.documentInput == null) return
        if (_state.value.documentInput != null) {
            showMessage("证件读取需要 ISO-DEP 卡片，请重新贴证或返回首页。")
            return
        }
        if (!busy.compareAndSet(false, true)) return
        val bridgeWaiting = bridgeServer?.isWaitingForCard() == true
        if (bridgeWaiting) bridgeServer?.markReading()
        _state.update {
            it.copy(
                reading = true,
                stage = ReadStage.CONNECTING,
                progress = "正在读取公开源数据…",
                report = null,
                reportFromHistory = false,
                showFullPan = false,
                message = null,
            )
        }
        viewModelScope.launch(Dispatchers.IO) {
            // Any exception yields null and takes the failure branch. The report is used as built,
            // with no ledger merge, and ledgerCardCount is left as it was.
            val report = runCatching { SourceCardReader.buildReport(tag) }.getOrNull()
            if (report == null) {
                busy.set(false)
                if (bridgeWaiting) bridgeServer?.failPending("read-failed")
                _state.update {
                    it.copy(
                        reading = false,
                        stage = ReadStage.ERROR,
                        progress = "",
                        message = "读取源数据失败，请重新贴卡",
                    )
                }
                return@launch
            }
            if (bridgeWaiting) {
                bridgeServer?.deliver(bridgeCardOf(report))
            }
            // 源数据读取结果不写入历史记录。
            _state.update {
                it.copy(screen = AppScreen.RESULT, reading = false, stage = ReadStage.DONE, progress = "",
                    report = report, reportFromHistory = false, returnScreen = it.resultReturnScreen(),
                    showFullPan = false, savedId = null, savedName = null, documentInput = null)
            }
            busy.set(false)
        }
    }

    fun openDemo(card: DemoCard) {
        // A running read wins and the demo is dropped; demos never claim busy themselves.
        if (busy.get()) return
        val report = DemoCards.create(card).withMergedTrips()
        _state.update {
            it.copy(screen = AppScreen.RESULT, reading = false, report = report, reportFromHistory = false,
                returnScreen = it.resultReturnScreen(), showFullPan = false, savedId = null, savedName = null)
        }
    }

    fun openHistoryEntry(entry: HistoryEntry) {
        val baseReport = entry.report()
        // If the ledger overlay fails, the stored report is shown; reportFromHistory marks the
        // result as opened from history.
        val report = runCatching { ledgerStore.overlayReport(baseReport, false) }
            .getOrDefault(baseReport)
            .withMergedTrips()
        _state.update {
            it.copy(screen = AppScreen.RESULT, report = report, reportFromHistory = true,
                returnScreen = it.resultReturnScreen(), showFullPan = false, savedId = null, savedName = null)
        }
    }

    /** 读卡由贴卡触发：回到首页，提示贴卡，NFC 未开启时先提示开启。 */
    fun promptTapCard() {
        // backHome also stops the bridge when called from the bridge screen. The hint depends on
        // the NFC state last passed to refreshNfc.
        backHome()
        showMessage(if (_state.value.nfcEnabled) "请将卡片贴在手机背面" else "请先开启 NFC，再贴卡读取")
    }

    fun openHistory() {
        viewModelScope.launch(Dispatchers.IO) {
            // The screen changes only after the reload finishes; a failed load shows the list
            // already in state.
            val latest = runCatching { historyStore.load() }.getOrElse { _state.value.history }
            _state.update { it.copy(screen = AppScreen.HISTORY, history = latest) }
        }
    }

    fun openSavedCards() {
        viewModelScope.launch(Dispatchers.IO) {
            // A failed load keeps the list already in state, and a failed overlay keeps the
            // reloaded list; the screen switches only afterwards.
            val latest = runCatching { savedCardStore.load() }.getOrElse { _state.value.savedCards }
            val enriched = runCatching { withLedger(latest) }.getOrElse { latest }
            _state.update { it.copy(screen = AppScreen.SAVED, savedCards = enriched) }
        }
    }

    // ---- 证件读取 ----

    fun openDocument() {
        // The screen opens with documentInput cleared, so readTag and readSourceTag drop taps
        // until startDocumentRead supplies input.
        if (busy.get()) return
        _state.update {
            it.copy(screen = AppScreen.DOCUMENT, report = null, reportFromHistory = false, showFullPan = false,
                savedId = null, savedName = null, documentInput = null)
        }
    }

    fun startDocumentRead(input: DocumentInput) {
        // Once input is set, the next tap is read as a document, and readTag accepts only IsoDep
        // transports.
        _state.update { it.copy(documentInput = input, message = null) }
    }

    fun cancelDocumentRead() {
        _state.update { it.copy(documentInput = null) }
    }

    fun openSavedCard(card: SavedCard) {
        // If the ledger overlay fails, the stored report is used.
        val enriched = runCatching { ledgerStore.overlayReport(card.report) }.getOrDefault(card.report)
            .withMergedTrips()
        // Setting savedId and savedName makes a later saveCurrentCard rename this card instead of
        // saving a new one, and backFromResult returns to SAVED.
        _state.update {
            it.copy(screen = AppScreen.RESULT, report = enriched, reportFromHistory = false,
                returnScreen = AppScreen.SAVED, showFullPan = false, savedId = card.id, savedName = card.name)
        }
    }

    fun saveCurrentCard(name: String) {
        // The report and savedId are read now, before the coroutine starts, so the save uses what
        // was showing at call time; demo reports are never saved.
        val current = _state.value.report ?: return
        if (current.demo) return
        val savedId = _state.value.savedId
        viewModelScope.launch(Dispatchers.IO) {
            SaveCurrentCardAction(current, this@ReaderViewModel, savedId, name)()
        }
    }

    fun saveTransactionNote(fingerprint: String, note: String?) {
        val current = _state.value.report ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // setNote returns the updated report. A null result, including one from a thrown
            // exception, ends with a failure message and no other change.
            val updated = runCatching { ledgerStore.setNote(current, fingerprint, note) }.getOrNull()
            if (updated == null) {
                _state.update { it.copy(message = "备注保存失败") }
                return@launch
            }
            _state.update { state ->
                // 当前打开的已保存卡片同步换成更新后的报告。
                val cards = state.savedCards.map { card ->
                    if (card.id == state.savedId) card.copy(report = updated) else card
                }
                state.copy(
                    report = updated,
                    savedCards = cards,
                    message = if (note.isNullOrBlank()) "已删除备注" else "备注已保存到本机",
                )
            }
        }
    }

    fun clearLedger() {
        viewModelScope.launch(Dispatchers.IO) {
            // The count is set to zero directly instead of being re-read from the ledger.
            ledgerStore.clear()
            _state.update { it.copy(ledgerCardCount = 0, message = "已清空本机交易累计") }
        }
    }

    fun renameSavedCard(id: String, name: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // rename returns the updated list, which then gets the ledger overlay; on failure the
            // list already in state stays.
            val cards = runCatching { withLedger(savedCardStore.rename(id, name)) }
                .getOrElse { _state.value.savedCards }
            _state.update {
                it.copy(
                    savedCards = cards,
                    savedName = if (it.savedId == id) name else it.savedName,
                )
            }
        }
    }

    fun deleteSavedCard(id: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val cards = runCatching { withLedger(savedCardStore.delete(id)) }
                .getOrElse { _state.value.savedCards }
            // If the deleted card is the open one, its id and name are cleared so a later save
            // creates a new card.
            _state.update {
                it.copy(
                    savedCards = cards,
                    savedId = if (it.savedId == id) null else it.savedId,
                    savedName = if (it.savedId == id) null else it.savedName,
                )
            }
        }
    }

    fun openSettings() = _state.update { it.copy(screen = AppScreen.SETTINGS) }

    /** 只进入桥接页；监听要等用户在页内点「开始」。 */
    fun openBridge() = _state.update { it.copy(screen = AppScreen.BRIDGE) }

    fun startBridge() {
        // The server is stored before the launch, so a call made while the bridge is binding or
        // running returns here.
        if (bridgeServer != null) return
        val server = NfcBridgeServer()
        bridgeServer = server
        bridgeJob = viewModelScope.launch {
            // Binding opens a server socket, so it runs off the main thread.
            val started = withContext(Dispatchers.IO) { runCatching { server.start() } }
            started.exceptionOrNull()?.let { error ->
                // A failed bind leaves no server behind, so the next start tries again.
                bridgeServer = null
                bridgeJob = null
                _state.update { it.copy(bridgeStatus = BridgeStatus(error = error.message)) }
                return@launch
            }
            // Suspends here for the life of the job and copies each status into state until
            // stopBridge cancels it.
            FollowBridgeStatusAction(server, this@ReaderViewModel)()
        }
    }

    fun stopBridge() {
        // The status job is cancelled before the server stops, so no status from the stopping
        // server lands after the reset to a default BridgeStatus below.
        bridgeJob?.cancel()
        bridgeJob = null
        bridgeServer?.stop()
        bridgeServer = null
        _state.update { it.copy(bridgeStatus = BridgeStatus()) }
    }

    fun closeBridge() {
        stopBridge()
        backHome()
    }

    // History entries go to the bridge with trips merged but without the ledger overlay that
    // openHistoryEntry applies.
    fun addHistoryToBridge(entry: HistoryEntry) = addToBridge(entry.report().withMergedTrips())

    fun addCurrentToBridge() {
        _state.value.report?.let(::addToBridge)
    }

    /**
     * 把卡片交给正在运行的桥接：有等待中的 /scan 就直接回应，否则成为 /last。
     */
    private fun addToBridge(report: ReadReport) {
        // With no server, the user is told to start the bridge first; showMessage returns Unit,
        // which is what this return needs.
        val server = bridgeServer ?: return showMessage("桥接未开启，请先在局域网桥接页开始")
        // deliver reports whether a waiting request took the card, and that decides which message
        // is shown.
        val answered = server.deliver(bridgeCardOf(report))
        showMessage(if (answered) "已发送给等待中的电脑" else "已设为桥接的最近一张卡片")
    }

    // The text is the same diagnostic text that copyText puts on the clipboard.
    private fun bridgeCardOf(report: ReadReport) = BridgeCard(
        title = report.identity.title,
        category = report.identity.category.display,
        text = buildDiagnosticText(report, report.transactions, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE),
        scannedAt = report.scannedAtEpochMs,
        partial = report.partial,
    )

    fun openLab() = _state.update { it.copy(screen = AppScreen.LAB) }

    fun setLabWriteTest(enabled: Boolean) = _state.update { it.copy(labWriteTest = enabled) }

    /** 实验室页打开时，贴卡交给深度探测而不是普通读卡。 */
    fun isLabActive(): Boolean = _state.value.screen == AppScreen.LAB

    fun clearLabReport() = _state.update { it.copy(labReport = null, labError = null) }

    // ---- 本机密钥库：用户导入的密钥，供读卡与深度探测使用 ----

    private fun importedKeys(): List<PublicKeyLibrary.Key> = CardKeyStore.keysFor(appContext)

    /** 从文本导入密钥，返回新增数量。 */
    fun importCardKeys(text: String): Int {
        // add returns how many keys were new. The list is then reloaded from the store so state
        // matches what was saved.
        val added = CardKeyStore.add(appContext, text)
        _state.update {
            it.copy(
                cardKeys = CardKeyStore.load(appContext),
                message = if (added > 0) "已导入 $added 把密钥，仅保存在本机"
                else "未识别到 12 位十六进制密钥",
            )
        }
        return added
    }

    /** 从文件 Uri 读取文本并导入密钥。 */
    fun importCardKeysFrom(uri: Uri): Int {
        // A missing stream, a read exception or blank content all end with the failure message and
        // a return of zero. The file is read on the calling thread.
        val content = runCatching {
            appContext.contentResolver.openInputStream(uri)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }
        }.getOrNull()
        if (content.isNullOrBlank()) {
            _state.update { it.copy(message = "密钥文件读取失败") }
            return 0
        }
        return importCardKeys(content)
    }

    fun removeCardKey(index: Int) {
        // The index refers to the key list as last loaded into cardKeys.
        CardKeyStore.removeAt(appContext, index)
        _state.update { it.copy(cardKeys = CardKeyStore.load(appContext)) }
    }

    fun clearCardKeys() {
        CardKeyStore.clear(appContext)
        _state.update { it.copy(cardKeys = emptyList(), message = "已清空本机密钥") }
    }

    /** 深度探测：把 NFC 标签交给实验室探测，写入测试需显式开启。 */
    fun runLabProbe(tag: Tag) {
        // A probe runs only while the lab screen is showing, and never alongside a card read,
        // since busy is shared.
        if (!isLabActive()) return
        if (!busy.compareAndSet(false, true)) return
        // The write-test switch is read once here, so toggling it during a probe does not change
        // that probe.
        val withWrite = _state.value.labWriteTest
        _state.update {
            it.copy(
                reading = true,
                stage = ReadStage.IDENTIFYING,
                progress = if (withWrite) "深度探测并执行写入恢复测试…" else "深度探测中，请保持卡片贴合…",
                labError = null,
                message = null,
            )
        }
        viewModelScope.launch(Dispatchers.IO) {
            val report = runCatching {
                LabProbe(tag, writeTest = withWrite, extraKeys = importedKeys(), db = database).run()
            }.getOrNull()
            // Here busy is released before the result reaches state, on success and failure alike.
            busy.set(false)
            // A failed probe keeps the previous lab report on screen and sets labError instead.
            _state.update {
                it.copy(
                    reading = false,
                    stage = if (report != null) ReadStage.DONE else ReadStage.ERROR,
                    progress = "",
                    labReport = report ?: it.labReport,
                    labError = if (report == null) "深度探测失败，请重新贴卡" else null,
                )
            }
        }
    }

    fun setThemeMode(mode: ThemeMode) {
        // The setting is persisted before the state changes, and the two setters below follow the
        // same order.
        settingsStore.saveThemeMode(mode)
        _state.update { it.copy(themeMode = mode) }
    }

    fun setThemeStyle(style: ThemeStyle) {
        settingsStore.saveThemeStyle(style)
        _state.update { it.copy(themeStyle = style) }
    }

    fun setAutoSaveHistory(enabled: Boolean) {
        settingsStore.saveAutoSaveHistory(enabled)
        _state.update { it.copy(autoSaveHistory = enabled) }
    }

    fun openSupport() = _state.update { it.copy(screen = AppScreen.SUPPORT) }

    // aboutReturn remembers only SETTINGS; About opened from anywhere else goes back to HOME.
    fun openAbout() = _state.update {
        it.copy(
            aboutReturn = if (it.screen == AppScreen.SETTINGS) AppScreen.SETTINGS else AppScreen.HOME,
            screen = AppScreen.ABOUT,
        )
    }

    fun backFromAbout() = _state.update {
        it.copy(screen = it.aboutReturn, aboutReturn = AppScreen.HOME)
    }

    fun backHome() {
        // Leaving the bridge screen this way stops the bridge; when leaving other screens, it
        // keeps running.
        if (_state.value.screen == AppScreen.BRIDGE) stopBridge()
        _state.update {
            it.copy(screen = AppScreen.HOME, report = null, reportFromHistory = false, aboutReturn = AppScreen.HOME,
                showFullPan = false, savedId = null, savedName = null, documentInput = null)
        }
    }

    fun backFromResult() {
        // returnScreen was set when the result opened: SAVED for saved cards, otherwise the value
        // from resultReturnScreen.
        val target = _state.value.returnScreen
        _state.update {
            it.copy(screen = target, report = null, reportFromHistory = false, showFullPan = false,
                savedId = null, savedName = null, documentInput = null)
        }
    }

    fun togglePan() = _state.update { it.copy(showFullPan = !it.showFullPan) }

    /** 把当前结果的诊断文本复制到剪贴板。 */
    fun copyText() {
        val report = _state.value.report ?: return
        val text = buildDiagnosticText(report, report.transactions, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        // If the clipboard service is missing, the method ends silently without the confirmation
        // message.
        val clipboard = appContext.getSystemService(ClipboardManager::class.java) ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText(report.identity.title, text))
        showMessage("已复制诊断文本")
    }

    fun deleteHistory(id: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // delete returns the remaining entries; on failure the list already in state stays.
            val latest = runCatching { historyStore.delete(id) }.getOrElse { _state.value.history }
            _state.update { it.copy(history = latest) }
        }
    }

    fun clearHistory() {
        viewModelScope.launch(Dispatchers.IO) {
            val latest = runCatching { historyStore.clear() }.getOrDefault(emptyList())
            _state.update { it.copy(history = latest) }
        }
    }

    fun showMessage(message: String) = _state.update { it.copy(message = message) }

    fun clearMessage() = _state.update { it.copy(message = null) }
}
