/*
 * Recognises a DESFire transit card using only unauthenticated commands and records what it finds
 * in the shared ReadSession. read() runs GetVersion and lists the card's application IDs. It
 * matches them against GlobalCardCatalog, falling back to selecting known probe IDs one by one. It
 * then selects the chosen application to list its file IDs and file settings. Raw responses go
 * through addRawHex, while the identity and application entry are set only after a catalog match.
 * Repeated remainingMs() checks stop further exchanges once the channel's time budget runs out.
 */
package com.garnovio.app.protocol

import com.garnovio.app.model.CardApplication
import com.garnovio.app.model.CardCategory
import com.garnovio.app.model.CardField
import com.garnovio.app.model.CardIdentity
import com.garnovio.app.model.CardProtocol
import com.garnovio.app.model.CardStatus

/** Read-only recognition and safe public structure discovery for global DESFire cards. */
class GlobalDesfireReader(private val channel: ApduChannel, private val session: ReadSession) {
    @Throws(CardGoneException::class)
    fun read(): Boolean {
        // Returns false without sending anything when the time budget is already used up.
        if (channel.remainingMs() <= 0) return false
        val version = readVersion() ?: return false
        // Tag 96 is the decimal value of the GetVersion command byte 0x60, and the index 0 to 2
        // marks which frame is stored. Tags 106, 111 and 245 below follow the same pattern for
        // 0x6A, 0x6F and 0xF5.
        session.addRawHex("DESFIRE", CardProtocol.GLOBAL_TRANSIT, 96, 0, Hex.string(version.hardware), "")
        session.addRawHex("DESFIRE", CardProtocol.GLOBAL_TRANSIT, 96, 1, Hex.string(version.software), "")
        session.addRawHex("DESFIRE", CardProtocol.GLOBAL_TRANSIT, 96, 2, Hex.string(version.production), "")
        val appIds = readApplicationIds()
        if (appIds.isNotEmpty()) {
            session.addRawHex("DESFIRE", CardProtocol.GLOBAL_TRANSIT, 106, 0,
                appIds.joinToString("") { "%06X".format(it) }, "GetApplicationIDs")
        }

        // Matching order is the whole set of listed IDs first, then each listed ID as a single
        // probe. The selected ID is the first listed one that appears in the match's probes.
        var matched = appIds.takeIf { it.isNotEmpty() }?.let { GlobalCardCatalog.matchDesfire(it.toSet()) }
        if (matched == null) matched = appIds.firstNotNullOfOrNull { GlobalCardCatalog.matchDesfireProbe(it) }
        var selectedAppId: Int? = appIds.firstOrNull { matched?.probes?.contains(it) == true }
        // Reached when the card listed nothing or nothing listed matched. selectedAppId keeps the
        // last probe that selected, even one that matched no card, but read() then returns false
        // at the next check.
        if (matched == null) {
            // No listed application matched: probe the known application IDs directly.
            for (probe in GlobalCardCatalog.desfireProbeIds()) {
                if (channel.remainingMs() <= 0) break
                if (selectApplication(probe)) {
                    selectedAppId = probe
                    matched = GlobalCardCatalog.matchDesfireProbe(probe)
                    if (matched != null) break
                }
            }
        }
        val card = matched?.card ?: return false
        // Falls back to the card's first probe ID when a set match included none of its probes
        // among the listed IDs.
        val appId = selectedAppId ?: matched.probes.first()
        val fileCount = readApplicationFiles(appId, card.title)
        // Runs only after a catalog match and the file listing, so a card that fails matching
        // never marks the session as transit.
        session.markTransit()
        val fields = mutableListOf<CardField>()
        fields += CardField("", version.vendor)
        fields += CardField("", version.type, true)
        fields += CardField("", version.subtype, true)
        fields += CardField("", version.version, true)
        fields += CardField("", version.storage)
        fields += CardField("", "%06X".format(appId), true)
        session.addFieldIfValue(fields, "", version.productionDate)
        if (appIds.isNotEmpty()) fields += CardField("", appIds.joinToString(" / ") { "%06X".format(it) }, true)
        // A negative count means the select or GetFileIDs failed, so no file field is added.
        if (fileCount >= 0) {
            fields += CardField("", if (fileCount == 0) "" else "$fileCount 个（仅文件 ID）")
        }
        fields += CardField("", "GetVersion / 应用枚举 / 文件列表；未认证、未读受保护文件")
        fields += CardField("", "已识别卡种；余额与交易解析待后续版本")

        val identity = CardIdentity(card.title, card.subtitle, CardCategory.TRANSIT, channel.uidHex, "", false,
            issuer = card.issuer, city = card.city, country = card.country, cardType = card.cardType,
            status = CardStatus.UNKNOWN, protocols = listOf(CardProtocol.GLOBAL_TRANSIT), note = card.note,
            fields = fields)
        session.setTransitIdentity(identity, identity.title)
        session.addApplication(CardApplication("%06X".format(appId), card.title, CardProtocol.GLOBAL_TRANSIT,
            listOf(CardField("", "MIFARE DESFire", true), CardField("", "%06X".format(appId), true),
                CardField("", "公开命令；未认证", true)), note = "Metrodroid DESFire 应用 ID 兼容"))
        session.warnOnce("已按 Metrodroid 公开应用 ID 识别 ${card.title}；本版本只读取公开应用/文件列表，未尝试密钥，未解析余额与交易。")
        return true
    }

