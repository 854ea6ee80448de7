/*
 * Runs one NFC card read and turns what it collects into a ReadReport. The reading path depends on
 * whether document is set, on the experimental flag and on the transport type. FeliCa, MIFARE
 * Classic block and MIFARE Ultralight transports, used only in experimental mode, each have their
 * own fallback chain of readers. Every other case goes through an ApduChannel: either the eMRTD
 * reader, or readCards followed by document detection, DESFire and MIFARE-compatible fallbacks.
 * All readers write into one shared ReadSession, and a chain that finds nothing ends in
 * applySourceIdentity. A throwable during reading is turned into a warning and a partial flag,
 * then buildReport merges identities, deduplicates wallets and transactions and builds
 * per-payment-app variants.
 */
package com.garnovio.app.protocol

import android.nfc.Tag
import android.nfc.tech.MifareClassic
import com.garnovio.app.data.BankBins
import com.garnovio.app.data.TransitDatabase
import com.garnovio.app.model.CardCategory
import com.garnovio.app.model.CardField
import com.garnovio.app.model.CardIdentity
import com.garnovio.app.model.CardProtocol
import com.garnovio.app.model.CardStatus
import com.garnovio.app.model.CardVariant
import com.garnovio.app.model.DocumentInput
import com.garnovio.app.model.ReadProgress
import com.garnovio.app.model.ReadReport
import com.garnovio.app.model.ReadStage
import com.garnovio.app.model.TransactionInfo
import com.garnovio.app.model.WalletInfo
import com.garnovio.app.model.statusFor
import java.io.IOException

/**
 * The clock supplies scannedAtEpochMs for the report. A non-null document selects the eMRTD path.
 * experimental gates every non-standard reader, and cardKeys is passed to the MIFARE Classic
 * readers.
 */
