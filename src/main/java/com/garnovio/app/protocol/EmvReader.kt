/*
 * Reads the public data of EMV/PBOC payment applications over an APDU channel and records
 * everything in a ReadSession. read() gathers candidate AIDs from the PPSE or PSE directory and
 * probes well-known AIDs the directory may lack. For each application, readApp runs SELECT, GET
 * PROCESSING OPTIONS, the AFL record reads and optional GET DATA calls, then builds identity,
 * application, wallet and log objects from one merged tag map. All commands share the channel's
 * remaining-time budget, and each optional step checks it first, so a short tap skips steps
 * instead of failing. One readable application is chosen as primary for the session-wide identity,
 * wallet and transactions.
 */
package com.garnovio.app.protocol

import com.garnovio.app.data.BankBin
import com.garnovio.app.data.BankBins
import com.garnovio.app.model.CardApplication
import com.garnovio.app.model.CardCategory
import com.garnovio.app.model.CardField
import com.garnovio.app.model.CardIdentity
import com.garnovio.app.model.CardProtocol
import com.garnovio.app.model.TransactionInfo
import com.garnovio.app.model.WalletInfo
import com.garnovio.app.model.statusFor
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.Random

/**
 * Methods write raw responses, fields and warnings into the session as they go, so data read
 * before a later failure stays recorded. Without bankBins no BIN lookup happens, and the BIN
 * fields fall back to the first six PAN digits.
 */
