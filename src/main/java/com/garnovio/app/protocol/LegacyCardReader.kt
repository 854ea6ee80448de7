/*
 * Reads three kinds of contactless card without writing to them, all through the shared
 * ApduChannel. Each public method first checks that the card gives the expected responses and
 * returns false at the first failed check. Nothing is recorded in ReadSession until those checks
 * pass. After that it logs the raw responses, builds a CardField list and a CardIdentity, and
 * returns true even when later optional reads fail. readCampus stops its record loop when the
 * channel's time budget runs out, and readDesfire closes the channel before reading NDEF from its
 * tag.
 */
package com.garnovio.app.protocol

import com.garnovio.app.model.CardApplication
import com.garnovio.app.model.CardCategory
import com.garnovio.app.model.CardField
import com.garnovio.app.model.CardIdentity
import com.garnovio.app.model.CardProtocol
import com.garnovio.app.model.CardStatus
import com.garnovio.app.model.TransactionInfo
import com.garnovio.app.model.WalletInfo
import com.garnovio.app.model.statusFor
import java.io.IOException
import java.nio.charset.Charset

/**
 * Legacy / open-protocol readers, read-only:
 *
 *  - [readCampus]   清华校园卡 (Type-B campus card)
 *  - [readChinaId]  二代居民身份证 (GUID + management number only — names,
 *                   addresses and photos are NEVER read)
 *  - [readDesfire]  MIFARE DESFire (public version info and NDEF only)
 *
 * Transceive-only through [ApduChannel], results into [ReadSession].
 */

