/*
 * Reads a Korean KS X 6924 transit card over an APDU channel and records the results into a shared
 * ReadSession. read selects the application, fetches the balance with a fixed command, then
 * decodes the B0 purse-info tag from the select response into card fields and an identity. After
 * registering the wallet and application, it walks the transaction records. The companion helpers
 * decode single records and map codes to labels, and they hold no state.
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

internal class TMoneyReader(
    private val channel: ApduChannel,
    private val session: ReadSession,
) {
    /**
     * Returns false only when the AID select fails; every later failure adds a warning and still
     * returns true.
     */
    fun read(): Boolean {
        val selected = channel.selectAid(AID, "选择 T-money 应用 $AID")
        if (!selected.ok) return false
        val balance = channel.transceive(BALANCE_COMMAND, "查询 T-money 余额")
        // Only the first four bytes are used as the balance; extra bytes are ignored.
        if (!balance.ok || balance.data.size < 4) {
            session.warnOnce("T-money 余额查询失败：${balance.status}")
            return true
        }
        val balanceWon = Hex.long(balance.data.copyOfRange(0, 4))
        // A balance above 20,000,000 won is rejected as not a T-money answer, so the card is never
        // marked as transit and gets no identity, wallet or transactions.
        if (balanceWon > MAX_BALANCE_WON) {
            session.warnOnce("T-money 余额字段异常，未按 T-money 卡解析")
            return true
        }
        session.markTransit()
        session.addRaw(AID, CardProtocol.T_MONEY, 0, 0, balance.data, "T-money 余额")

        val fci = selected.data
        // A malformed FCI makes purseInfo null instead of failing the read, and every
        // purse-derived value below then becomes null and its field is skipped.
        val purseInfo = runCatching {
            BerTlv.first(BerTlv.parse(fci), TAG_PURSE_INFO)
        }.getOrNull()
        if (purseInfo?.isNotEmpty() == true) {
            session.addRaw(AID, CardProtocol.T_MONEY, 1, 0, purseInfo, "Purse Info (B0)")
        }

        // The purse-info offsets are: byte 0 is the card type, byte 3 the issuer and byte 25 the
        // user class. getOrNull yields null for short data, and masking with 0xFF keeps values
        // unsigned, so byte -128 becomes 128.
        val cardType = purseInfo?.getOrNull(0)?.toInt()?.and(0xFF)
        val issuerCode = purseInfo?.getOrNull(3)?.toInt()?.and(0xFF)
        val userCode = purseInfo?.getOrNull(25)?.toInt()?.and(0xFF)
        // Bytes 4 to 11 form a 16-digit BCD serial; a blank or all-zero result is treated as no
        // serial.
        val cardSerial = purseInfo
            ?.takeIf { it.size >= 12 }
            ?.let { Hex.bcd(it.copyOfRange(4, 12)) }
            ?.takeIf { it.isNotBlank() && it != "0".repeat(16) }
        // The issue and expiry dates are four BCD bytes each, at offsets 17 and 21.
        val issuedDate = purseDate(purseInfo, 17)
        val expiryDate = purseDate(purseInfo, 21)

        val fields = mutableListOf<CardField>()
        session.addFieldIfValue(fields, "发卡中心", issuerCode?.let(::issuerName))
        // The raw issuer code is shown with two hex digits, so code 8 is written as 0x08.
        issuerCode?.let { fields += CardField("发卡中心代码", "0x%02X".format(it), true) }
        session.addFieldIfValue(fields, "卡类型", cardType?.let(::cardTypeName))
        session.addFieldIfValue(fields, "持卡人类别", userCode?.let(::userCodeName))
        session.addFieldIfValue(fields, "应用生效", issuedDate)
        session.addFieldIfValue(fields, "应用失效", expiryDate)
        fields += CardField("标准", "KS X 6924", true)
        fields += CardField("余额命令", "90 4C 00 00 04", true)
        fields += CardField("交易文件", "SFI 4 · 记录", true)

        val identity = CardIdentity(
            "T-money",
            "T-money · 韩国",
            CardCategory.TRANSIT,
            cardSerial,
            "卡号",
            cardSerial != null,
            issuerCode?.let(::issuerName),
            "首尔",
            validFrom = issuedDate,
            validTo = expiryDate,
            cardType = cardType?.let(::cardTypeName) ?: "T-money · 交通卡",
            status = statusFor(expiryDate),
            protocols = listOf(CardProtocol.T_MONEY),
            country = "韩国",
            note = "KS X 6924 预付/后付交通卡；余额与交易记录来自公开的 90 4C 与 SFI 4 文件，实验功能尚未在真卡上验收。",
            fields = fields,
        )
        session.setTransitIdentity(identity, identity.title)
        // The won amount is scaled by 100 into the wallet's hundredths unit, so 12,500 won is
        // stored as 1,250,000.
        session.addWallet(WalletInfo("T-money 余额", balanceWon * 100, "KRW", CardProtocol.T_MONEY, note = "90 4C 00 00 04"))
        session.addApplication(
            CardApplication(
                aid = AID,
                label = "T-money (KS X 6924)",
                protocol = CardProtocol.T_MONEY,
                fields = listOf(
                    CardField("标准", "KS X 6924", true),
                    CardField("AID", AID, true),
                    CardField("交易文件", "SFI 4", true),
                ),
            ),
        )
        readTransactions()
        session.warnOnce("实验功能：T-money 仅读取余额与交易文件，未在真卡上验收")
        return true
    }

    /**
     * Reads records 1 to 30 of SFI 4 and stops at the first failed, empty or all-zero record, or
     * when 500 ms or less of channel time remains. Each record is stored raw before parsing, so
     * records that fail to parse still appear raw.
     */
    private fun readTransactions() {
        for (record in 1..MAX_RECORDS) {
            if (channel.remainingMs() <= 500) break
            val response = channel.readRecord(FILE_TRANSACTION, record, note = "读取 T-money 交易记录 #$record")
            if (!response.ok || response.data.isEmpty()) break
            if (response.data.all { it == 0.toByte() }) break
            session.addRaw(AID, CardProtocol.T_MONEY, FILE_TRANSACTION, record, response.data, "T-money 交易记录")
            parseRecord(response.data, record)?.let(session::addTransaction)
        }
    }

    companion object {
        const val AID = "D4100000030001"
        const val FILE_TRANSACTION = 4
        private const val MAX_RECORDS = 30
        private const val MAX_BALANCE_WON = 20_000_000L
        private const val TAG_PURSE_INFO = 0xB0
        private val BALANCE_COMMAND = byteArrayOf(0x90.toByte(), 0x4C, 0x00, 0x00, 0x04)

        /**
         * Needs at least 33 bytes. Byte 0 is the type (0x01 spend, 0x02 charge), bytes 2 to 5 hold
         * the balance after the transaction, 10 to 13 the amount, 14 to 21 the terminal and 26 to
         * 32 a 14-digit BCD timestamp. Other types return null.
         */
        internal fun parseRecord(data: ByteArray, recordNumber: Int): TransactionInfo? {
            if (data.size < 33) return null
            val type = data[0].toInt() and 0xFF
            val charge = type == 0x02
            val spend = type == 0x01
            if (!charge && !spend) return null
            val amount = Hex.long(data.copyOfRange(10, 14))
            val balance = Hex.long(data.copyOfRange(2, 6))
            val timestamp = Hex.bcd(data.copyOfRange(26, 33))
            // The first eight digits are the date and the last six the time, so any other length
            // rejects the record.
            if (timestamp.length != 14) return null
            val date = TransitParsing.formatDate(timestamp.take(8))
            val time = TransitParsing.formatTime(timestamp.takeLast(6))
            if (date.isBlank() || time.isBlank()) return null
            // Falls back to plain hex when the terminal bytes give no BCD text.
            val terminal = Hex.bcd(data.copyOfRange(14, 22)).ifBlank { Hex.string(data.copyOfRange(14, 22)) }
            return TransactionInfo(
                id = "TMONEY-$recordNumber-${Hex.string(data)}",
                date = date,
                time = time,
                epochMillis = TransitParsing.epoch(date, time),
                amountCents = amount * 100,
                currency = "KRW",
                direction = if (charge) TransactionDirection.TOP_UP else TransactionDirection.SPEND,
                mode = if (charge) TransactionMode.TOP_UP else TransactionMode.OTHER,
                title = if (charge) "T-money 充值" else "T-money 交通消费",
                subtitle = if (terminal.isBlank()) "韩国 · T-money" else "韩国 · 终端 ${terminal.takeLast(10)}",
                terminal = terminal.ifBlank { null },
                balanceAfterCents = balance * 100,
                protocol = CardProtocol.T_MONEY,
                rawHex = Hex.string(data),
            )
        }

        /**
         * Unknown type codes keep their hex value in the label.
         */
        internal fun cardTypeName(code: Int): String = when (code) {
            0x00 -> "预付交通卡"
            0x10 -> "后付交通卡"
            0x15 -> "手机后付交通卡"
            else -> "交通卡（类型 0x%02X）".format(code)
        }

        internal fun userCodeName(code: Int): String = when (code) {
            0x01 -> "普通"
            0x02 -> "儿童"
            0x03 -> "青少年"
            0x04 -> "敬老"
            0x05 -> "残障"
            0x11 -> "巴士"
            0x12 -> "货车"
            0xFF -> "停用"
            else -> "类别 0x%02X".format(code)
        }

        /**
         * Unknown issuer codes share one generic label.
         */
        internal fun issuerName(code: Int): String = when (code) {
            1 -> "韩国金融结算院"
            2 -> "A-Cash"
            3 -> "Mybi"
            5 -> "V-Cash"
            6 -> "Mondex Korea"
            7 -> "韩国道路公社"
            8 -> "韩国智能卡株式会社（T-money）"
            9 -> "KORAIL Networks"
            11 -> "EB Card"
            12 -> "首尔市巴士运输事业组合"
            13 -> "Cardnet"
            else -> "韩国交通卡发行方"
        }

        /**
         * Returns null when the data is missing, too short for four bytes at the offset, or
         * formats to a blank date.
         */
        private fun purseDate(data: ByteArray?, offset: Int): String? {
            if (data == null || data.size < offset + 4) return null
            return TransitParsing.formatDate(Hex.bcd(data.copyOfRange(offset, offset + 4))).ifBlank { null }
        }
    }
}