class EmvReader(
    private val channel: ApduChannel,
    private val session: ReadSession,
    private val bankBins: BankBins? = null,
) {
    /**
     * Supplies the random bytes put into tag 9F37 of the PDOL data. buildPdolData is its only
     * user.
     */
    private val random = Random()

    /**
     * Steps run in a fixed order: directory, probing, per-application reads capped at MAX_APPS,
     * then primary selection. A SELECT failure makes readApp return null, and that application is
     * skipped without a message. An exception thrown for one application becomes a warning, and
     * the loop moves on to the next one.
     */
    fun read() {
        val discoveredApps = readDirectory()
        val apps = probeMissingApps(discoveredApps)
        if (apps.isEmpty()) {
            session.warnOnce("未发现 EMV/PBOC 支付应用（PPSE 无响应或卡片只支持接触式接口）")
            return
        }

        val readApps = mutableListOf<AppRead>()
        for (app in apps.take(MAX_APPS)) {
            // Stops once 900 ms or less remain, so applications already read are kept and the rest
            // are left unread.
            if (channel.remainingMs() <= CRITICAL_REMAINING_MS) break
            val read = runCatching { readApp(app) }.getOrElse { error ->
                session.warnOnce("读取支付应用 ${app.aid} 失败：${error.message ?: error.javaClass.simpleName}")
                null
            } ?: continue
            readApps += read
            // Called once for each application that read successfully, before its warnings and
            // application entry are added.
            session.markPayment()
            read.warnings.forEach(session::warnOnce)
            session.addApplication(read.application)
        }

        // The message tells apart a run that ended on the time budget from applications that
        // answered but gave nothing readable.
        if (readApps.isEmpty()) {
            session.warnOnce(
                if (channel.remainingMs() <= CRITICAL_REMAINING_MS) {
                    "读卡时间已用尽，银行卡应用未读完；请重新贴卡"
                } else {
                    "支付应用存在但无法读取公开信息"
                },
            )
            return
        }

        // Every readable application is kept, but only one supplies the card
        // identity, wallet and log set: preferably a foreign-network, non-EC
        // application that exposes a PAN.
        val primary = readApps.firstOrNull { it.network in FOREIGN_NETWORKS && it.pan != null && !it.isEc }
            ?: readApps.firstOrNull { it.pan != null && !it.isEc }
            ?: readApps.firstOrNull { it.pan != null }
            ?: readApps.first()
        // Every application is recorded with only its own wallet and logs. The last flag uses
        // reference equality, so exactly one entry is marked primary even if two reads hold equal
        // data.
        readApps.forEach { app ->
            session.addPaymentApp(
                PaymentAppRead(
                    app.aid,
                    app.network,
                    app.label,
                    app.identity,
                    listOfNotNull(app.wallet),
                    app.transactions,
                    app === primary,
                ),
            )
        }
        // Only the primary's identity, wallet and transactions go to the session level. Logs from
        // the other applications appear only inside their PaymentAppRead.
        session.setBankIdentity(primary.identity)
        primary.wallet?.let(session::addWallet)
        primary.transactions.forEach(session::addTransaction)
        // When the card has two or more applications, a note is added. It differs depending on
        // whether they span more than one network.
        if (readApps.size > 1) {
            val networks = readApps.map { it.network }
            session.warnOnce(
                if (networks.distinct().size > 1) {
                    "该卡包含 ${readApps.size} 个支付应用，可切换查看不同卡组织应用"
                } else {
                    "该卡包含 ${readApps.size} 个支付应用，同卡组织的同卡号应用会合并展示"
                },
            )
        }
        // Added on every run that read at least one application.
        session.warnOnce(BANK_CHIP_WARNING)
    }

    /**
     * The PPSE is tried first, and its entries are returned as soon as it lists any. If the PPSE
     * fails or is empty, the PSE is selected, and its FCI entries are merged with the records of
     * its directory file. Both failing gives an empty list, and read() then relies on
     * probeMissingApps.
     */
    private fun readDirectory(): List<DirectoryApp> {
        val ppse = channel.selectAid(PPSE_AID, "选择 PPSE 2PAY.SYS.DDF01")
        if (ppse.ok) {
            session.addRaw(PPSE_AID, CardProtocol.OTHER_PAYMENT, 0, 0, ppse.data, "PPSE FCI")
            // A PPSE that selects but lists no application falls through to the PSE path rather
            // than returning empty.
            val nested = directoryEntries(ppse.data)
            if (nested.isNotEmpty()) return filterApps(nested)
        }

        val pse = channel.selectAid(PSE_AID, "选择 PSE 1PAY.SYS.DDF01")
        if (!pse.ok) return emptyList()
        session.addRaw(PSE_AID, CardProtocol.OTHER_PAYMENT, 0, 0, pse.data, "PSE FCI")
        val direct = directoryEntries(pse.data)
        // Tag 88 in the PSE FCI gives the SFI of the application directory file.
        val sfi = BerTlv.first(BerTlv.parse(pse.data), 0x88)?.firstOrNull()?.toInt()?.and(0xff)
        val records = mutableListOf<DirectoryApp>()
        // Only SFI values 1 to 30 are read. A missing or out-of-range tag 88 leaves just the FCI
        // entries.
        if (sfi != null && sfi in 1..30) {
            // Read at most ten directory records, stopping at the first empty or failed one.
            for (record in 1..10) {
                val response = channel.readRecord(sfi, record, 0, "读支付应用目录 #$record")
                // The first failing or empty record ends the loop, since directory records are
                // read in order without a known count.
                if (!response.ok || response.data.isEmpty()) break
                session.addRaw(PSE_AID, CardProtocol.OTHER_PAYMENT, sfi, record, response.data, "应用目录")
                records += directoryEntries(response.data)
            }
        }
        // FCI entries come first, so distinctBy keeps their label and priority over a duplicate
        // AID found in a record.
        return filterApps((direct + records).distinctBy { it.aid })
    }

    /**
     * Probes well-known payment AIDs that the directory may have left out:
     * a common set when nothing was found, otherwise the AIDs of the networks
     * missing next to a UnionPay-only or international-only directory.
     */
    private fun probeMissingApps(found: List<DirectoryApp>): List<DirectoryApp> {
        // Probing is skipped entirely with less than 4 s left, and the directory result is
        // returned as is.
        if (channel.remainingMs() < 4_000) return found
        // PAN is not known yet, so existing apps are classified by AID prefix and label only.
        val existing = found.map { resolveNetwork(it.aid, it.label, null) }.toSet()
        val hasForeign = existing.any { it in FOREIGN_NETWORKS }
        val hasUnionPay = existing.contains(CardProtocol.UNIONPAY)
        // Example: a directory holding only a Visa AID gives hasForeign true and hasUnionPay
        // false, so the four UnionPay AIDs are tried. A directory with both kinds, or with only
        // unrecognised networks, probes nothing.
        val candidates = when {
            found.isEmpty() -> listOf(
                "A000000333010101", "A000000333010102", "A000000333010104",
                "A0000000031010", "A0000000041010", "A0000000043060",
            )
            hasForeign && !hasUnionPay -> listOf(
                "A000000333010101", "A000000333010102", "A000000333010103", "A000000333010104",
            )
            hasUnionPay && !hasForeign -> listOf(
                "A0000000031010", "A0000000041010", "A0000000043060", "A00000002501")
            else -> emptyList()
        }
        // Uppercased because the candidates are written in uppercase hex and directory AIDs may
        // not be.
        val existingAids = found.mapTo(HashSet()) { it.aid.uppercase() }
        val discovered = mutableListOf<DirectoryApp>()
        for (candidate in candidates) {
            if (candidate in existingAids || discovered.any { it.aid == candidate }) continue
            // Each further SELECT needs 2.5 s left; otherwise probing stops and keeps what it
            // found so far.
            if (channel.remainingMs() < 2_500) break
            val select = channel.selectAid(candidate, "探测支付应用 $candidate")
            // An AID that fails SELECT is simply absent from the card, so it is skipped without a
            // warning.
            if (!select.ok) continue
            session.addRaw(candidate, CardProtocol.OTHER_PAYMENT, 0, 0, select.data, "探测 FCI")
            val label = runCatching {
                BerTlv.first(BerTlv.parse(select.data), 0x50)?.let(Hex::ascii)?.takeIf { it.isNotBlank() }
            }.getOrNull()
            // Priority 90 only appears as the displayed priority field. Probed entries are
            // appended after the directory entries and are not re-sorted or passed through
            // filterApps.
            discovered += DirectoryApp(candidate, label, 90)
        }
        return (found + discovered).distinctBy { it.aid.uppercase() }
    }

    /**
     * Keeps AIDs of even hex length 10 to 32, that is 5 to 16 bytes. It drops the directory AIDs,
     * the AIDs owned by CityUnionReader and TUnionReader, and every AID starting with A000000632.
     * It then sorts by the low nibble of the tag 87 priority. Example: priority 0x81 sorts as 1,
     * and a missing priority sorts as 16, so unprioritised entries come last. The sort is stable,
     * so equal keys keep directory order.
     */
    private fun filterApps(apps: List<DirectoryApp>): List<DirectoryApp> {
        val ignored = setOf(
            PPSE_AID, PSE_AID,
            CityUnionReader.AID,
            TUnionReader.EP_AID, TUnionReader.EC_AID,
        )
        return apps.filter { it.aid.length in 10..32 && it.aid.length % 2 == 0 }
            .filter { it.aid.uppercase() !in ignored }
            .filterNot { it.aid.uppercase().startsWith("A000000632") }
            .distinctBy { it.aid.uppercase() }
            .sortedWith(compareBy<DirectoryApp> { it.priority?.and(0x0f) ?: 16 })
    }

    /**
     * priority is the raw tag 87 byte from a directory template, 90 for probed AIDs, or null when
     * no priority was given.
     */
    internal data class DirectoryApp(val aid: String, val label: String?, val priority: Int?)

    /**
     * A parse failure yields no nodes and thus an empty list rather than an exception. Entries
     * from tag 61 templates are preferred. Loose 4F and 50 tags are used only when no template
     * produced an entry.
     */
    private fun directoryEntries(data: ByteArray): List<DirectoryApp> {
        val nodes = runCatching { BerTlv.parse(data) }.getOrDefault(emptyList())
        val found = mutableListOf<DirectoryApp>()
        visitDirectory(nodes, found)
        if (found.isNotEmpty()) return found
        // Without application templates, AIDs and labels are paired by position.
        val flatNodes = BerTlv.walk(nodes)
        val aids = flatNodes.filter { it.tag == 0x4f }.map(TlvNode::value)
        val labels = flatNodes.filter { it.tag == 0x50 }.map(TlvNode::value)
        /**
         * The index counts every 4F, including the ones skipped for bad length, so labels stay
         * aligned by position. Example: two AIDs and one label give the second AID a null label.
         */
        return aids.mapIndexedNotNull { index, aid ->
            if (aid.size !in 5..16) return@mapIndexedNotNull null
            DirectoryApp(Hex.string(aid), labels.getOrNull(index)?.let(Hex::ascii)?.takeIf { it.isNotBlank() }, null)
        }
    }

    /**
     * Recurses into the children of every node, including 61 templates themselves, so templates
     * nested at any depth are found. A template whose AID is missing or not 5 to 16 bytes long is
     * ignored.
     */
    private fun visitDirectory(nodes: List<TlvNode>, found: MutableList<DirectoryApp>) {
        nodes.forEach { node ->
            if (node.tag == 0x61) {
                val aid = node.children.firstOrNull { it.tag == 0x4f }?.value
                if (aid != null && aid.size in 5..16) {
                    val label = node.children.firstOrNull { it.tag == 0x50 }?.value?.let(Hex::ascii)?.takeIf { it.isNotBlank() }
                    val priority = node.children.firstOrNull { it.tag == 0x87 }?.value?.firstOrNull()?.toInt()?.and(0xff)
                    found += DirectoryApp(Hex.string(aid), label, priority)
                }
            }
            if (node.children.isNotEmpty()) visitDirectory(node.children, found)
        }
    }

    /**
     * Per-application result of readApp. network, pan and isEc are kept next to the built objects
     * so read() can pick the primary without unpacking identity.
     */
    private data class AppRead(
        val aid: String,
        val network: CardProtocol,
        val label: String,
        val pan: String?,
        val isEc: Boolean,
        val identity: CardIdentity,
        val application: CardApplication,
        val wallet: WalletInfo?,
        val transactions: List<TransactionInfo>,
        val warnings: List<String>,
    )

    /**
     * Returns null only when SELECT fails; every other gap becomes a warning in the result. Tags
     * are merged into one map in the order FCI, GPO response, then records. GET DATA fills in
     * selected tags that are still missing while time allows. The logs, counters and BIN lookup
     * follow, and the display objects are built last.
     */
    private fun readApp(app: DirectoryApp): AppRead? {
        val select = channel.selectAid(app.aid, "选择支付应用 ${app.aid}")
        if (!select.ok) return null
        val selectNodes = runCatching { BerTlv.parse(select.data) }.getOrDefault(emptyList())
        val selectLabel = BerTlv.first(selectNodes, 0x50)?.let(Hex::ascii)?.takeIf { it.isNotBlank() } ?: app.label
        /**
         * The raw FCI is filed under a network resolved from AID and label only, because the PAN
         * is read later.
         */
        session.addRaw(app.aid, resolveNetwork(app.aid, selectLabel, null), 0, 0, select.data, "FCI")
        val pdol = BerTlv.first(selectNodes, 0x9f38)
        val selectedVersion = BerTlv.first(selectNodes, 0x9f09)
        // The FCI AIP is only a fallback for the one returned by GPO.
        val selectAip = BerTlv.first(selectNodes, 0x82)

        /**
         * Kept mutable because a still-unrecognised network is resolved again once the PAN is
         * known.
         */
        var network = resolveNetwork(app.aid, selectLabel, null)
        val isEc = isElectronicCash(app.aid, selectLabel)
        val gpo = readGpo(pdol, selectedVersion)
        /**
         * collectTags uses putIfAbsent, so the first source wins. For example, a 9F09 from the FCI
         * is kept over one in a record.
         */
        val tags = linkedMapOf<Int, ByteArray?>()
        collectTags(selectNodes, tags)

        val fciLogEntry = BerTlv.first(selectNodes, 0x9f4d)
        val fciLogFormat = BerTlv.first(selectNodes, 0x9f4f)
        val fciCashLogEntry = BerTlv.first(selectNodes, 0xdf4d)
        val fciCashLogFormat = BerTlv.first(selectNodes, 0xdf4f)
        var aip = selectAip
        var afl: ByteArray? = null
        if (gpo != null) {
            val gpoNodes = runCatching { BerTlv.parse(gpo) }.getOrDefault(emptyList())
            // The GPO AIP replaces the FCI one whenever the response carries tag 82.
            aip = BerTlv.first(gpoNodes, 0x82) ?: aip
            afl = BerTlv.first(gpoNodes, 0x94)
            // Without tag 94, the response is read as tag 80 format: the first two bytes are the
            // AIP and the rest is the AFL. Example: an 80 value of six bytes gives a 2-byte AIP
            // and a 4-byte AFL, which is one AFL entry.
            if (afl == null) {
                val format1 = BerTlv.first(gpoNodes, 0x80)
                if (format1 != null && format1.size > 2) {
                    aip = format1.copyOfRange(0, 2)
                    afl = format1.copyOfRange(2, format1.size)
                }
            }
            collectTags(gpoNodes, tags)
        }

        /**
         * Runs even when GPO failed. With a null AFL, readRecords goes straight to probing SFIs.
         */
        val records = readRecords(app.aid, network, afl)
        records.forEach { collectTags(it, tags) }

        /**
         * Track 2 is kept as a digit string with 'D' as the separator, so the PAN is the part
         * before the first 'D'.
         */
        val track2Hex = tags[0x57]?.let(::decodeTrack2)
        /**
         * Tag 5A is preferred. Only the digits are kept, and a result outside 12 to 19 digits
         * leaves the PAN null.
         */
        val pan = (tags[0x5a]?.let(::decodeBcdString)
            ?: track2Hex?.substringBefore('D')?.substringBefore('='))
            ?.filter { it.isDigit() }
            ?.takeIf { it.length in 12..19 }
        /**
         * Only an unresolved network is retried with the PAN. An AID- or label-based result is
         * never overridden.
         */
        if (network == CardProtocol.OTHER_PAYMENT) network = resolveNetwork(app.aid, selectLabel, pan)

        val label = selectLabel?.takeIf { it.isNotBlank() } ?: network.display
        var expiryDate = tags[0x5f24]?.let(::decodeExpiry)
        /**
         * Computed before the track fallback, so it is true only when 5F24 is absent and track 2
         * data exists.
         */
        val expiryFromTrack = expiryDate == null && track2Hex != null
        if (expiryDate == null) expiryDate = track2Hex?.let(::track2Expiry)
        val effective = tags[0x5f25]?.let(::decodeExpiry)
        val country = tags[0x5f28]?.let(::bcdOrAscii)?.takeIf { it.isNotBlank() }
        val sequence = tags[0x5f34]?.firstOrNull()?.toInt()?.and(0xff)
        val appVersion = tags[0x9f09] ?: selectedVersion
        val versionNumber = appVersion?.let(Hex::string)
        val appUsageControlHex = tags[0x9f07]?.let(Hex::string)
        /**
         * The currency source is tried from 5F2A, then 9F42, then 9F51, first non-null wins.
         */
        var currencyText = tags[0x5f2a]?.let(::bcdOrAscii) ?: tags[0x9f42]?.let(::bcdOrAscii) ?: tags[0x9f51]?.let(::bcdOrAscii)
        var exponentValue = tags[0x9f44]?.firstOrNull()?.toInt()?.and(0xff)
        val holderName = tags[0x5f20]?.let(Hex::ascii)?.takeIf { it.isNotBlank() }

        // Fill in missing metadata with GET DATA while enough time is left.
        if (expiryDate == null && channel.remainingMs() > DETAIL_READ_RESERVE_MS) {
            expiryDate = readTagData(0x5f24, "读取有效期")?.let(::decodeExpiry)
        }
        if (currencyText.isNullOrBlank() && channel.remainingMs() > DETAIL_READ_RESERVE_MS) {
            // A currency read by GET DATA is accepted only as exactly three characters.
            currencyText = readTagData(0x9f42, "读取应用货币")?.let(::bcdOrAscii)?.takeIf { it.length == 3 }
        }
        if (exponentValue == null && channel.remainingMs() > DETAIL_READ_RESERVE_MS) {
            exponentValue = readTagData(0x9f44, "读取货币指数")?.firstOrNull()?.toInt()?.and(0xff)
        }
        val countryText = if (country.isNullOrBlank() && channel.remainingMs() > DETAIL_READ_RESERVE_MS) {
            readTagData(0x5f28, "读取发卡国家")?.let(::bcdOrAscii)
        } else {
            country
        }
        /**
         * Only a three-digit numeric code survives. Anything else becomes null, which currencyIso
         * turns into CNY.
         */
        val currencyCode = currencyText?.filter(Char::isDigit)?.takeIf { it.length == 3 }
        val currencyIso = currencyIso(currencyCode)
        /**
         * Without tag 9F44, the exponent follows the currency. Example: JPY gives 0, so a balance
         * is read without decimal places.
         */
        val walletExponent = exponentValue ?: defaultExponent(currencyIso)
        /**
         * A 9F79 found in the FCI, GPO response or records avoids the GET DATA call.
         */
        val balanceBytes = tags[0x9f79] ?: readTagData(0x9f79, "读取电子现金余额")
        val walletBalance = TransitParsing.emvBalance(balanceBytes, walletExponent)
        val cashLabel = if (isEc) "电子现金" else "芯片"
        /**
         * Logs are attempted whenever there are signs of electronic cash, or the FCI names a log
         * entry, or more than 4 s remain.
         */
        val logTrigger = isEc || tags.containsKey(0x9f79) || walletBalance != null
        val transactionLogs = buildList<TransactionInfo> {
            if (logTrigger || fciLogEntry != null || channel.remainingMs() > 4_000) {
                addAll(
                    runCatching {
                        DolLogs.readLogs(
                            channel, session, app.aid, network, 0x9f4d, 0x9f4f, fciLogEntry, fciLogFormat,
                            if (isEc) 10 else 8, cashLabel)
                    }.onFailure {
                        // A failed log read becomes an empty list plus a warning, so the rest of
                        // the application still builds.
                        session.warnOnce("交易日志读取超时，已保留其他信息")
                    }.getOrDefault(emptyList()),
                )
            }
            // The second log set is read only when DF4D appeared in the merged tags and 2.5 s
            // remain.
            if (tags.containsKey(0xdf4d) && channel.remainingMs() > 2_500) {
                addAll(
                    runCatching {
                        DolLogs.readLogs(
                            channel, session, app.aid, network, 0xdf4d, 0xdf4f, fciCashLogEntry, fciCashLogFormat,
                            10, cashLabel)
                    }.onFailure {
                        session.warnOnce("圈存日志读取超时，已保留其他信息")
                    }.getOrDefault(emptyList()),
                )
            }
        }.map { transaction ->
            if (transaction.currency == "CNY" && currencyIso != "CNY") {
                // Entries marked CNY are relabelled with the application currency when that
                // differs. For example, code 840 turns them into USD. Entries in other currencies
                // stay as they are.
                transaction.copy(currency = currencyIso)
            } else {
                transaction
            }
        }

        /**
         * The counter is taken from the merged tags first. Otherwise it comes from GET DATA with
         * more than 1 s left, and any exception there leaves it null.
         */
        val transactionCounter = tags[0x9f36] ?: if (channel.remainingMs() > 1_000) {
            runCatching { readTagData(0x9f36, "读取交易计数器") }.getOrNull()
        } else {
            null
        }
        val onlineCounter = tags[0x9f13] ?: if (channel.remainingMs() > 1_000) {
            runCatching { readTagData(0x9f13, "读取联机交易计数器") }.getOrNull()
        } else {
            null
        }

        /**
         * Null both without a BIN library and without a PAN match.
         */
        val binLookup = bankBins?.lookup(pan)
        val binInfo = binLookup?.bin
        // Issuer, card type and product come from the offline BIN library and
        // are only inferred; UnionPay titles carry no network prefix.
        val statusNetwork = if (network == CardProtocol.UNIONPAY) "" else "${network.short} "
        /**
         * Electronic cash always uses cardKind. Otherwise the BIN card type wins when present,
         * with cardKind as fallback.
         */
        val kind = when {
            isEc -> cardKind(network, app.aid, selectLabel, true)
            binInfo != null -> binInfo.cardTypeName ?: cardKind(network, app.aid, selectLabel, false)
            else -> cardKind(network, app.aid, selectLabel, false)
        }
        /**
         * Example: a BIN with a bank name, no product name, card type 借记卡 and no level gives "bank
         * · <short> 借记卡". listOfNotNull drops a missing level.
         */
        val title = when {
            binInfo == null -> cardTitle(network, kind)
            isEc -> "${binInfo.bankName} · ${statusNetwork}电子现金"
            else -> listOfNotNull(
                binInfo.bankName,
                binInfo.productName ?: "$statusNetwork${binInfo.cardTypeName}",
                binInfo.cardLevel,
            ).joinToString(" · ")
        }

        // Tag 5F28 is issued by the card, while the BIN country comes from the
        // offline table; the latter is shown only when the card gives none.
        val emvCountryName = countryName(countryText)
        val binCountryName = binInfo?.let(::binCountryName)
        val fields = mutableListOf<CardField>().apply {
            add(CardField("应用标识 AID", app.aid, true))
            add(CardField("卡组织", network.display))
            // The label says the kind came from the BIN only when a BIN matched and the
            // application is not electronic cash.
            add(CardField(if (binInfo != null && !isEc) "卡种（BIN）" else "卡种", kind))
            binInfo?.productName?.let { add(CardField("卡产品名", it)) }
            binInfo?.cardLevel?.let { add(CardField("卡等级", it)) }
            // The BIN brand is shown only when neither the AID, the label nor the PAN resolved a
            // network.
            binInfo?.brand?.let { brand ->
                if (network == CardProtocol.OTHER_PAYMENT || network == CardProtocol.UNKNOWN) {
                    add(CardField("BIN 卡组织", brand))
                }
            }
            if (binInfo != null) {
                add(CardField("卡 BIN", binInfo.prefix, true))
                if (binInfo.global) add(CardField("BIN 来源", "全球公开离线库"))
                // The ambiguity note wording depends on whether the match came from the global
                // library.
                if (binLookup?.ambiguous == true) {
                    add(CardField(
                        "BIN 匹配",
                        if (binInfo.global) {
                            "该号段对应多个发行方，已显示其中一个"
                        } else {
                            "该号段对应多个发卡行，已按卡号长度选择"
                        },
                    ))
                }
                // The length check is skipped for electronic cash and when the BIN record gives no
                // expected length.
                if (!isEc) binInfo.expectedLength?.let { expected ->
                    if (pan != null && pan.length != expected) {
                        add(CardField("BIN 校验", "卡号长度 ${pan.length} 与 BIN 记录 $expected 不一致"))
                    }
                }
            } else if (pan != null) {
                // Without a BIN match, the first six PAN digits are still shown, and the card is
                // marked as not in the library.
                add(CardField("卡 BIN", pan.take(6), true))
                add(CardField("BIN 识别", "离线库未收录该卡号段"))
            }
            session.addFieldIfValue(this, "应用标签", selectLabel)
            session.addFieldIfValue(this, "应用优先级", app.priority?.toString())
            session.addFieldIfValue(this, "应用版本", versionNumber, true)
            session.addFieldIfValue(this, "应用用途控制", appUsageControlHex, true)
            session.addFieldIfValue(this, "发卡国家代码", countryText, true)
            session.addFieldIfValue(this, "发卡国家", emvCountryName)
            // The BIN country is added only when the card's own country code gave no name.
            if (emvCountryName == null) binCountryName?.let { add(CardField("BIN 发卡地", it)) }
            session.addFieldIfValue(this, "货币代码", currencyCode, true)
            session.addFieldIfValue(this, "应用货币", currencyIso)
            session.addFieldIfValue(this, "货币指数", exponentValue?.toString())
            session.addFieldIfValue(this, "有效期", expiryDate)
            if (expiryFromTrack) session.addFieldIfValue(this, "有效期来源", "磁道数据 57")
            session.addFieldIfValue(this, "应用生效", effective)
            session.addFieldIfValue(this, "PAN 序列号", sequence?.toString())
            session.addFieldIfValue(this, "交易计数器 9F36", transactionCounter?.let(::counterText))
            session.addFieldIfValue(this, "联机交易计数器 9F13", onlineCounter?.let(::counterText))
            session.addFieldIfValue(this, "AIP", aip?.let(Hex::string), true)
            session.addFieldIfValue(this, "AFL", afl?.let(Hex::string), true)
            session.addFieldIfValue(this, "持卡人姓名", holderName)
            session.addFieldIfValue(this, "芯片能力", "EMV / PBOC 非接触")
        }
        /**
         * A base sentence chosen by BIN match and PAN presence, plus a suffix crediting the global
         * library or the product-name source, or nothing.
         */
        val note = when {
            binInfo != null -> "芯片公开卡号、有效期与应用信息；账户余额与账单不在芯片内。发卡行与卡种由离线 BIN 库推断，仅供参考。"
            pan != null -> "芯片公开卡号、有效期与应用信息；账户余额与账单不在芯片内。离线 BIN 库未收录该卡号段，发卡行与卡种以卡面为准。"
            else -> "芯片公开有效期与应用信息；卡号未公开，无法通过 BIN 识别发卡行。"
        } + if (binInfo?.global == true) {
            " 全球 BIN 数据来自公开离线库，仅供参考。"
        } else if (binInfo?.productName != null) {
            " 卡产品名与卡等级来自公开号段整理，仅供参考。"
        } else {
            ""
        }
        /**
         * Every application read here is reported as a bank card, whatever the BIN says.
         */
        val category = CardCategory.BANK
        val categoryName = binInfo?.let {
            "${it.bankName}（${if (it.global) "全球 BIN" else "BIN"} 推断）"
        }
        /**
         * Arguments are positional, so their order must match the CardIdentity constructor. The
         * country prefers the card's own code, and the BIN prefix falls back to the first six PAN
         * digits.
         */
        val identity = CardIdentity(
            title,
            label,
            category,
            pan,
            "卡号",
            true,
            categoryName,
            null,
            null,
            effective,
            expiryDate,
            kind,
            statusFor(expiryDate),
            listOf(network),
            emvCountryName ?: binCountryName,
            binInfo?.prefix ?: pan?.take(6),
            note,
            fields,
        )

        /**
         * A wallet exists only when a balance was decoded. Its source text tells a tag found in
         * the read data apart from one fetched by GET DATA.
         */
        val wallet = walletBalance?.let {
            WalletInfo(
                if (isEc) "电子现金余额" else "芯片电子现金",
                it,
                currencyIso,
                network,
                listOfNotNull(
                    label,
                    currencyIso.takeIf { code -> code != "CNY" }?.let { code -> "应用货币 $code" },
                    "仅芯片电子现金余额，不等于银行账户余额",
                ).joinToString(" · "),
                if (tags.containsKey(0x9f79)) "标签 9F79" else "GET DATA 9F79",
            )
        }

        /**
         * Warnings are returned rather than posted, so read() adds them only for applications that
         * read successfully.
         */
        val warnings = mutableListOf<String>()
        if (pan == null) warnings += "银行卡号未在芯片中公开"
        if (walletBalance == null && isEc) warnings += "电子现金余额读取失败或该应用没有余额"
        if (gpo == null) warnings += "支付应用 ${app.aid} 的 GPO 失败，已尝试直接读取记录文件"
        if (records.isEmpty()) warnings += "支付应用 ${app.aid} 未读取到记录文件"
        if (expiryDate == null) warnings += "支付应用 ${app.aid} 未公开有效期，无法判断卡片是否到期"
        if (network == CardProtocol.OTHER_PAYMENT) {
            warnings += "支付应用 ${app.aid} 的卡组织未识别，已按应用标签展示"
        }

        /**
         * Optional summary fields are spread in only when present. The last argument is null for
         * kinds other than credit, debit and electronic cash.
         */
        val application = CardApplication(
            app.aid,
            label,
            network,
            listOf(
                CardField("类型", kind),
                CardField("卡号", pan?.let(Hex::maskNumber) ?: "芯片未公开", pan != null),
                *(expiryDate?.let { listOf(CardField("有效期", it)) } ?: emptyList()).toTypedArray(),
                CardField("应用货币", currencyIso),
                *(walletBalance?.let { listOf(CardField("电子现金余额", Hex.money(it, currencyIso))) } ?: emptyList()).toTypedArray(),
                *(transactionLogs.takeIf { it.isNotEmpty() }?.let { listOf(CardField(if (isEc) "电子现金日志" else "芯片交易日志", "${it.size} 条")) } ?: emptyList()).toTypedArray(),
            ),
            when { isEc -> "电子现金应用"; kind == "信用卡" -> "信用卡应用"; kind == "借记卡" -> "借记卡应用"; else -> null },
        )
        return AppRead(app.aid, network, label, pan, isEc, identity, application, wallet, transactionLogs, warnings)
    }

    /**
     * Tries the PDOL data first and then empty PDOL data. distinctBy removes the second attempt
     * when both are empty, and a PDOL that cannot be built still tries empty data. Each attempt
     * uses getProcessingOptions, then resends the raw command without Le on failure. The first OK
     * response with data is returned; all failures give null.
     */
    private fun readGpo(pdol: ByteArray?, applicationVersion: ByteArray?): ByteArray? {
        val templates = buildList {
            if (pdol != null) add(buildPdolData(pdol, applicationVersion) ?: ByteArray(0))
            add(ByteArray(0))
        }.distinctBy { Hex.string(it) }
        templates.forEachIndexed { index, values ->
            val note = if (index == 0 && values.isNotEmpty()) {
                "GPO 初始化交易"
            } else {
                "GPO 空 PDOL 重试"
            }
            // Wraps the data in tag 83 with a one-byte length, which buildPdolData keeps at 255 or
            // less.
            val command = byteArrayOf(0x83.toByte(), values.size.toByte()) + values
            var response = channel.getProcessingOptions(command, note)
            if (!response.ok) {
                // Builds the GPO header 80 A8 00 00 with Lc set to the wrapped data length and no
                // trailing Le byte.
                response = channel.transceive(
                    byteArrayOf(
                        0x80.toByte(), 0xa8.toByte(), 0x00, 0x00, command.size.toByte(),
                    ) + command,
                    "$note（不带 Le）",
                )
            }
            if (response.ok && response.data.isNotEmpty()) return response.data
        }
        return null
    }

    /**
     * Returns null when the DOL cannot be parsed or its total length is outside 1 to 255. Each
     * known tag gets a fixed value, truncated to the requested length. Shorter values leave zeros,
     * since out starts zero-filled. Example: a request for 9F66 with 2 bytes gets only 36 00.
     */
    private fun buildPdolData(pdol: ByteArray, applicationVersion: ByteArray?): ByteArray? {
        val entries = BerTlv.parseDol(pdol) ?: return null
        val total = entries.sumOf { it.length }
        if (total !in 1..255) return null
        val out = ByteArray(total)
        var offset = 0
        entries.forEach { entry ->
            val value = when (entry.tag) {
                0x9f66 -> byteArrayOf(0x36, 0x00, 0x00, 0x00)
                0x9f02 -> ByteArray(6) // zero amount authorised
                0x9f03 -> ByteArray(6) // zero other amount
                0x9f1a, 0x5f2a -> byteArrayOf(0x01, 0x56) // CNY
                // New random bytes on each build, so a retry with the same PDOL sends a different
                // value.
                0x9f37 -> ByteArray(4).also(random::nextBytes)
                0x9f34 -> byteArrayOf(0x42, 0x03, 0x00)
                0x9f33 -> byteArrayOf(0xe0.toByte(), 0xf8.toByte(), 0xc8.toByte())
                0x9f35 -> byteArrayOf(0x22)
                0x9f36 -> byteArrayOf(0x00, 0x01)
                0x9f09 -> applicationVersion ?: ByteArray(2)
                0x9f40 -> byteArrayOf(0xf0.toByte(), 0x00, 0xf0.toByte(), 0xa0.toByte(), 0x01)
                0x9f7a -> byteArrayOf(0x00)
                else -> ByteArray(entry.length) // unknown tags are zero-filled
            }
            value.copyInto(out, offset, 0, minOf(entry.length, value.size))
            offset += entry.length
        }
        return out
    }

    /**
     * Reads each AFL entry's record range, with at most MAX_RECORDS successful reads in total. The
     * first failing record ends that entry, and the next entry is still read. A record that does
     * not parse is counted and filed as raw but left out of the result.
     */
    private fun readRecords(
        aid: String,
        network: CardProtocol,
        afl: ByteArray?,
    ): List<List<TlvNode>> {
        val out = mutableListOf<List<TlvNode>>()
        var processed = 0
        parseAfl(afl).forEach { entry ->
            for (record in entry.start..entry.end) {
                if (processed >= MAX_RECORDS || channel.remainingMs() <= 0) break
                val response = channel.readRecord(entry.sfi, record)
                if (!response.ok) break
                processed += 1
                session.addRaw(aid, network, entry.sfi, record, response.data, "银行卡记录")
                runCatching { BerTlv.parse(response.data) }.getOrNull()?.let(out::add)
            }
        }
        // Probing runs only when no AFL record carried any of 5A, 57, 5F24 or 9F79. Probed records
        // are appended after the AFL ones.
        if (out.any(::hasCardData)) return out

        // Without card data from the AFL records, probe SFIs 1 to 10 and stop
        // at the first record that carries card data.
        val probed = probeRecords(aid, network)
        if (probed.isNotEmpty()) out += probed
        return out
    }

    /**
     * Tries records 1 to 4 of SFIs 1 to 10, at most 40 reads. Each SFI stops at its first failing
     * or unparsable record. The return happens at the first record with card data, so the result
     * holds one record at most.
     */
    private fun probeRecords(aid: String, network: CardProtocol): List<List<TlvNode>> {
        val out = mutableListOf<List<TlvNode>>()
        for (sfi in 1..10) {
            var foundInSfi = false
            for (record in 1..4) {
                if (channel.remainingMs() <= 0) break
                val response = channel.readRecord(sfi, record)
                if (!response.ok) break
                session.addRaw(aid, network, sfi, record, response.data, "探测记录")
                val nodes = runCatching { BerTlv.parse(response.data) }.getOrNull() ?: break
                if (hasCardData(nodes)) {
                    out += nodes
                    foundInSfi = true
                    break
                }
            }
            if (foundInSfi) return out
        }
        return out
    }

    /**
     * True when any of 5A, 57, 5F24 or 9F79 appears anywhere in the nodes.
     */
    private fun hasCardData(nodes: List<TlvNode>): Boolean {
        val values = BerTlv.values(nodes)
        return values.containsKey(0x5a) || values.containsKey(0x57) || values.containsKey(0x5f24) || values.containsKey(0x9f79)
    }

    private data class AflEntry(val sfi: Int, val start: Int, val end: Int)

    /**
     * Reads 4-byte entries: SFI in the top five bits of byte 0, first record, last record, and a
     * fourth byte that is not used. Example: 08 01 03 00 gives SFI 1, records 1 to 3. Trailing
     * bytes short of four are ignored. Entries with SFI outside 1 to 30, a first record of 0, or
     * first after last are dropped.
     */
    private fun parseAfl(afl: ByteArray?): List<AflEntry> {
        if (afl == null || afl.size < 4) return emptyList()
        val out = mutableListOf<AflEntry>()
        var offset = 0
        while (offset + 4 <= afl.size) {
            val sfi = (afl[offset].toInt() ushr 3) and 0x1f
            val start = afl[offset + 1].toInt() and 0xff
            val end = afl[offset + 2].toInt() and 0xff
            if (sfi in 1..30 && start in 1..end) out += AflEntry(sfi, start, end)
            offset += 4
        }
        return out
    }

    /**
     * Only leaf nodes are stored, and the first value for a tag wins. Constructed templates never
     * enter the map.
     */
    private fun collectTags(nodes: List<TlvNode>, target: MutableMap<Int, ByteArray?>) {
        BerTlv.walk(nodes).forEach { node ->
            if (node.children.isEmpty()) target.putIfAbsent(node.tag, node.value)
        }
    }

    /**
     * A response that does not parse gives null instead of an exception.
     */
    private fun tagValue(data: ByteArray, tag: Int): ByteArray? {
        val nodes = runCatching { BerTlv.parse(data) }.getOrNull() ?: return null
        return BerTlv.first(nodes, tag)
    }

    /**
     * The AID prefix decides first, then label keywords, then PAN prefixes. OTHER_PAYMENT means
     * none matched.
     */
    private fun resolveNetwork(aid: String, label: String?, pan: String?): CardProtocol {
        val upper = aid.uppercase()
        val fromAid = when {
            upper.startsWith("A000000333") -> CardProtocol.UNIONPAY
            upper.startsWith("A000000003") -> CardProtocol.VISA
            upper.startsWith("A000000004") -> CardProtocol.MASTERCARD
            upper.startsWith("A000000025") -> CardProtocol.AMEX
            upper.startsWith("A000000065") -> CardProtocol.JCB
            upper.startsWith("A000000152") -> CardProtocol.DISCOVER
            else -> CardProtocol.OTHER_PAYMENT
        }
        if (fromAid != CardProtocol.OTHER_PAYMENT) return fromAid
        networkFromLabel(label)?.let { return it }
        networkFromPan(pan)?.let { return it }
        return CardProtocol.OTHER_PAYMENT
    }

    /**
     * Matching ignores case. Mastercard keywords are tested before Visa, so a label naming both
     * resolves to MASTERCARD.
     */
    private fun networkFromLabel(label: String?): CardProtocol? {
        val text = label.orEmpty().lowercase()
        if (text.isBlank()) return null
        return when {
            "mastercard" in text || "maestro" in text || "万事达" in text -> CardProtocol.MASTERCARD
            "unionpay" in text || "quickpass" in text || "银联" in text || "闪付" in text -> CardProtocol.UNIONPAY
            "american express" in text || "amex" in text || "运通" in text -> CardProtocol.AMEX
            "visa" in text -> CardProtocol.VISA
            "jcb" in text -> CardProtocol.JCB
            "discover" in text -> CardProtocol.DISCOVER
            else -> null
        }
    }

    /**
     * The checks run in order, so a PAN starting with 4 is always VISA. Example: 6011 gives
     * DISCOVER, 65 gives DISCOVER, and 62 gives UNIONPAY. Fewer than six digits gives null.
     */
    private fun networkFromPan(pan: String?): CardProtocol? {
        val value = pan?.filter(Char::isDigit) ?: return null
        if (value.length < 6) return null
        val two = value.take(2).toIntOrNull() ?: return null
        val four = value.take(4).toIntOrNull() ?: return null
        return when {
            value.startsWith("4") -> CardProtocol.VISA
            two in 51..55 || four in 2221..2720 -> CardProtocol.MASTERCARD
            value.startsWith("34") || value.startsWith("37") -> CardProtocol.AMEX
            value.startsWith("35") -> CardProtocol.JCB
            value.startsWith("6011") || two == 65 || four in 6440..6499 -> CardProtocol.DISCOVER
            // The PAN is only a last resort after the AID and the label.
            value.startsWith("62") -> CardProtocol.UNIONPAY
            else -> null
        }
    }

    /**
     * A UnionPay AID ending in 0104 counts as electronic cash without a label. Otherwise a label
     * keyword decides.
     */
    private fun isElectronicCash(aid: String, label: String?): Boolean {
        val upper = aid.uppercase()
        if (upper.startsWith("A000000333") && upper.endsWith("0104")) return true
        val lower = label.orEmpty().lowercase()
        return listOf("电子现金", "e-cash", "ecash", "electronic cash").any { lower.contains(it) }
    }

    /**
     * Label keywords are checked in the order credit, debit, prepaid. For UnionPay only, the AID
     * suffix is a fallback. Example: A000000333010102 with no telling label gives 信用卡, and a 0101
     * suffix gives 借记卡.
     */
    private fun cardKind(network: CardProtocol, aid: String, label: String?, isEc: Boolean): String {
        if (isEc) return "电子现金"
        val lower = label.orEmpty().lowercase()
        val credit = listOf("credit", "信用卡", "贷记")
        val debit = listOf("debit", "electron", "借记", "储蓄")
        val prepaid = listOf("prepaid", "预付")
        return if (network == CardProtocol.UNIONPAY) {
            when {
                credit.any { it in lower } -> "信用卡"
                debit.any { it in lower } -> "借记卡"
                prepaid.any { it in lower } -> "预付卡"
                aid.endsWith("0102") || aid.endsWith("0103") -> "信用卡"
                aid.endsWith("0101") -> "借记卡"
                else -> "银行卡"
            }
        } else {
            when {
                credit.any { it in lower } -> "信用卡"
                debit.any { it in lower } -> "借记卡"
                prepaid.any { it in lower } -> "预付卡"
                else -> "银行卡"
            }
        }
    }

    /**
     * No space follows a brand containing characters in U+4E00 to U+9FFF. Example: 银联借记卡 versus
     * Visa 借记卡.
     */
    private fun cardTitle(network: CardProtocol, kind: String): String {
        val brand = when (network) {
            CardProtocol.UNIONPAY -> "银联"
            CardProtocol.MASTERCARD -> "万事达"
            CardProtocol.AMEX -> "美国运通"
            CardProtocol.VISA -> "Visa"
            CardProtocol.JCB -> "JCB"
            CardProtocol.DISCOVER -> "Discover"
            else -> "EMV 支付应用"
        }
        val separator = if (brand.any { it.code in 0x4e00..0x9fff }) "" else " "
        return "$brand$separator$kind"
    }

    /**
     * Uses the BCD text when it is not blank. Otherwise keeps only the letters and digits of the
     * ASCII reading.
     */
    private fun bcdOrAscii(data: ByteArray): String? =
        Hex.bcd(data).takeUnless(String::isBlank)
            ?: Hex.ascii(data).filter(Char::isLetterOrDigit)

    /**
     * Needs at least 800 ms left. A response that wraps the requested tag is unwrapped; otherwise
     * the raw data is returned.
     */
    private fun readTagData(tag: Int, note: String): ByteArray? {
        if (channel.remainingMs() < 800) return null
        val response = channel.getData(tag, note)
        return response.data.takeIf { response.ok && it.isNotEmpty() }
            ?.let { tagValue(it, tag) ?: it }
    }

    /**
     * Shows the value from Hex.long followed by the hex bytes in parentheses.
     */
    private fun counterText(data: ByteArray): String = "${Hex.long(data)}（${Hex.string(data)}）"

    /**
     * A null code maps to CNY. An unlisted numeric code is returned unchanged, so the currency may
     * appear as digits.
     */
    private fun currencyIso(iso: String?): String = when (iso) {
        null, "156" -> "CNY"
        "344" -> "HKD"
        "446" -> "MOP"
        "392" -> "JPY"
        "840" -> "USD"
        "978" -> "EUR"
        "826" -> "GBP"
        "702" -> "SGD"
        "036" -> "AUD"
        "124" -> "CAD"
        "410" -> "KRW"
        "756" -> "CHF"
        "901" -> "TWD"
        "784" -> "AED"
        "764" -> "THB"
        "458" -> "MYR"
        "608" -> "PHP"
        "704" -> "VND"
        "356" -> "INR"
        "643" -> "RUB"
        "986" -> "BRL"
        "484" -> "MXN"
        "710" -> "ZAR"
        "752" -> "SEK"
        "578" -> "NOK"
        "208" -> "DKK"
        "203" -> "CZK"
        "348" -> "HUF"
        "949" -> "TRY"
        "682" -> "SAR"
        "032" -> "ARS"
        "152" -> "CLP"
        "170" -> "COP"
        "604" -> "PEN"
        "946" -> "RON"
        "512" -> "OMR"
        "414" -> "KWD"
        "048" -> "BHD"
        "788" -> "TND"
        "616" -> "PLN"
        "352" -> "ISK"
        else -> iso
    }

    /**
     * Two decimal places unless the currency is one listed here. Callers pass the result of
     * currencyIso, so null never reaches this function.
     */
    private fun defaultExponent(currency: String): Int = when (currency) {
        "JPY", "KRW", "CLP", "VND", "ISK" -> 0
        "BHD", "KWD", "OMR", "TND" -> 3
        else -> 2
    }

    /**
     * Takes the four digits after the first 'D' as YYMM, adds 2000 to the year and returns the
     * month's last day in ISO format. Data without 'D', fewer than four digits or a month outside
     * 1 to 12 gives null.
     */
    private fun track2Expiry(track2: String): String? {
        val body = track2.substringAfter('D', "").substringBefore('=')
        val digits = body.filter(Char::isDigit)
        if (digits.length < 4) return null
        val year = digits.take(2).toIntOrNull() ?: return null
        val month = digits.substring(2, 4).toIntOrNull() ?: return null
        if (month !in 1..12) return null
        return runCatching {
            YearMonth.of(2000 + year, month).atEndOfMonth()
                .format(DateTimeFormatter.ISO_LOCAL_DATE)
        }.getOrNull()
    }

    /**
     * FF bytes are skipped, and a low nibble of F ends the string as padding. Any other
     * non-decimal nibble gives null. Example: 62 22 12 34 56 78 90 1F decodes to 15 digits. Fewer
     * than 8 digits gives null.
     */
    private fun decodeBcdString(data: ByteArray): String? {
        val builder = StringBuilder()
        for (byte in data) {
            val high = (byte.toInt() ushr 4) and 0x0f
            val low = byte.toInt() and 0x0f
            if (high == 0x0f && low == 0x0f) continue
            if (high > 9) return null
            builder.append(high)
            if (low == 0x0f) break
            if (low > 9) return null
            builder.append(low)
        }
        return builder.toString().takeIf { it.length >= 8 }
    }

    /**
     * Nibble D is kept as the 'D' separator, and F ends the data. Any other non-decimal nibble
     * rejects the whole value. Results of four characters or fewer give null.
     */
    private fun decodeTrack2(data: ByteArray): String? {
        val builder = StringBuilder()
        for (byte in data) {
            val high = (byte.toInt() ushr 4) and 0x0f
            val low = byte.toInt() and 0x0f
            when (high) {
                in 0..9 -> builder.append(high)
                0x0d -> builder.append('D')
                0x0f -> return builder.toString().takeIf { it.length > 4 }
                else -> return null
            }
            when (low) {
                in 0..9 -> builder.append(low)
                0x0d -> builder.append('D')
                0x0f -> return builder.toString().takeIf { it.length > 4 }
                else -> return null
            }
        }
        return builder.toString().takeIf { it.length > 4 }
    }

    /**
     * Three bytes are read as YYMMDD and prefixed with 20; four bytes as a full year. Any other
     * length gives null.
     */
    private fun decodeExpiry(data: ByteArray): String? = when (data.size) {
        3 -> Hex.bcd(data).takeIf { it.length == 6 }?.let { TransitParsing.formatDate("20$it") }
        4 -> Hex.bcd(data).takeIf { it.length == 8 }?.let(TransitParsing::formatDate)
        else -> null
    }

    /**
     * Leading zeros are trimmed, so 0156 and 156 both give 中国. All zeros gives null. An unlisted
     * code is returned as its trimmed digits.
     */
    private fun countryName(code: String?): String? {
        val value = code?.trimStart('0')?.ifBlank { "000" } ?: return null
        return when (value) {
            "156" -> "中国"
            "344" -> "中国香港"
            "446" -> "中国澳门"
            "392" -> "日本"
            "840" -> "美国"
            "826" -> "英国"
            "702" -> "新加坡"
            "276" -> "德国"
            "250" -> "法国"
            "410" -> "韩国"
            "000" -> null
            else -> value
        }
    }

    /**
     * Asks Locale for the Simplified Chinese region name. A blank result, or one that just repeats
     * the code, falls back to the library's countryName.
     */
    private fun binCountryName(bin: BankBin): String? {
        val code = bin.countryCode
        val localized = code?.let {
            runCatching {
                Locale.Builder()
                    .setRegion(it.uppercase())
                    .build()
                    .getDisplayCountry(Locale.SIMPLIFIED_CHINESE)
            }.getOrNull()
        }
        return localized?.takeIf { it.isNotBlank() && !it.equals(code, ignoreCase = true) }
            ?: bin.countryName
    }

    companion object {
        /**
         * Limits per tap: six applications, 32 AFL records per application, and the time
         * thresholds in milliseconds checked against channel.remainingMs.
         */
        private const val MAX_APPS = 6
        private const val MAX_RECORDS = 32
        private const val CRITICAL_REMAINING_MS = 900L
        private const val DETAIL_READ_RESERVE_MS = 1_200L
        /**
         * Used both to choose the primary application and to decide which AIDs probeMissingApps
         * tries.
         */
        private val FOREIGN_NETWORKS = setOf(
            CardProtocol.VISA, CardProtocol.MASTERCARD, CardProtocol.AMEX,
            CardProtocol.JCB, CardProtocol.DISCOVER)
        /**
         * Both directory AIDs are excluded by filterApps.
         */
        const val PPSE_AID = "325041592E5359532E4444463031"
        const val PSE_AID = "315041592E5359532E4444463031"
        const val BANK_CHIP_WARNING =
            "银行卡的账户余额、完整账单和发卡行名称不会存储在芯片中；BIN 识别结果来自内置离线库，仅供参考。"
    }
}
