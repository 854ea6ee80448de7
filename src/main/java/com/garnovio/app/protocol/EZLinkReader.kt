/*
 * Reads a CEPAS stored-value purse over an APDU channel and records its balance, identity, raw
 * records and transactions into a shared ReadSession. read() selects file 4000 and fetches purse
 * 3. It validates the balance and dates, picks the card name and protocol from the CAN prefix,
 * then registers the identity, wallet and application. Finally it pulls history records through
 * readHistory, which keeps only 16-byte records that parseRecord accepts. The companion's
 * parseRecord, signed24 and daysToDate hold the byte layout rules and range checks that decide
 * whether a record or field is shown.
 */
package com.garnovio.app.protocol

import com.garnovio.app.model.CardApplication
import com.garnovio.app.model.CardCategory
import com.garnovio.app.model.CardField
import com.garnovio.app.model.CardIdentity
import com.garnovio.app.model.CardProtocol
import com.garnovio.app.model.TransactionDirection
import com.garnovio.app.model.TransactionInfo
import com.garnovio.app.model.TransactionMode
import com.garnovio.app.model.WalletInfo
import com.garnovio.app.model.statusFor
import java.io.IOException
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs

/**
 * Reads Singapore EZ-Link/FlashPay stored-value cards from CEPAS purses.
 *
 * Station names are not resolved; transaction records keep the card-internal codes only.
 */
