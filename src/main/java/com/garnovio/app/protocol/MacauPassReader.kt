/*
 * Reads a Macau Pass PBOC electronic wallet over an ApduChannel and records the results into a
 * ReadSession. read() selects the application, using a relay application if direct selection
 * fails. It then takes basic info from the FCI or a binary file and fetches the wallet balance.
 * Next it registers the identity, fields, wallet and application, and finally walks the
 * transaction records. Raw responses are logged to the session next to the parsed values, and
 * read() returns false only when selection fails.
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

class MacauPassReader(
    private val channel: ApduChannel,
    private val session: ReadSession
) {
    /**
     * Returns true once the application is selected, even if info, balance or records can't be
     * read; those gaps show up as missing fields and warnings.
     */
    fun read(): Boolean {
        var select = channel.selectAid(AID, note = "选择澳门通 $AID")
        // If direct selection fails, the code selects FALLBACK_AID and then AID again; a failure
        // at either step ends the read.
        if (!select.ok) {
            select = channel.selectAid(FALLBACK_AID, note = "选择 AMTJAVACARD 中转应用")
            if (!select.ok) return false
            select = channel.selectAid(AID, note = "重新选择澳门通 $AID")
            if (!select.ok) return false
            session.warnOnce("通过 AMTJAVACARD 中转应用访问澳门通")
        }
        session.markTransit()
        session.addRaw(AID, CardProtocol.MACAU_PASS, 0, 0, select.data, note = "FCI")
        val info = extractInfo(select.data)
        if (info != null) {
            session.addRaw(AID, CardProtocol.MACAU_PASS, 21, 0, info, note = "基本应用信息")
        }
        // Each slice is guarded by a size check, so a short info block yields null fields instead
        // of an exception. The issuer is bytes 0–1 and the city code is bytes 2–3.
        val issuer = info?.takeIf { it.size >= 8 }?.let { Hex.string(it.copyOfRange(0, 2)) }
        val cityCode = info?.takeIf { it.size >= 6 }?.let { Hex.string(it.copyOfRange(2, 4)) }
        // Reads bytes 16–19 as hex; an all-zero or all-FF value is treated as no card number.
        val cardNumber = info
            ?.takeIf { it.size >= 20 }
            ?.let { Hex.string(it.copyOfRange(16, 20)) }
            ?.takeUnless { it == "00000000" || it == "FFFFFFFF" }
        // Validity dates are 4-byte BCD at offsets 20 and 24; a date that formats as blank becomes
        // null.
        val validFrom = info
            ?.takeIf { it.size >= 24 }
            ?.let { TransitParsing.formatDate(Hex.bcd(it.copyOfRange(20, 24))) }
            ?.takeIf { it.isNotBlank() }
        val validUntil = info
            ?.takeIf { it.size >= 28 }
            ?.let { TransitParsing.formatDate(Hex.bcd(it.copyOfRange(24, 28))) }
            ?.takeIf { it.isNotBlank() }

        val balanceResponse = channel.electronicWalletBalance()
        val physicalBalance = if (balanceResponse.ok) {
            session.addRaw(AID, CardProtocol.MACAU_PASS, 0, 0, balanceResponse.data, note = "电子钱包余额")
            TransitParsing.parseWalletBalance(balanceResponse.data)
        } else {
            null
        }
        // Scaled by 10 and reduced by the reserve: a parsed value of 250 gives 2500 − 1000 = 1500,
        // shown as MOP 15.00.
        val displayBalance = physicalBalance?.let { (it * 10) - RESERVE_CENTS }
        val fields = buildList {
            session.addFieldIfValue(this, "发卡方标识", issuer, mono = true)
            session.addFieldIfValue(this, "地区代码", cityCode, mono = true)
            session.addFieldIfValue(this, "卡号", cardNumber, mono = true)
            session.addFieldIfValue(this, "应用生效", validFrom)
            session.addFieldIfValue(this, "应用失效", validUntil)
            add(CardField("标准", "PBOC 电子钱包", mono = true))
            add(CardField("余额单位", "0.1 MOP", mono = true))
            add(CardField("备用金", "MOP 10.00"))
        }
        val identity = CardIdentity(
            title = "澳门通",
            subtitle = "Macau Pass · 中国澳门",
            category = CardCategory.TRANSIT,
            number = cardNumber,
            numberLabel = "卡号",
            numberSensitive = true,
            issuer = "澳门通股份有限公司",
            city = "澳门",
            province = "澳门特别行政区",
            validFrom = validFrom,
            validTo = validUntil,
            cardType = "澳门通 · 电子钱包",
            status = statusFor(validUntil),
            protocols = listOf(CardProtocol.MACAU_PASS),
            country = "中国澳门",
            note = "PBOC 电子钱包，余额已扣除 MOP 10.00 备用金；实验功能，尚未在真卡上验收。",
            fields = fields
        )
        // Must be read before setTransitIdentity, so the warning reflects whether another transit
        // identity was already present.
        val hadExistingTransit = session.transitIdentity != null
        session.setTransitIdentity(identity, identity.title)
        if (hadExistingTransit) session.warnOnce("检测到澳门通钱包，已并入本卡余额与交易记录")

        // A failed balance read adds no wallet, only a warning.
        if (displayBalance != null) {
            session.addWallet(WalletInfo(
                "澳门通余额",
                displayBalance,
                "MOP",
                CardProtocol.MACAU_PASS,
                "已扣除 MOP 10.00 备用金",
                "BALANCE CHECK 80 5C 00 02 04"
            ))
        } else {
            session.warnOnce("澳门通余额读取失败，卡内电子钱包可能不可用")
        }
        session.addApplication(
            CardApplication(
                aid = AID,
                label = "Macau Pass",
                protocol = CardProtocol.MACAU_PASS,
                fields = listOf(
                    CardField("标准", "PBOC 电子钱包", mono = true),
                    CardField("余额命令", "80 5C 00 02 04", mono = true),
                    CardField("交易文件", "SFI 0x18", mono = true)
                )
            )
        )
        readTrades()
        return true
    }

    /**
     * Prefers tag 9F0C from the FCI when it holds at least 28 bytes, which covers every offset
     * read in read(). Parse errors are swallowed and fall through to reading binary file 0x15,
     * which returns null if the read fails or comes back empty.
     */
    private fun extractInfo(fci: ByteArray): ByteArray? {
        if (fci.isNotEmpty()) {
            runCatching { BerTlv.first(BerTlv.parse(fci), 0x9F0C) }
                .getOrNull()
                ?.takeIf { it.size >= 28 }
                ?.let { return it }
        }
        return channel.readBinary(0x15, 0, 0, note = "读取澳门通基本信息")
            .takeIf { it.ok }
            ?.data
            ?.takeIf { it.isNotEmpty() }
    }

    private fun readTrades() {
        // Reads at most ten records and stops at the first failed, empty or all-zero one, so no
        // slot after a gap is ever read.
        for (record in 1..10) {
            val response = channel.readRecord(0x18, record, 23, note = "读取澳门通交易记录 #$record")
            if (!response.ok || response.data.isEmpty()) return
            // An all-zero record marks an empty slot; stop at the first one.
            if (response.data.all { it.toInt() == 0 }) return
            session.addRaw(AID, CardProtocol.MACAU_PASS, 0x18, record, response.data, note = "交易记录")
            // A record that fails parsing is still kept as raw data but adds no transaction.
            parseTrade(response.data, record)?.let(session::addTransaction)
        }
    }

    /**
     * A record is 23 bytes: amount at 6–8, type at 9, terminal BCD at 10–15, date BCD at 16–19 and
     * time BCD at 20–22. A shorter record, or one with a blank date, yields null.
     */
    private fun parseTrade(data: ByteArray, recordNumber: Int): TransactionInfo? {
        if (data.size < 23) return null
        val date = TransitParsing.formatDate(Hex.bcd(data.copyOfRange(16, 20)))
        if (date.isBlank()) return null
        val time = TransitParsing.formatTime(Hex.bcd(data.copyOfRange(20, 23)))
        val rawAmount = Hex.long(data.copyOfRange(6, 9))
        val typeCode = data[9].toInt() and 0xFF
        val terminalBcd = Hex.bcd(data.copyOfRange(10, 16))
        // Falls back to plain hex when the terminal bytes don't format as BCD.
        val terminal = terminalBcd.ifBlank { Hex.string(data.copyOfRange(10, 16)) }
        // Type 0x02 is a top-up and 0x09 a bus spend; any other code is a generic spend.
        val isTopUp = typeCode == 0x02
        val direction = if (isTopUp) TransactionDirection.TOP_UP else TransactionDirection.SPEND
        val mode = when {
            isTopUp -> TransactionMode.TOP_UP
            typeCode == 0x09 -> TransactionMode.BUS
            else -> TransactionMode.OTHER
        }
        val title = when {
            isTopUp -> "澳门通充值"
            typeCode == 0x09 -> "澳门通公交"
            else -> "澳门通消费"
        }
        // The id includes the record number and the full hex, so identical records in different
        // slots stay distinct. The amount is scaled by 10, the same as the balance.
        return TransactionInfo(
            id = "MACAU_PASS-18-$recordNumber-${Hex.string(data)}",
            date = date,
            time = time,
            epochMillis = TransitParsing.epoch(date, time),
            amountCents = rawAmount * 10,
            currency = "MOP",
            direction = direction,
            mode = mode,
            title = title,
            subtitle = "澳门 · 澳门通",
            city = "澳门",
            terminal = terminal.takeIf { it.isNotBlank() },
            protocol = CardProtocol.MACAU_PASS,
            rawHex = Hex.string(data)
        )
    }

    companion object {
        const val AID = "B0C4C3C5CDA8C7AEB0FC"
        const val FALLBACK_AID = "414D544A41564143415244"
        /**
         * MOP 10.00 in cents, subtracted from the displayed balance.
         */
        private const val RESERVE_CENTS = 1_000L
    }
}