class CardReader(
    private val transport: CardTransport,
    private val database: TransitDatabase? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val document: DocumentInput? = null,
    private val bankBins: BankBins? = null,
    private val experimental: Boolean = false,
    private val cardKeys: List<PublicKeyLibrary.Key> = emptyList(),
) {
    // Still returns a report when reading fails, because errors from the reading phase are caught
    // and recorded in the session. Only buildReport and the code after the catch can let an
    // IOException escape.
    @Throws(IOException::class)
    fun read(onProgress: (ReadProgress) -> Unit = {}): ReadReport {
        // Created before any branch so that finally and buildReport can use it on every path,
        // including the FeliCa and Classic paths that never connect it.
        val channel = ApduChannel(transport)
        // Single sink for identities, wallets, transactions, raw files and warnings from every
        // reader called below.
        val session = ReadSession(database)

        try {
            reportProgress(onProgress, ReadStage.CONNECTING, "正在连接卡片…")

            // The transport is smart-cast to FelicaTransport here, so its connect and timeoutMs
            // apply to the FeliCa reader chain.
            if (document == null && experimental && transport is FelicaTransport) {
                transport.connect()
                transport.timeoutMs = 3000
                reportProgress(onProgress, ReadStage.READING_TRANSIT, "读取八达通余额…")
                // Each later reader runs only when the earlier ones returned false, so at most one
                // FeliCa transit reader reports a match.
                var transitFound = OctopusReader(transport, session).read()
                if (!transitFound) {
                    reportProgress(onProgress, ReadStage.READING_TRANSIT, "读取日本交通 IC 卡…")
                    transitFound = SuicaReader(transport, session).read()
                    if (transitFound) {
                        // Clears the Octopus not-found warning once Suica has matched, so the
                        // report does not say the card went unrecognised.
                        session.warnings.removeAll {
                            it.contains("未识别到八达通")
                        }
                    }
                }
                if (!transitFound) {
                    reportProgress(onProgress, ReadStage.READING_TRANSIT, "尝试识别全球 FeliCa 卡…")
                    transitFound = GlobalFelicaReader(transport, session).read()
                    // Last resort for FeliCa, which records only IDm and NDEF data.
                    if (!transitFound) {
                        reportProgress(onProgress, ReadStage.READING_TRANSIT, "读取卡内公开源数据…")
                        applySourceIdentity(
                            transport,
                            session,
                            "FeliCa 卡仅显示 IDm 与可读的 NDEF 源数据。",
                        )
                    }
                }
            } else if (document == null && experimental && transport is MifareBlockTransport) {
                transport.connect()
                transport.timeoutMs = 3000
                reportProgress(onProgress, ReadStage.READING_TRANSIT, "读取悠游卡…")
                // The Classic order is EasyCard, then GlobalClassicReader with cardKeys, then
                // CampusClassicReader with the same keys, then source identity.
                var transitFound = EasyCardReader(transport, session).read()
                if (!transitFound) {
                    reportProgress(onProgress, ReadStage.READING_TRANSIT, "尝试按公开密钥识别全球 MIFARE Classic 卡…")
                    transitFound = GlobalClassicReader(transport, session, cardKeys).read()
                }
                if (!transitFound) {
                    reportProgress(onProgress, ReadStage.READING_TRANSIT, "尝试读取 MIFARE 公开扇区…")
                    transitFound = CampusClassicReader(transport, session, keys = cardKeys).read()
                }
                if (!transitFound) {
                    reportProgress(onProgress, ReadStage.READING_TRANSIT, "读取卡内公开源数据…")
                    applySourceIdentity(
                        transport,
                        session,
                        "MIFARE 卡仅显示 UID 与可读的 NDEF 源数据。",
                    )
                }
            } else if (document == null && experimental && transport is MifareUltralightTransport) {
                // Unlike the FeliCa and Classic branches, this one connects through the
                // ApduChannel and gives it a 10 s budget before the Ultralight reader uses the raw
                // transport.
                channel.connect()
                channel.setBudget(10_000)
                reportProgress(onProgress, ReadStage.READING_TRANSIT, "读取 NFC 标签公开存储区…")
                val found = MifareUltralightReader(transport, session).read()
                if (!found) {
                    reportProgress(onProgress, ReadStage.READING_TRANSIT, "读取卡内公开源数据…")
                    applySourceIdentity(
                        transport,
                        session,
                        "MIFARE Ultralight 仅显示 UID 与可读的 NDEF 源数据。",
                    )
                }
            } else {
                channel.connect()

                if (document != null) {
                    // Document reads get a 10 s timeout and a 30 s budget, more than the 22 s
                    // budget used for ordinary cards below.
                    channel.setTimeout(10_000)
                    channel.setBudget(30_000)
                    reportProgress(onProgress, ReadStage.READING_DOCUMENT, "读取证件机读区…")
                    val read = EmrtdReader(channel, session).read(document)
                    // false means no ICAO application answered, so the card is read as an ordinary
                    // contactless card and a warning says so.
                    if (!read) {
                        session.warnOnce("未检测到 ICAO 电子证件应用，已按普通 NFC 卡读取。")
                        readCards(channel, session) { stage, message ->
                            reportProgress(onProgress, stage, message)
                        }
                    }
                } else {
                    channel.setBudget(22_000)
                    readCards(channel, session) { stage, message ->
                        reportProgress(onProgress, stage, message)
                    }
                    // Document detection runs only when no transit or payment application was
                    // found. A throwing detect counts as not detected.
                    if (!session.hasTransit && !session.hasPayment) {
                        val detectedDocument = runCatching { EmrtdReader(channel, session).detect() }
                            .getOrDefault(false)
                        if (detectedDocument) {
                            // Only guides the user to the document entry. No document data is read
                            // without the document input.
                            session.warnOnce("检测到电子证件芯片。请从首页进入「证件读取」，输入证件号码、出生日期与有效期后重新贴证。")
                        } else {
                            val legacyReader = LegacyCardReader(channel, session)

                            // Short-circuiting chain: each reader runs only if experimental is on
                            // and every earlier one returned false. With experimental off, all
                            // three values are false, so the flow falls through to the source
                            // identity.
                            val transitFound =
                                experimental && legacyReader.readChinaId()
                            reportProgress(onProgress, ReadStage.READING_TRANSIT, "尝试识别全球 DESFire 卡…")
                            val globalDesfireFound = !transitFound && experimental &&
                                GlobalDesfireReader(channel, session).read()
                            val desfireFound = !transitFound && !globalDesfireFound && experimental &&
                                legacyReader.readDesfire()
                            if (!transitFound && !globalDesfireFound && !desfireFound) {
                                // The ISO-DEP connection is released first, because Android lets
                                // only one tag technology be connected at a time and
                                // readMifareCompat opens a MifareClassic connection on the same
                                // tag.
                                runCatching { channel.close() }
                                val classicFound = experimental &&
                                    readMifareCompat(transport.tag, session) { stage, message ->
                                        reportProgress(onProgress, stage, message)
                                    }
                                if (!classicFound) {
                                    reportProgress(onProgress, ReadStage.READING_TRANSIT, "读取卡内公开源数据…")
                                    applySourceIdentity(
                                        transport,
                                        session,
                                        "ISO-DEP 卡仅显示 UID 与可读的 NDEF 源数据。",
                                    )
                                }
                            }
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            // Marks the session partial so buildReport keeps what was read and adds the
            // interruption warning.
            session.partial = true
            val base = t.message ?: t.javaClass.simpleName
            // CardGoneException gets the interrupted prefix and other throwables the error prefix.
            // Both start with the text errorField looks for.
            val message = if (t is CardGoneException) {
                "读卡中断：$base"
            } else {
                "读卡异常：$base"
            }
            session.warnOnce(message)
            reportProgress(onProgress, ReadStage.ERROR, message)
        } finally {
            // Runs on every path. On the ISO-DEP fallback it follows the earlier close at the
            // MIFARE step.
            channel.close()
        }

        // Reported after the channel is closed, since building the report needs no card I/O.
        reportProgress(onProgress, ReadStage.PARSING, "整理卡内数据…")
        return buildReport(channel, session)
    }

    // A callback that throws is ignored, so a UI failure cannot abort the read.
    private fun reportProgress(
        onProgress: (ReadProgress) -> Unit,
        stage: ReadStage,
        message: String,
    ) {
        runCatching {
            onProgress(ReadProgress(stage, message))
        }
    }

    private fun applySourceIdentity(
        transport: CardTransport,
        session: ReadSession,
        noteSuffix: String? = null,
    ) {
        // Releases the reader's connection before NDEF records are read from the tag. A failing
        // close is ignored.
        runCatching { transport.close() }
        val records = SourceCardReader.readNdef(transport.tag)
        session.setSourceIdentity(SourceCardReader.buildIdentity(
            uid = transport.uidHex,
            tech = transport.tech,
            records = records,
            noteSuffix = noteSuffix,
        ))
        // The raw entry keeps a 0-based record index while the note counts from 1, so the first
        // record is stored as record 0 with the note "NDEF #1 …".
        records.forEachIndexed { index, record ->
            session.addRawHex(
                aid = "NDEF",
                protocol = CardProtocol.UNKNOWN,
                sfi = SourceCardReader.NDEF_SFI,
                record = index,
                hex = record.payloadHex,
                note = "NDEF #${index + 1} ${record.summary}",
            )
        }
        session.warnOnce("仅显示 UID / NDEF 等公开源数据；未尝试密钥、写卡或克隆。")
    }

    private fun readMifareCompat(
        tag: Tag?,
        session: ReadSession,
        progress: (ReadStage, String) -> Unit,
    ): Boolean {
        // Returns false when there is no tag, or when MifareClassic.get throws or returns null for
        // a tag without that technology.
        val mifare = tag?.let { runCatching { MifareClassic.get(it) }.getOrNull() } ?: return false
        val transport = MifareClassicTransport(mifare)
        // Any exception from connect or read becomes false. also runs on success and failure
        // alike, so the transport is always closed.
        return runCatching {
            progress(ReadStage.READING_TRANSIT, "尝试读取 MIFARE 兼容区公开扇区…")
            transport.connect()
            transport.timeoutMs = 3_000
            // mifareCompatArea = true tells the campus reader it is reading the MIFARE-compatible
            // area of a CPU card, not a native Classic card.
            CampusClassicReader(transport, session, mifareCompatArea = true, keys = cardKeys).read()
        }.also {
            runCatching { transport.close() }
        }.getOrDefault(false)
    }

    @Throws(IOException::class)
    private fun readCards(
        channel: ApduChannel,
        session: ReadSession,
        progress: (ReadStage, String) -> Unit,
    ) {
        // Order matters. TUnion and EMV always run, CityUnion runs only when no campus extension
        // was detected, and the other readers need experimental. IOExceptions propagate to read's
        // catch.
        progress(ReadStage.IDENTIFYING, "识别卡内应用…")
        progress(ReadStage.READING_TRANSIT, "读取交通卡应用…")
        TUnionReader(channel, session).read()

        // Off in non-experimental mode, which leaves campusDetected false so CityUnion still runs.
        val campusDetected = if (experimental) {
            progress(ReadStage.READING_TRANSIT, "探测校园卡扩展…")
            LegacyCardReader(channel, session).readCampus()
        } else {
            false
        }

        if (!campusDetected) {
            CityUnionReader(channel, session).read()
        }

        if (experimental) {
            progress(ReadStage.READING_TRANSIT, "尝试读取地方交通卡…")
            LocalTransitReader(channel, session).read()

            progress(ReadStage.READING_TRANSIT, "尝试读取 Calypso 公开文件…")
            CalypsoReader(channel, session).read()
        }

        progress(ReadStage.READING_PAYMENT, "读取银行卡应用…")
        EmvReader(channel, session, bankBins).read()

        if (experimental) {
            progress(ReadStage.READING_TRANSIT, "尝试读取澳门通应用…")
            // Chain stops at the first reader that returns true, so at most one of Macau Pass,
            // T-money and EZ-Link is recorded.
            if (!MacauPassReader(channel, session).read()) {
                progress(ReadStage.READING_TRANSIT, "尝试读取 T-money 应用…")
                if (!TMoneyReader(channel, session).read()) {
                    progress(ReadStage.READING_TRANSIT, "尝试读取 EZ-Link 应用…")
                    EZLinkReader(channel, session).read()
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun buildReport(channel: ApduChannel, session: ReadSession): ReadReport {
        // Removes duplicates by transactionKey, then sorts newest first by comparing the date and
        // time strings joined together. Entries with equal date and time put the larger
        // amountCents first.
        val transactions = session.transactions
            .distinctBy(::transactionKey)
            .sortedWith(
                compareByDescending<TransactionInfo> { "${it.date}${it.time}" }
                    .thenByDescending { it.amountCents }
            )
        // Wallets count as duplicates only when protocol, label, balance and currency all match.
        val wallets = session.wallets.distinctBy { "${it.protocol}|${it.label}|${it.balanceCents}|${it.currency}" }
        if (transactions.isNotEmpty()) {
            // A reader may warn that no transactions were read while another reader found some.
            // That warning is dropped once any transaction exists.
            session.warnings.removeAll { it.contains("未读取到交易记录") }
        }
        if (wallets.isEmpty() && session.hasTransit) {
            session.warnOnce("未读取到卡内余额")
        }
        if (session.partial) {
            session.warnOnce("读卡过程中断，已保留成功读取的部分数据")
        }
        // Fires only when nothing at all was identified, not even a UID/NDEF source identity.
        if (!session.hasTransit && !session.hasPayment && !session.hasDocument && session.sourceIdentity == null) {
            session.warnOnce("未识别到已知的交通卡或银行卡应用，可能不是标准非接触 CPU 卡")
        }
        val identity = mergeIdentity(session, channel)
        // A missing channel UID becomes an empty string. Logs list channel entries before session
        // extras.
        return ReadReport(
            uid = channel.uidHex.orEmpty(),
            tech = channel.tech,
            scannedAtEpochMs = clock(),
            identity = identity,
            wallets = wallets,
            transactions = transactions,
            applications = session.applications,
            variants = buildVariants(session, wallets, transactions),
            rawFiles = session.rawFiles,
            logs = channel.logs + session.extraLogs,
            warnings = session.warnings,
            partial = session.partial,
            false,
            photoJpeg = session.documentPhoto,
        )
    }

    // Builds one selectable variant per distinct payment card. It returns none for documents or
    // when there are at most one payment app.
    @Throws(IOException::class)
    internal fun buildVariants(
        session: ReadSession,
        wallets: List<WalletInfo>,
        transactions: List<TransactionInfo>,
    ): List<CardVariant> {
        if (session.documentIdentity != null) return emptyList()
        if (session.paymentApps.size <= 1) return emptyList()
        val transit = mergeTransitIdentities(session)

        val transitWallets = wallets.filter { it.protocol.isTransit }
        val transitTransactions = transactions.filter { it.protocol.isTransit }
        // Apps are grouped by protocol name plus card number, or by "aid:" plus the AID when there
        // is no number. Sorting preferred apps first makes them the primary of their group,
        // because groupBy keeps encounter order.
        val groups = session.paymentApps
            .sortedByDescending { it.preferred }
            .groupBy { app ->
                listOf(app.protocol.name, app.identity.number ?: "aid:${app.aid}").joinToString("|")
            }

        // Every variant gets all transit wallets and transactions plus its own group's. Wallet
        // deduplication here ignores the label, unlike the report-level one.
        val drafts = groups.values.map { apps ->
            val primary = apps.first()
            val identity = if (transit != null) combineTransitBank(transit, primary.identity) else primary.identity
            CardVariant(
                id = primary.aid,
                protocol = primary.protocol,
                label = listOfNotNull(primary.protocol.display, primary.identity.cardType).distinct().joinToString(" · "),
                identity = identity,
                wallets = (transitWallets + apps.flatMap { it.wallets }).distinctBy {
                    "${it.protocol}|${it.balanceCents}|${it.currency}"
                },
                transactions = (transitTransactions + apps.flatMap { it.transactions })
                    .distinctBy(::transactionKey)
                    .sortedWith(compareByDescending<TransactionInfo> { "${it.date}${it.time}" }.thenByDescending { it.amountCents }),
                applicationAid = primary.aid,
            ) to (primary.identity.number to primary.label)
        }
        // Variants whose labels clash get a suffix. It is the last 4 digits of the number, or else
        // the first 12 characters of the app label if not blank, or else the last 4 AID
        // characters. Numbers ending 1234 and 5678 give "… · 1234" and "… · 5678". A 3-digit
        // number fails the length check and falls through to the label.
        val repeatedLabels = drafts.groupingBy { it.first.label }.eachCount()
        return drafts.map { (variant, meta) ->
            if ((repeatedLabels[variant.label] ?: 0) <= 1) {
                variant
            } else {
                val number = meta.first
                val suffix = number?.takeLast(4)?.takeIf { it.length == 4 }
                    ?: meta.second?.take(12)?.takeIf { it.isNotBlank() }
                    ?: variant.applicationAid.orEmpty().takeLast(4)
                variant.copy(label = "${variant.label} · $suffix")
            }
        }
    }

    @Throws(IOException::class)
    private fun mergeIdentity(session: ReadSession, channel: ApduChannel): CardIdentity {
        // Precedence: document, then transit combined with bank, then transit, then bank, then
        // source identity, then a placeholder built from channel data.
        val base = when {
            session.documentIdentity != null -> session.documentIdentity!!
            session.transitIdentity != null && session.bankIdentity != null -> {
                combineTransitBank(mergeTransitIdentities(session)!!, session.bankIdentity!!)
            }
            session.transitIdentity != null -> mergeTransitIdentities(session)!!
            session.bankIdentity != null -> session.bankIdentity!!
            session.sourceIdentity != null -> session.sourceIdentity!!
            else -> CardIdentity(
                title = if (session.partial) "读卡未完成" else "未识别的非接触卡",
                cardType = channel.tech.ifBlank { "NFC / ISO 14443" },
                category = CardCategory.UNKNOWN,
                status = CardStatus.UNKNOWN,
                protocols = emptyList(),
                note = if (session.partial) {
                    "卡片在读取过程中离开感应区或应用不可访问。"
                } else {
                    "未匹配到交通联合、城市一卡通或 EMV/PBOC 应用。"
                },
                fields = buildList {
                    // The UID is flagged sensitive, and a blank UID is left out.
                    channel.uidHex?.takeIf { it.isNotBlank() }?.let { add(CardField("UID", it, sensitive = true)) }
                    channel.tech.takeIf { it.isNotBlank() }?.let { add(CardField("射频技术", it)) }
                    // Surfaces the first warning with the read-failure prefix, normally the one
                    // added by read's catch block.
                    errorField(session)?.let(::add)
                },
            )
        }

        val fields = base.fields.toMutableList()
        // Adds a placeholder manufacturing-time field unless the card is a document or source
        // identity or a reader already supplied one. The text mentions the application start date
        // only when validFrom is known.
        if (base.category != CardCategory.DOCUMENT && base.category != CardCategory.SOURCE && fields.none { it.label == "制卡时间" }) {
            val note = if (base.validFrom != null) {
                "芯片未公开（可参考应用生效日期）"
            } else {
                "芯片未公开"
            }
            fields += CardField("制卡时间", note)
        }

        // A status set by a reader is kept. Only UNKNOWN is replaced by the status derived from
        // validTo.
        return base.copy(
            status = if (base.status == CardStatus.UNKNOWN) statusFor(base.validTo) else base.status,
            fields = fields,
        )
    }

    @Throws(IOException::class)
    private fun mergeTransitIdentities(session: ReadSession): CardIdentity? {
        val primary = session.transitIdentity ?: return null
        // The other transit identities are the entries whose key differs from the primary
        // identity's first protocol.
        val secondary = session.transitIdentities.entries
            .filterNot { it.key == primary.protocols.firstOrNull() }
            .map { it.value }
        if (secondary.isEmpty()) return primary
        return combineTransitChannels(primary, secondary)
    }

    @Throws(IOException::class)
    private fun combineTransitChannels(primary: CardIdentity, secondary: List<CardIdentity>): CardIdentity {
        val protocols = (primary.protocols + secondary.flatMap { it.protocols }).distinct()
        val channels = protocols.joinToString(" · ") { "${it.badge} ${it.display}" }
        // Exact list equality, so only T_UNION followed by CITY_UNION gets the dual-channel note.
        // The reverse order gets the generic multi-application note.
        val isDual = protocols == listOf(CardProtocol.T_UNION, CardProtocol.CITY_UNION)
        val note = if (isDual) {
            "交通联合 + 城市一卡通双通道；交易记录已合并，并按 TU / CU 标注所属通道。"
        } else {
            protocols.joinToString(" + ") { it.display } + " 多应用交通卡；交易记录已合并，并按 $channels 标注所属通道。"
        }
        // Each secondary application adds its title, its type if it differs from the title, its
        // masked number, its city if it differs from the primary's, and its expiry. One
        // trading-channel field comes last.
        val fields = primary.fields + secondary.flatMap { identity ->
            val kind = identity.protocols.firstOrNull()?.display ?: "副应用"
            buildList {
                add(CardField("另含交通应用", identity.title))
                identity.cardType?.takeIf { it.isNotBlank() && it != identity.title }?.let {
                    add(CardField("另含应用类型", it))
                }
                identity.number?.let { add(CardField("${kind}序列号（脱敏）", Hex.maskNumber(it), sensitive = true)) }
                identity.city?.takeIf { it.isNotBlank() && it != primary.city }?.let {
                    add(CardField("另含应用城市", it))
                }
                identity.validTo?.let { add(CardField("另含应用有效期", Hex.prettyDate(it) ?: it)) }
            }
        } + CardField("交易通道", channels)
        // Status follows the greatest validTo across all applications, and statusFor gets null
        // when none has one.
        val validTos = listOfNotNull(primary.validTo) + secondary.mapNotNull { it.validTo }
        return primary.copy(
            category = CardCategory.TRANSIT,
            status = statusFor(validTos.maxOrNull()),
            protocols = protocols,
            note = note,
            fields = fields,
        )
    }

    @Throws(IOException::class)
    private fun combineTransitBank(transit: CardIdentity, bank: CardIdentity): CardIdentity {
        return transit.copy(
            category = CardCategory.DUAL,
            status = statusFor(transit.validTo ?: bank.validTo),
            protocols = (transit.protocols + bank.protocols).distinct(),
            note = "交通卡 + 银行卡双应用；银行卡账户信息不在芯片内公开。",
            fields = transit.fields + buildList {
                add(CardField("另含应用", bank.title))
                bank.issuer?.let { add(CardField("银行卡发卡行", it)) }
                bank.cardType?.let { add(CardField("银行卡种", it)) }
                bank.number?.let { add(CardField("银行卡号（脱敏）", Hex.maskNumber(it), sensitive = true)) }
                bank.validTo?.let { add(CardField("银行卡有效期", Hex.prettyDate(it) ?: it)) }
            },
        )
    }

    private fun errorField(session: ReadSession): CardField? {
        val warning = session.warnings.firstOrNull { it.startsWith("读卡") } ?: return null
        return CardField("状态", warning)
    }

    // Joined with "|" and with a null terminal or station turned into an empty string, so null and
    // empty values produce the same key.
    private fun transactionKey(transaction: TransactionInfo): String {
        return listOf(
            transaction.protocol.name,
            transaction.date,
            transaction.time,
            transaction.amountCents.toString(),
            transaction.direction.name,
            transaction.terminal.orEmpty(),
            transaction.station.orEmpty(),
            transaction.title,
        ).joinToString("|")
    }
}