internal class EZLinkReader(
    private val channel: ApduChannel,
    private val session: ReadSession,
) {
    /**
     * Returns false only when file 4000 cannot be selected. Once it is selected, every later
     * failure only adds a warning and still returns true, so the caller treats the card as a CEPAS
     * card.
     */
    @Throws(IOException::class)
    fun read(): Boolean {
        val selected = channel.selectFile(FILE_CEPAS)
        if (!selected.ok) return false

        // A failed status or null data both fall into the run block, which warns and stops before
        // anything is added to the session.
        val purse = channel.transceive(PURSE_COMMAND, "读取 CEPAS 钱包（90 32 03 00 00）").takeIf { it.ok }?.data
            ?: run {
                session.warnOnce("已选择 CEPAS 文件 $FILE_CEPAS，但钱包数据不可读")
                return true
            }
        // Purse fields are read up to offset 40 (the history count byte), so anything shorter than
        // 47 bytes is treated as unreadable.
        if (purse.size < 47) {
            session.warnOnce("已选择 CEPAS 文件 $FILE_CEPAS，但钱包数据不可读")
            return true
        }

        val balanceCents = signed24(purse, 2)
        // The range check doubles as a format check. Outside −100.00 to 2,000.00 SGD the purse is
        // assumed not to be EZ-Link layout, and nothing else is recorded.
        if (balanceCents !in MIN_BALANCE_CENTS..MAX_BALANCE_CENTS) {
            session.warnOnce("CEPAS 钱包余额字段异常，未按 EZ-Link 解析")
            return true
        }

        // An all-zero CAN becomes null, which selects the generic name, the EZLINK protocol and a
        // non-sensitive identity number.
        val can = Hex.string(purse.copyOfRange(8, 16)).takeUnless { it == "0000000000000000" }
        val name = if (can?.startsWith("100") == true) "EZ-Link" else if (can?.startsWith("111") == true) "NETS FlashPay" else "CEPAS 储值卡"
        val issuer = if (name == "EZ-Link") "EZ-Link 易通卡" else if (name == "NETS FlashPay") "NETS 星网电子付款" else "CEPAS 储值卡发行方"
        val protocol = if (name == "NETS FlashPay") CardProtocol.NETS_FLASHPAY else CardProtocol.EZLINK
        session.markTransit()
        // Raw dumps use record 0 for the FCI and 3 for the purse. History uses 0x100 plus its
        // index and the last stored transaction uses 0x200, so these keys do not collide.
        session.addRaw(AID, protocol, 0x4000, 0, selected.data, "FCI")
        session.addRaw(AID, protocol, 0x4000, 3, purse, "CEPAS 钱包 3")

        val purseExpiry = daysToDate(purse, 24)
        val purseCreation = daysToDate(purse, 26)
        // A missing date counts as in order. Only when both dates exist and expiry precedes
        // creation are both hidden, never just one of them.
        val validDatesInOrder = purseExpiry == null || purseCreation == null || purseExpiry >= purseCreation
        val applicationCreation = purseCreation.takeIf { validDatesInOrder }
        val applicationExpiry = purseExpiry.takeIf { validDatesInOrder }
        if (!validDatesInOrder) session.warnOnce("CEPAS 钱包的失效日早于生效日，日期字段未展示")

        val version = purse[0].toInt() and 0xff
        val purseStatus = purse[1].toInt() and 0xff
        val csn = Hex.string(purse.copyOfRange(16, 24))
        val fields = mutableListOf(
            CardField("标准", "CEPAS 1.0", true),
            CardField("文件", "3F00 / 4000", true),
            CardField("钱包", "Purse 3", true),
            CardField("CEPAS 版本", version.toString(), true),
            CardField("钱包状态", String.format("0x%02X", purseStatus), true),
        )
        session.addFieldIfValue(fields, "应用生效", applicationCreation)
        session.addFieldIfValue(fields, "应用失效", applicationExpiry)
        session.addFieldIfValue(fields, "CAN", can, true)
        // An all-zero CSN is dropped before masking.
        session.addFieldIfValue(fields, "CSN（脱敏）", csn.takeUnless { it == "0000000000000000" }?.let { Hex.maskNumber(it) }, true)
        fields += CardField("余额命令", "90 32 03 00 00", true)
        fields += CardField("交易记录", "90 32 03 00 01 NN", true)

        val identity = CardIdentity(
            title = name,
            subtitle = "$name · 新加坡",
            category = CardCategory.TRANSIT,
            number = can,
            numberLabel = "CAN 卡号",
            numberSensitive = can != null,
            issuer = issuer,
            city = "新加坡",
            validFrom = applicationCreation,
            validTo = applicationExpiry,
            cardType = "CEPAS 储值卡 · 电子钱包",
            status = statusFor(applicationExpiry),
            protocols = listOf(protocol),
            country = "新加坡",
            note = "CEPAS 钱包（Purse 3）通过 ISO 7816 文件 4000 读取；交易记录站点只显示卡内代码，实验功能尚未在真卡上验收。",
            fields = fields,
        )
        // When another reader already set the transit identity, this card's identity is discarded,
        // but its wallet, application and transactions are still added below.
        if (session.transitIdentity == null) {
            session.setTransitIdentity(identity, identity.title)
        } else {
            session.warnOnce("检测到 CEPAS 钱包，已并入本卡余额与交易记录")
        }

        session.addWallet(
            WalletInfo(
                label = "$name 余额",
                balanceCents = balanceCents.toLong(),
                currency = "SGD",
                protocol = protocol,
                source = "90 32 03 00 00",
            ),
        )
        session.addApplication(
            CardApplication(
                aid = AID,
                label = "$name (CEPAS)",
                protocol = protocol,
                fields = listOf(
                    CardField("标准", "CEPAS 1.0", true),
                    CardField("文件", "3F00 / 4000", true),
                    CardField("钱包", "Purse 3", true),
                    CardField("交易记录", "Purse 3 history", true),
                ),
            ),
        )

        val history = readHistory(purse)
        history.forEachIndexed { index, record ->
            session.addRaw(AID, protocol, 0x4000, 0x100 + index, record, "CEPAS 交易记录")
        }
        // Bytes 46..62 hold a separate 16-byte record that needs the longer purse. It is parsed
        // like a history entry and may also appear in the history list.
        if (purse.size >= 62) {
            val lastStored = purse.copyOfRange(46, 62)
            session.addRaw(AID, protocol, 0x4000, 0x200, lastStored, "CEPAS 最近一笔交易")
            parseRecord(lastStored, name, protocol)?.let(session::addTransaction)
        }
        history.forEach { record ->
            parseRecord(record, name, protocol)?.let(session::addTransaction)
        }
        if (history.isEmpty()) session.warnOnce("CEPAS 余额已读取，但交易记录为空或不可读")
        session.warnOnce("实验功能：EZ-Link / NETS FlashPay 仅读取钱包与交易记录，站点名未解析")
        return true
    }

    /**
     * Sends one fixed history command, then a second whose count comes from purse byte 40, clamped
     * to 1..20. A byte of 0 asks for 1 record and 0x30 asks for 20. Results from both calls go
     * into one map.
     */
    @Throws(CardGoneException::class)
    private fun readHistory(purse: ByteArray): List<ByteArray> {
        // The map is keyed by record hex, so a record returned by both commands is kept once, in
        // first-seen order.
        val result = linkedMapOf<String, ByteArray>()
        channel.transceive(HISTORY_FIRST, "读取 CEPAS 交易记录").takeIf { it.ok }?.data?.collectRecords(result)
        val older = channel.transceive(
            historyCommand((purse[40].toInt() and 0xff).coerceIn(1, MAX_HISTORY)),
            "读取 CEPAS 交易记录 ${(purse[40].toInt() and 0xff).coerceIn(1, MAX_HISTORY)} 条",
        )
        older.takeIf { it.ok }?.data?.collectRecords(result)
        return result.values.toList()
    }

    /**
     * Splits a response into 16-byte records and ignores any trailing partial bytes. A 40-byte
     * response yields two records and drops 8 bytes. All-zero records and those parseRecord
     * rejects are skipped.
     */
    private fun ByteArray.collectRecords(result: MutableMap<String, ByteArray>) {
        var offset = 0
        while (offset + RECORD_SIZE <= size) {
            val record = copyOfRange(offset, offset + RECORD_SIZE)
            offset += RECORD_SIZE
            if (record.all { it == 0.toByte() }) continue
            // The empty card name is harmless here because the parsed result only serves as a
            // validity check and is thrown away.
            if (parseRecord(record, "") != null) result[Hex.string(record)] = record
        }
    }

    companion object {
        const val AID = "3F004000"
        const val FILE_CEPAS = "4000"
        private const val RECORD_SIZE = 16
        private const val MAX_HISTORY = 20
        private val PURSE_COMMAND = byteArrayOf(0x90.toByte(), 0x32, 0x03, 0, 0)
        private val HISTORY_FIRST = byteArrayOf(0x90.toByte(), 0x32, 0x03, 0, 1, 0, 0)
        private fun historyCommand(count: Int) = byteArrayOf(0x90.toByte(), 0x32, 0x03, 0, 1, count.toByte(), 0)
        /**
         * Purse dates count days from this date and record times count seconds from its midnight.
         */
        private val EPOCH_DATE = LocalDate.of(1995, 1, 1)
        private val EPOCH_START = EPOCH_DATE.atStartOfDay()
        private val SINGAPORE: ZoneId = ZoneId.of("Asia/Singapore")
        private val DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        private val TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss")
        private const val MIN_BALANCE_CENTS = -10_000L
        private const val MAX_BALANCE_CENTS = 200_000L
        private const val MAX_AMOUNT_CENTS = 100_000
        private const val MAX_EPOCH_SECONDS = 4_100_000_000L
        private const val TYPE_TOP_UP = 0x75
        private const val TYPE_TOP_UP_OLD = 0x03
        private const val TYPE_RETAIL = 0x01
        private const val TYPE_SERVICE = 0x04
        private const val TYPE_MRT = 0x30
        private const val TYPE_BUS = 0x31
        private const val TYPE_BUS_REFUND = 0x76
        private const val TYPE_CREATION = 0x05
        private const val TYPE_CREATION_ALT = 0xF0

        /**
         * Returns null for wrong length, creation types, unknown types, amounts above 1,000.00
         * SGD, and times at or below zero, past MAX_EPOCH_SECONDS, or outside 1995..2100.
         * Otherwise it builds a transaction in which the amount is stored unsigned and direction
         * carries the sign.
         */
        internal fun parseRecord(data: ByteArray, cardName: String, protocol: CardProtocol = CardProtocol.EZLINK): TransactionInfo? {
            if (data.size != RECORD_SIZE) return null
            val type = data[0].toInt() and 0xff
            if (type == TYPE_CREATION || type == TYPE_CREATION_ALT) return null
            // The creation check above is separate, so creation records are rejected before the
            // allow-list.
            if (type !in setOf(TYPE_TOP_UP, TYPE_TOP_UP_OLD, TYPE_RETAIL, TYPE_SERVICE, TYPE_MRT, TYPE_BUS, TYPE_BUS_REFUND)) return null

            val amountCents = signed24(data, 1)
            if (abs(amountCents) > MAX_AMOUNT_CENTS) return null
            val epochSeconds = Hex.long(data.copyOfRange(4, 8))
            if (epochSeconds <= 0L || epochSeconds > MAX_EPOCH_SECONDS) return null
            // Seconds are added to a local date-time. For example, 86400 gives 1995-01-02 00:00:00
            // as shown on the card.
            val cardFacingTime = EPOCH_START.plusSeconds(epochSeconds)
            if (cardFacingTime.year !in 1995..2100) return null

            val userData = userText(data)
            val isTopUp = type == TYPE_TOP_UP || type == TYPE_TOP_UP_OLD
            val isBusRefund = type == TYPE_BUS_REFUND
            // Order matters. Top-ups and bus refunds are TOP_UP whatever their sign. Any negative
            // amount, or any known spend type even with a positive amount, is SPEND, so the later
            // positive-amount branch is only reachable for other types.
            val direction = when {
                isTopUp || isBusRefund -> TransactionDirection.TOP_UP
                amountCents < 0 -> TransactionDirection.SPEND
                type == TYPE_MRT || type == TYPE_BUS || type == TYPE_RETAIL || type == TYPE_SERVICE -> TransactionDirection.SPEND
                amountCents > 0 -> TransactionDirection.TOP_UP
                else -> TransactionDirection.OTHER
            }
            val mode = when {
                isTopUp -> TransactionMode.TOP_UP
                isBusRefund || type == TYPE_BUS -> TransactionMode.BUS
                type == TYPE_MRT -> TransactionMode.METRO
                type == TYPE_RETAIL || type == TYPE_SERVICE -> TransactionMode.RETAIL
                else -> TransactionMode.OTHER
            }
            val title = when {
                isTopUp -> "$cardName 充值"
                isBusRefund -> "巴士退款"
                type == TYPE_MRT -> "新加坡地铁"
                type == TYPE_BUS -> "新加坡巴士"
                type == TYPE_RETAIL -> "零售消费"
                type == TYPE_SERVICE -> "服务费"
                else -> "$cardName 交易"
            }
            val stationHint = when {
                // userData is already trimmed. "SVC 12" becomes " 12" after the prefix, then "12",
                // then "巴士线路 12". A blank remainder gives no hint.
                type == TYPE_BUS && userData.length > 3 && userData.startsWith("SVC") ->
                    userData.substring(3).take(4).replace(" ", "").takeIf { it.isNotBlank() }?.let { "巴士线路 $it" }
                type == TYPE_BUS && userData.length > 3 && userData.startsWith("BUS") ->
                    userData.substring(3).take(4).replace(" ", "").takeIf { it.isNotBlank() }?.let { "巴士线路 $it" }
                // A three-character code, a dash or space, then three more characters is shown as
                // "ABC → DEF" using the card codes unchanged.
                type == TYPE_MRT && userData.length >= 7 && (userData[3] == '-' || userData[3] == ' ') -> "${userData.substring(0, 3)} → ${userData.substring(4, 7)}"
                isTopUp -> userData.takeIf { it.isNotBlank() }?.let { "充值终端 $it" }
                else -> userData.takeIf { it.isNotBlank() }?.let { "商户 $it" }
            }
            // The card name is appended only when there is no station hint, so the subtitle is
            // either "新加坡 · hint" or "新加坡 · name".
            val subtitle = listOf("新加坡", stationHint?.takeIf { it.isNotBlank() }, cardName.takeIf { stationHint.isNullOrBlank() }).filterNotNull().joinToString(" · ")
            val date = cardFacingTime.format(DATE_FORMAT)
            val time = cardFacingTime.format(TIME_FORMAT)
            // The card stores Singapore local time; the sort key is its absolute instant.
            val ledgerInstant = cardFacingTime
                .atZone(SINGAPORE)
                .toInstant()
                .toEpochMilli()
            val rawHex = Hex.string(data)
            // The id includes the raw hex, so the same record read twice yields the same id.
            return TransactionInfo(
                id = "EZLINK-$type-$epochSeconds-$rawHex",
                date = date,
                time = time,
                epochMillis = ledgerInstant,
                amountCents = abs(amountCents).toLong(),
                currency = "SGD",
                direction = direction,
                mode = mode,
                title = title,
                subtitle = subtitle,
                protocol = protocol,
                terminal = userData.takeIf { it.isNotBlank() && !isTopUp && type != TYPE_MRT },
                rawHex = rawHex,
            )
        }

        /**
         * Reads a big-endian 24-bit two's-complement value. For bytes FF FF 9C, raw is 0xFFFF9C,
         * bit 23 is set, and the result is 0xFFFF9C − 0x1000000 = −100.
         */
        internal fun signed24(data: ByteArray, offset: Int): Int {
            val raw = ((data[offset].toInt() and 0xff) shl 16) or
                ((data[offset + 1].toInt() and 0xff) shl 8) or
                (data[offset + 2].toInt() and 0xff)
            return if (raw and 0x800000 != 0) raw - 0x1000000 else raw
        }

        /**
         * Reads a big-endian 16-bit day count. 1 gives 1995-01-02. Zero, short data or a year
         * outside 1995..2100 gives null.
         */
        private fun daysToDate(data: ByteArray, offset: Int): String? {
            if (data.size < offset + 2) return null
            val days = ((data[offset].toInt() and 0xff) shl 8) or (data[offset + 1].toInt() and 0xff)
            if (days <= 0) return null
            val date = EPOCH_DATE.plusDays(days.toLong())
            return date.takeIf { it.year in 1995..2100 }?.format(DATE_FORMAT)
        }

        /**
         * Takes bytes 8..16, keeps only printable ASCII (32..126), decodes as ISO-8859-1 and
         * trims. Unprintable bytes are dropped rather than replaced.
         */
        private fun userText(data: ByteArray): String = data.copyOfRange(8, 16)
            .filter { it.toInt() and 0xff in 32..126 }
            .toByteArray()
            .toString(Charsets.ISO_8859_1)
            .trim()
    }
}