class LegacyCardReader(
    private val channel: ApduChannel,
    private val session: ReadSession,
) {
    /**
     * Only the selection, the 0x26-byte info read and the name and student-number checks decide
     * the result. The entry file, the wallet balance and the history are optional, so a card
     * missing any of them still returns true with fewer fields.
     */
    @Throws(IOException::class)
    fun readCampus(): Boolean {
        if (!isTypeB()) return false
        val select = channel.selectAid("", "")
        if (!select.ok) return false
        val initPack = channel.readBinary(
            22, 0x00, 0x26, "",
        )
        // At least 0x26 (38) bytes are needed, because the student-number slice ends at byte 38
        // and the name slice at byte 20.
        if (!initPack.ok || initPack.data.size < 0x26) return false
        // Holder name: GBK bytes 0..20, must contain CJK characters
        val name = gbk(initPack.data, 0, 20).ifBlank { return false }
        if (name.none { it.code in CJK_RANGE }) return false
        // Student number: GBK bytes 28..38
        val studentId = gbk(initPack.data, 28, 38)
            .filter { it.isLetterOrDigit() || it == '-' }
        // The filter keeps '-', but the all-digit check then rejects it. For example, "2021012345"
        // (10 digits) passes, while "2021-01234" fails.
        if (studentId.length !in 8..12 || !studentId.all { it.isDigit() }) return false

        // The card is marked as transit only after every identity check has passed, so a rejected
        // card leaves no trace in the session.
        session.markTransit()
        session.addRaw("", CardProtocol.LOCAL_TRANSIT,
            0x00, 0x00, select.data, "")
        session.addRaw("", CardProtocol.LOCAL_TRANSIT,
            22, 0x00, initPack.data, "")

        // These stay null whenever the entry file cannot be selected or its read is too short.
        var internalNumber: String? = null
        var dueDate: String? = null
        var writtenDueDate: String? = null
        val enterPack = channel.selectFile("")
        if (enterPack.ok) {
            val enterInfo = channel.readBinary(
                0x15, 0x00, 0x21, "",
            )
            // 18 bytes cover the last slice, 15..18, even though 0x21 bytes are requested.
            if (enterInfo.ok && enterInfo.data.size >= 18) {
                session.addRaw("", CardProtocol.LOCAL_TRANSIT,
                    0x15, 0x00, enterInfo.data, "")
                val internalHex = Hex.string(
                    enterInfo.data.copyOfRange(6, 10),
                )
                // Bytes 6..9 become eight hex digits. "00000000" is dropped as null.
                internalNumber = internalHex.takeIf { hex -> hex.any { it != '0' } }
                dueDate = shortDate(Hex.string(enterInfo.data.copyOfRange(12, 15)))
                writtenDueDate = shortDate(Hex.string(enterInfo.data.copyOfRange(15, 18)))
            }
        }

        // The raw balance response is logged before parsing, so it is kept even if
        // parseWalletBalance yields nothing usable.
        val walletBalance = channel.electronicWalletBalance("", 1)
            .takeIf { it.ok }
            ?.also {
                session.addRaw("", CardProtocol.LOCAL_TRANSIT,
                    0x00, 0x00, it.data, "电子钱包余额")
            }
            ?.data
            ?.let(TransitParsing::parseWalletBalance)

        val records = mutableListOf<TransactionInfo>()
        // Reads records 1 to 10 in order and stops at the first exhausted time budget, failed or
        // empty read, or all-zero record. Later records are never tried after a stop.
        for (recordNumber in 1..10) {
            if (channel.remainingMs() <= 0L) break
            val record = channel.readRecord(
                24, recordNumber, 23, recordNumber.toString(),
            )
            if (!record.ok || record.data.isEmpty()) break
            // An all-zero record marks the end of the history
            if (record.data.all { it.toInt() == 0 }) break
            // The raw record is logged before parsing, so records rejected below still appear in
            // the raw log.
            session.addRaw("", CardProtocol.LOCAL_TRANSIT,
                24, recordNumber, record.data, "")
            val parsed = TransitParsing.parseFareRecord(
                record.data, CardProtocol.LOCAL_TRANSIT,
                24, recordNumber,
                cardCityCode = null, db = session.db,
            )
            // Parsed records without both a date and a time are dropped from the transaction list.
            if (parsed != null && parsed.date.isNotBlank() && parsed.time.isNotBlank()) {
                records += parsed
            }
        }
        // Transactions are handed to the session only after the loop, in record-number order.
        records.forEach(session::addTransaction)
        if (records.isEmpty()) session.warnOnce("清华校园卡未读取到可解析的交易记录（实验）")

        val fields = mutableListOf<CardField>()
        fields += CardField("", name)
        fields += CardField("", studentId, true)
        session.addFieldIfValue(fields, "", internalNumber, true)
        session.addFieldIfValue(fields, "", dueDate)
        session.addFieldIfValue(fields, "", writtenDueDate)
        fields += CardField("", "")

        // The expiry date from the entry file serves both as validTo and as the input to
        // statusFor. When the entry file was unreadable, both receive null.
        val identity = CardIdentity(
            title = "清华大学校园卡",
            subtitle = "",
            category = CardCategory.TRANSIT,
            number = studentId,
            numberLabel = "",
            numberSensitive = true,
            "",
            "",
            "",
            validTo = dueDate,
            cardType = "",
            status = statusFor(dueDate),
            protocols = listOf(CardProtocol.LOCAL_TRANSIT),
            note = "实验功能：按 NFSee 的清华校园卡扩展读取姓名、学号、余额与交易；未在真卡上验收。",
            fields = fields,
        )
        session.setTransitIdentity(identity, identity.title)
        // A wallet is added only when the balance read succeeded and parsing produced a value.
        walletBalance?.let { balance ->
            session.addWallet(
                WalletInfo(
                    "",
                    balanceCents = balance,
                    protocol = CardProtocol.LOCAL_TRANSIT,
                    note = "",
                    source = "BALANCE CHECK 80 5C 00 01 04",
                ),
            )
        }
        session.addApplication(
            CardApplication(
                label = "",
                aid = "",
                protocol = CardProtocol.LOCAL_TRANSIT,
                fields = listOf(
                    CardField("", "", true),
                    CardField("", "", true),
                    CardField("", "", true),
                ),
                note = "",
            ),
        )
        return true
    }

    /**
     * Reads just the first 8 response bytes as the GUID and the first 16 bytes of the second
     * response as the management number. Each short, failed or all-zero response returns false
     * before anything is logged.
     */
    @Throws(CardGoneException::class)
    fun readChinaId(): Boolean {
        if (!isTypeB()) return false
        val uid = channel.transceive(
            byteArrayOf(), "",
        )
        if (!uid.ok || uid.data.size < 8) return false
        val guid = uid.data.copyOfRange(0, 8)
        // An all-zero GUID counts as no card identity.
        if (guid.all { it.toInt() == 0 }) return false
        val dfResponse = channel.selectDfName("6002", "")
        if (!dfResponse.ok) return false
        val management = channel.transceive(
            byteArrayOf(), "",
        )
        if (!management.ok || management.data.size < 16) return false
        // 16 bytes give 32 hex digits, which the two checks below test as a whole.
        val managementHex = Hex.string(management.data.copyOfRange(0, 16))
        // All-zero or all-F management numbers are treated as absent
        if (managementHex.all { it == '0' }) return false
        if (managementHex.all { it == 'F' }) return false
        val guidHex = Hex.string(guid)
        // The whole management response is logged, not only the 16 bytes shown in the fields.
        session.addRawHex("6002", CardProtocol.UNKNOWN,
            0x00, 0x00, Hex.string(management.data), "")
        session.setSourceIdentity(
            CardIdentity(
                title = "",
                subtitle = "",
                category = CardCategory.SOURCE,
                number = guidHex,
                numberLabel = "",
                numberSensitive = false,
                cardType = "",
                status = CardStatus.UNKNOWN,
                protocols = emptyList(),
                note = "本应用只读取二代身份证芯片的 GUID 与管理号，不读取姓名、住址、照片，不做身份证解码、不写卡、不上传。",
                fields = listOf(
                    CardField("", guidHex, true),
                    CardField("", managementHex, true),
                    CardField("",
                        "GUID / 管理号；未读取个人资料"),
                ),
            ),
        )
        session.warnOnce("")
        return true
    }

    /**
     * Only the first version frame is status-checked. The two follow-up frames sent with 0xAF are
     * used as returned, and the third is read only when it has at least 14 bytes.
     */
    @Throws(CardGoneException::class)
    fun readDesfire(): Boolean {
        val version = channel.transceive(
            byteArrayOf(0x90.toByte(), 0x60, 0x00, 0x00, 0x00), "DESFire GetVersion",
        )
        // Anything other than status 0x91AF, or fewer than six data bytes, rejects the card.
        if (version.sw != 0x91AF || version.data.size < 6) return false
        val second = channel.transceive(
            byteArrayOf(0x90.toByte(), 0xAF.toByte(), 0x00, 0x00, 0x00), "DESFire GetVersion 2",
        )
        val third = channel.transceive(
            byteArrayOf(0x90.toByte(), 0xAF.toByte(), 0x00, 0x00, 0x00), "DESFire GetVersion 3",
        )
        val hw = version.data
        val vendor = when (hw[0].toInt() and 0xFF) {
            0x04 -> "NXP Semiconductor"
            else -> "%02X".format(hw[0].toInt() and 0xFF)
        }
        val hwType = "%02X".format(hw[1].toInt() and 0xFF)
        val hwSubtype = "%02X".format(hw[2].toInt() and 0xFF)
        // Bytes 3 and 4 form "major.minor". For example, 0x01 and 0x00 give "1.0".
        val hwVersion = "${hw[3].toInt() and 0xFF}.${hw[4].toInt() and 0xFF}"
        val storageCode = hw[5].toInt() and 0xFF
        // The code without its low bit, shifted right by one, is the exponent. For example, 0x18
        // gives 1 shl 12 = 4096. When the low bit is set, as in 0x19, the branch below also uses
        // the doubled value, 8192.
        val storageBase = 1 shl (storageCode shr 1)
        val storage = if ((storageCode and 0x01) == 1) {
            "${storageBase}${storageBase * 2}"
        } else {
            "$storageBase"
        }
        // Production week and year are BCD bytes 12 and 13 of the third frame
        val production = if (third.data.size >= 14) {
            val week = bcdByte(third.data[12])
            val year = bcdByte(third.data[13])
            if (week == null || year == null) "" else ""
                .format(year, week)
        } else ""
        session.addRaw("", CardProtocol.UNKNOWN,
            0x00, 0x00, hw, "")
        session.addRaw("", CardProtocol.UNKNOWN,
            0x00, 0x01, second.data, "")
        session.addRaw("", CardProtocol.UNKNOWN,
            0x00, 0x02, third.data, "")

        // Any failure on close is ignored. After this point, only channel.tag and channel.uidHex
        // are used, never transceive.
        runCatching { channel.close() }
        val records = SourceCardReader.readNdef(channel.tag)
        // The raw log indexes records from 0, while labels number them from 1.
        records.forEachIndexed { index, record ->
            session.addRawHex("NDEF", CardProtocol.UNKNOWN,
                SourceCardReader.NDEF_SFI, index, record.payloadHex,
                "NDEF #${index + 1} ${record.summary}")
        }
        val fields = mutableListOf(
            CardField("", vendor),
            CardField("", hwType, true),
            CardField("", hwSubtype, true),
            CardField("", hwVersion, true),
            CardField("", storage),
            CardField(
                "NDEF",
                if (records.isEmpty()) "未发现或不可读" else "${records.size}",
            ),
        )
        session.addFieldIfValue(fields, "", production)
        // Each NDEF record becomes its own sensitive field after the count field.
        records.forEachIndexed { index, record ->
            fields += CardField(
                "NDEF #${index + 1}",
                "${record.summary}${record.payloadPreview}",
                true,
            )
        }
        fields += CardField(
            "",
            "公开版本信息 / NDEF；未读取应用数据或密钥",
        )
        session.setSourceIdentity(
            CardIdentity(
                title = "MIFARE DESFire",
                subtitle = "仅公开版本信息",
                category = CardCategory.SOURCE,
                number = channel.uidHex,
                numberLabel = "UID",
                numberSensitive = false,
                cardType = "",
                status = CardStatus.UNKNOWN,
                protocols = emptyList(),
                note = "",
                fields = fields,
            ),
        )
        session.warnOnce("")
        return true
    }

    /**
     * Matches any tech string containing "NfcB", ignoring case.
     */
    private fun isTypeB(): Boolean =
        channel.tech.contains("NfcB", ignoreCase = true)

    /**
     * Returns "" when the buffer is shorter than end or when decoding fails. Otherwise it cuts the
     * slice at the first zero byte, then decodes and trims it.
     */
    private fun gbk(data: ByteArray, start: Int, end: Int): String {
        if (data.size < end) return ""
        val chunk = data.copyOfRange(start, end)
        val terminator = chunk.indexOfFirst { it.toInt() == 0 }
        val bytes = if (terminator >= 0) chunk.copyOfRange(0, terminator) else chunk
        return runCatching {
            String(bytes, Charset.forName("GBK")).trim()
        }.getOrDefault("")
    }

    // Six BCD digits YYMMDD → 20YY-MM-DD
    private fun shortDate(hex: String): String? {
        // Rejects any hex that is not exactly six decimal digits. For example, "FFFFFF" gives
        // null, while "251231" gives "2025-12-31".
        if (hex.length != 6 || !hex.all { it.isDigit() }) return null
        return "20${hex.substring(0, 2)}-${hex.substring(2, 4)}-${hex.substring(4, 6)}"
    }

    /**
     * Decodes one packed BCD byte. For example, 0x25 gives 25, while 0x3A gives null because its
     * low nibble is 10.
     */
    private fun bcdByte(value: Byte): Int? {
        val high = (value.toInt() shr 4) and 0x0F
        val low = value.toInt() and 0x0F
        if (high > 9 || low > 9) return null
        return high * 10 + low
    }

    private companion object {
        /**
         * The CJK Unified Ideographs block. A holder name must contain at least one character from
         * it.
         */
        val CJK_RANGE = 0x4E00..0x9FFF
    }
}
