/*
 * Holds, in one immutable value, everything the reader interface shows: current screen, NFC
 * availability, read progress and result, theme settings, stored history and cards, and lab and
 * update data. Every property has a default, so a no-argument instance is the startup state.
 */
package com.garnovio.app.ui

import com.garnovio.app.bridge.BridgeStatus
import com.garnovio.app.data.HistoryEntry
import com.garnovio.app.data.SavedCard
import com.garnovio.app.data.ThemeMode
import com.garnovio.app.data.ThemeStyle
import com.garnovio.app.data.UpdateRelease
import com.garnovio.app.model.DocumentInput
import com.garnovio.app.model.ReadReport
import com.garnovio.app.model.ReadStage
import com.garnovio.app.protocol.CardKeyStore
import com.garnovio.app.protocol.LabReport

/**
 * Every property is a val, so a change means building a new instance, usually with copy(). That
 * copy is shallow: the history, savedCards and cardKeys lists are shared with the old instance
 * rather than duplicated.
 */
data class ReaderUiState(
    val screen: AppScreen = AppScreen.HOME,
    val nfcSupported: Boolean = true,
    val nfcEnabled: Boolean = false,
    val reading: Boolean = false,
    val stage: ReadStage = ReadStage.IDLE,
    val progress: String = "正在等待卡片…",
    val report: ReadReport? = null,
    val reportFromHistory: Boolean = false,
    val returnScreen: AppScreen = AppScreen.HOME,
    val aboutReturn: AppScreen = AppScreen.HOME,
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val themeStyle: ThemeStyle = ThemeStyle.BRAND,
    val autoSaveHistory: Boolean = true,
    val showFullPan: Boolean = false,
    val history: List<HistoryEntry> = emptyList(),
    val savedCards: List<SavedCard> = emptyList(),
    val savedId: String? = null,
    val savedName: String? = null,
    val documentInput: DocumentInput? = null,
    val bridgeStatus: BridgeStatus = BridgeStatus(),
    val labReport: LabReport? = null,
    val labWriteTest: Boolean = false,
    val labError: String? = null,
    val cardKeys: List<CardKeyStore.Entry> = emptyList(),
    val ledgerCardCount: Int = 0,
    val startupUpdate: UpdateRelease? = null,
    val message: String? = null,
)