    /**
     * Holds the three raw GetVersion frames and strings derived from the first frame. Type and
     * subtype are two hex digits each, and version is decimal major.minor built from bytes 3 and
     * 4.
     */
    data class VersionInfo(
        val hardware: ByteArray, val software: ByteArray, val production: ByteArray,
        val vendor: String, val type: String, val subtype: String, val version: String,
        val storage: String, val productionDate: String,
    )

    @Throws(CardGoneException::class)
    private fun readVersion(): VersionInfo? {
        val first = channel.transceive(byteArrayOf(0x90.toByte(), 0x60, 0x00, 0x00, 0x00), "DESFire GetVersion")
        // 0x91AF: additional frames follow
        if (first.sw != 0x91AF || first.data.size < 6) return null
        /**
         * The status words of the second and third frames are not checked. Only the third frame's
         * length is tested before its date bytes are read.
         */
        val second = channel.transceive(byteArrayOf(0x90.toByte(), 0xAF.toByte(), 0x00, 0x00, 0x00), "DESFire GetVersion 2")
        val third = channel.transceive(byteArrayOf(0x90.toByte(), 0xAF.toByte(), 0x00, 0x00, 0x00), "DESFire GetVersion 3")
        val hardware = first.data
        val vendorCode = hardware[0].toInt().toUByte().toInt()
        val vendor = if (vendorCode == 0x04) "NXP Semiconductor" else "%02X".format(vendorCode)
        // Storage byte: size is 2^(code >> 1); an odd code means between that size and twice it.
        val storageCode = hardware[5].toInt().toUByte().toInt()
        /**
         * For example, code 0x18 gives 24 shr 1 = 12 and a base of 4096. Code 0x19 gives the same
         * base with the odd flag set.
         */
        val base = 1 shl (storageCode shr 1)
        val storage = if (storageCode and 1 == 1) "$base${base * 2}" else "$base"
        val productionDate = buildString {
            // Bytes 12 and 13 of the third frame are BCD week and year. A byte that is not BCD
            // leaves the date empty through return@buildString.
            if (third.data.size >= 14) {
                val week = bcdByte(third.data[12]) ?: return@buildString
                val year = bcdByte(third.data[13]) ?: return@buildString
                append("".format(year, week))
            }
        }
        return VersionInfo(hardware, second.data, third.data, vendor,
            "%02X".format(hardware[1].toInt().toUByte().toInt()), "%02X".format(hardware[2].toInt().toUByte().toInt()),
            "${hardware[3].toInt().toUByte()}.${hardware[4].toInt().toUByte()}", storage, productionDate)
    }

    @Throws(CardGoneException::class)
    private fun readApplicationIds(): List<Int> {
        val response = channel.transceive(byteArrayOf(0x90.toByte(), 0x6A, 0x00, 0x00, 0x00), "DESFire GetApplicationIDs")
        if (!response.desfireOk) return emptyList()
        // DESFire sends each application ID least significant byte first.
        return response.data.toList().chunked(3).mapNotNull {
            // For example, the bytes 01 02 03 become 0x030201. A trailing group shorter than three
            // bytes is dropped by mapNotNull.
            if (it.size == 3) (((it[2].toInt().toUByte().toInt() shl 16) or (it[1].toInt().toUByte().toInt() shl 8) or it[0].toInt().toUByte().toInt())) else null
        }
    }

    @Throws(CardGoneException::class)
    private fun selectApplication(id: Int): Boolean =
        channel.transceive(byteArrayOf(0x90.toByte(), 0x5A, 0x00, 0x00, 0x03, id.toByte(), (id shr 8).toByte(), (id shr 16).toByte(), 0x00), "DESFire SelectApplication %06X".format(id)).desfireOk

    @Throws(CardGoneException::class)
    private fun readApplicationFiles(appId: Int, title: String): Int {
        // Returns -1 when the application cannot be selected or GetFileIDs fails, and 0 when it
        // lists no files. Otherwise it returns the number of IDs kept.
        if (!selectApplication(appId)) return -1
        val response = channel.transceive(byteArrayOf(0x90.toByte(), 0x6F, 0x00, 0x00, 0x00), "DESFire GetFileIDs")
        if (!response.desfireOk) return -1
        // Keeps at most the first 12 file IDs, which caps the number of GetFileSettings exchanges.
        val ids = response.data.map { it.toInt().toUByte().toInt() }.take(12)
        if (ids.isEmpty()) return 0
        session.addRawHex("DESFIRE", CardProtocol.GLOBAL_TRANSIT, 111, appId, ids.joinToString("") { "%02X".format(it) }, title)
        ids.forEach { fileId ->
            if (channel.remainingMs() <= 0) return@forEach
            val settings = channel.transceive(byteArrayOf(0x90.toByte(), 0xF5.toByte(), 0x00, 0x00, 0x01, fileId.toByte(), 0x00), "DESFire GetFileSettings 文件 $fileId")
            if (settings.desfireOk) session.addRawHex("DESFIRE", CardProtocol.GLOBAL_TRANSIT, 245, fileId,
                Hex.string(settings.data), "$title$fileId")
        }
        return ids.size
    }

    /**
     * Accepts both 0x9000 and the DESFire success status 0x9100. The more-frames status 0x91AF
     * counts as failure here.
     */
    private val ApduResponse.desfireOk: Boolean get() = sw == 0x9000 || sw == 0x9100
    /**
     * Decodes one packed BCD byte, so 0x25 gives 25. Returns null when either nibble exceeds 9, as
     * with 0x3A.
     */
    private fun bcdByte(value: Byte): Int? {
        val unsigned = value.toInt().toUByte().toInt()
        val high = unsigned shr 4
        val low = unsigned and 0x0f
        return if (high <= 9 && low <= 9) high * 10 + low else null
    }
}
