/*
 * Reads a city transit electronic-wallet application over an APDU channel and records everything
 * it finds into the shared read session. After the AID is selected, it reads the issue-info binary
 * file, the wallet balance and up to twenty records from each of three record files. Each
 * successful response is logged as raw data with a label before it is parsed. Card fields come
 * from fixed byte offsets in the issue info, so a short file leaves the later fields null. The
 * session then receives one identity, an optional wallet, an application entry and the parsed
 * transactions, plus warnings when the balance or records are missing.
 */
package com.garnovio.app.protocol

import com.garnovio.app.model.CardApplication
import com.garnovio.app.model.CardCategory
import com.garnovio.app.model.CardField
import com.garnovio.app.model.CardIdentity
import com.garnovio.app.model.CardProtocol
import com.garnovio.app.model.TransactionInfo
import com.garnovio.app.model.WalletInfo
import com.garnovio.app.model.statusFor
import java.io.IOException

/**
 * 城市一卡通电子钱包应用（GB/T 31778）。
 *
 * 发卡信息文件 SFI 21：发卡方代码、城市代码、应用序列号，以及 BCD 生效/失效日期。
 */
class CityUnionReader(
    private val channel: ApduChannel,
    private val session: ReadSession,
) {

    @Throws(IOException::class)
    fun read() {
        val selected = channel.selectAid(AID)
        // A failed select returns before anything touches the session, so a card without this
        // application leaves no trace.
        if (!selected.ok) return

        session.markTransit()
        session.addRaw(AID, CardProtocol.CITY_UNION, 0, 0, selected.data, "FCI")

        // A failed or empty read makes issueInfo null, and every field derived from it below
        // becomes null instead of throwing.
        val issueInfo = channel.readBinary(sfi = 21, offset = 0, le = 0).takeIf { it.ok && it.data.isNotEmpty() }?.data
        issueInfo?.let { session.addRaw(AID, CardProtocol.CITY_UNION, 21, 0, it, "发卡信息") }

        // Raw balance bytes are logged whenever the status is ok, even if parseWalletBalance
        // returns null.
        val balance = channel.electronicWalletBalance().let {
            if (it.ok) {
                TransitParsing.parseWalletBalance(it.data).also { _ ->
                    session.addRaw(AID, CardProtocol.CITY_UNION, 0, 0, it.data, "电子钱包余额")
                }
            } else {
                null
            }
        }

        // Each slice checks the size before copyOfRange, so short data never throws. For example,
        // a 12-byte file yields the issuer, city, industry, version, interoperability flag and
        // partner code, but no serial or dates.
        val issuerCode = issueInfo?.takeIf { it.size >= 2 }?.copyOfRange(0, 2)?.let { Hex.string(it) }
        // A city code whose hex is all zeros ("0000") becomes null, so the database lookups get
        // null.
        val cityCode = issueInfo?.takeIf { it.size >= 4 }?.copyOfRange(2, 4)?.let { Hex.string(it) }?.takeIf { value -> value.any { it != '0' } }
        val city = session.db?.cityName("CU", cityCode)
        val province = session.db?.provinceName("CU", cityCode)
        // Bytes 12 to 19 give 16 hex digits with leading zeros stripped, so "0000001234567890"
        // becomes "1234567890". An all-zero serial ends up empty and becomes null.
        val applicationSerial = issueInfo?.takeIf { it.size >= 20 }?.copyOfRange(12, 20)?.let { Hex.string(it) }?.trimStart('0')?.takeIf { it.isNotBlank() }
        // Four BCD bytes should give 8 digits, and any other length from Hex.bcd discards the
        // date.
        val validFrom = issueInfo?.takeIf { it.size >= 24 }?.copyOfRange(20, 24)?.let { Hex.bcd(it) }?.takeIf { it.length == 8 }?.let { TransitParsing.formatDate(it) }
        val validTo = issueInfo?.takeIf { it.size >= 28 }?.copyOfRange(24, 28)?.let { Hex.bcd(it) }?.takeIf { it.length == 8 }?.let { TransitParsing.formatDate(it) }
        // Masking with 0xff turns a signed byte such as -1 into 255 before it is formatted as hex.
        val industry = issueInfo?.getOrNull(5)?.let { it.toInt() and 0xff }
        val version = issueInfo?.getOrNull(9)?.let { it.toInt() and 0xff }
        val interoperable = issueInfo?.getOrNull(8)?.let { (it.toInt() and 0xff) != 0 }
        // A partner code of "0000" is treated as absent.
        val partnerCode = issueInfo?.takeIf { it.size >= 12 }?.copyOfRange(10, 12)?.let { Hex.string(it) }?.takeUnless { it == "0000" }

        val fields = buildList {
            session.addFieldIfValue(this, "发卡方代码", issuerCode, mono = true)
            session.addFieldIfValue(this, "城市代码", cityCode, mono = true)
            session.addFieldIfValue(this, "行业代码", industry?.let { "0x%02X".format(it) }, mono = true)
            session.addFieldIfValue(this, "应用版本", version?.let { "0x%02X".format(it) }, mono = true)
            session.addFieldIfValue(this, "互联互通标识", partnerCode, mono = true)
            session.addFieldIfValue(this, "互联互通启用", interoperable?.let { if (it) "是" else "否" })
            session.addFieldIfValue(this, "应用序列号", applicationSerial, mono = true)
            session.addFieldIfValue(this, "应用生效", validFrom)
            session.addFieldIfValue(this, "应用失效", validTo)
            // Unlike the fields above, this one is always added.
            add(CardField("芯片应用", "CityUnion · 城市一卡通"))
        }

        val identity = CardIdentity(
            title = "城市一卡通",
            subtitle = listOfNotNull(city, "CityUnion").joinToString(" · ").ifBlank { "城市一卡通电子钱包" },
            category = CardCategory.TRANSIT,
            number = applicationSerial,
            numberLabel = "应用序列号",
            numberSensitive = true,
            issuer = issuerCode?.let { "发卡方代码 $it" },
            city = city,
            province = province,
            validFrom = validFrom,
            validTo = validTo,
            cardType = if (interoperable == true) "城市一卡通 · 互联互通" else "城市一卡通",
            status = statusFor(validTo),
            protocols = listOf(CardProtocol.CITY_UNION),
            note = "GB/T 31778 城市一卡通电子钱包",
            fields = fields,
        )
        session.setTransitIdentity(identity, identity.title)
        if (balance != null) {
            session.addWallet(
                WalletInfo(
                    label = "城市一卡通余额",
                    balanceCents = balance,
                    protocol = CardProtocol.CITY_UNION,
                    note = "BALANCE CHECK 80 5C",
                )
            )
        } else {
            // This is reached when the balance response fails or its data does not parse.
            session.warnOnce("城市一卡通余额读取失败，卡内可能没有电子钱包或已锁定")
        }
        session.addApplication(
            CardApplication(
                aid = AID,
                label = "CityUnion",
                protocol = CardProtocol.CITY_UNION,
                fields = listOf(
                    CardField("标准", "GB/T 31778-2015", mono = true),
                    CardField("余额命令", "80 5C 00 02 04", mono = true),
                ),
            )
        )

        val transactions = buildList {
            // SFI 26 is labelled as recharge records, and 24 and 16 as consumption records.
            for (sfi in listOf(24, 16, 26)) {

                var recordNo = 1
                // Record numbers run from 1 to 20 and stop early once the channel reports no time
                // left. A failed or empty response ends the current file and moves on to the next
                // SFI.
                while (recordNo < 21 && channel.remainingMs() > 0) {
                    val response = channel.readRecord(sfi = sfi, record = recordNo, le = 0x17)
                    if (!response.ok) break
                    val record = response.data
                    if (record.isEmpty()) break
                    session.addRaw(AID, CardProtocol.CITY_UNION, sfi, recordNo, record, if (sfi == 26) "充值记录" else "消费记录")
                    // A record that parses to null is kept only in the raw log.
                    TransitParsing.parseFareRecord(record, CardProtocol.CITY_UNION, sfi, recordNo, cityCode, session.db)?.let { add(it) }
                    recordNo++
                }
            }
        }
        for (item in transactions) session.addTransaction(item)
        // The warning fires only when none of the three files produced a parsed transaction.
        if (transactions.isEmpty()) session.warnOnce("城市一卡通内未读取到交易记录")
    }

    companion object {
        const val AID = "A00000000386980701"
    }
}
