/*
 * Identifies and dumps a Calypso transit application without using keys. read() selects the first
 * AID in AIDS that answers, then reads the environment, ICC, contract list and event log records
 * through readFileRecord, and saves every answer raw into the session. The environment record
 * feeds identify and networkIdHex, which both pull bit fields out through bits. The ICC record
 * yields the chip serial and the manufacture date, and these values become fields of the
 * CardIdentity and CardApplication handed to the session. All card commands share one channel,
 * whose time budget cuts the AID probing and the record loops short, and a CardGoneException
 * passes straight out of read().
 */
package com.garnovio.app.protocol

import com.garnovio.app.model.CardApplication
import com.garnovio.app.model.CardCategory
import com.garnovio.app.model.CardField
import com.garnovio.app.model.CardIdentity
import com.garnovio.app.model.CardProtocol
import com.garnovio.app.model.CardStatus
import java.time.LocalDate

/**
 * Calypso (ISO 7816-4) transit-card reader.
 *
 * Reads only the open files (ticketing environment, ICC, contract list, event log)
 * without keys and records every response raw; fares and balances are not decoded.
 */
class CalypsoReader(
    private val channel: ApduChannel,
    private val session: ReadSession,
) {
    /**
     * Returns false without touching the session when no AID selects; otherwise it records
     * whatever it got and returns true, even if every later read failed.
     */
    @Throws(CardGoneException::class)
    fun read(): Boolean {
        var aid: String? = null
        var fci = ByteArray(0)
        // Candidates are tried in list order and the first OK answer wins, keeping its FCI for the
        // raw dump; a spent time budget ends probing with aid still null.
        for (candidate in AIDS) {
            if (channel.remainingMs() <= 0L) break
            val response = channel.selectAid(candidate, "探测 Calypso 应用 $candidate")
            if (response.ok) {
                aid = candidate
                fci = response.data
                break
            }
        }
        val app = aid ?: return false
        session.markTransit()
        session.addRaw(app, CardProtocol.CALYPSO, 0, 0, fci, "Calypso FCI")

        // A failed or empty read gives null here, which makes identify fall back to GENERIC and
        // leaves networkId null.
        val environment = readFileRecord(0x07, 1, "读取 Calypso 票务环境")?.also {
            session.addRaw(app, CardProtocol.CALYPSO, 0x07, 1, it, "票务环境")
        }

        // Fall back to selecting file 0002 when the ICC record is not reachable by SFI.
        val iccRecord = readFileRecord(0x02, 1, "读取 Calypso ICC") ?: readSelectedRecord("0002", 1, "读取 Calypso ICC（文件选择）")
        // The ICC record is stored under SFI 0x02 even when it came through file selection.
        iccRecord?.let { session.addRaw(app, CardProtocol.CALYPSO, 0x02, 1, it, "ICC 制造信息") }

        var contractRecords = 0
        var record = 1
        // Reads contract records 1 to 4 in order and stops at the first missing or empty one, so
        // contractRecords counts only the leading run of readable records.
        while (record < 5 && channel.remainingMs() > 0L) {
            val data = readFileRecord(0x1E, record, "读取 Calypso 合约列表 #$record") ?: break
            session.addRaw(app, CardProtocol.CALYPSO, 0x1E, record, data, "合约列表（原始）")
            contractRecords++
            record++
        }

        var logRecords = 0
        record = 1
        // Reads event records 1 to 5 under the same stopping rule, with an all-zero record also
        // ending the loop uncounted.
        while (record < 6 && channel.remainingMs() > 0L) {
            val data = readFileRecord(0x08, record, "读取 Calypso 事件日志 #$record") ?: break
            // An all-zero record marks the end of the event log.
            if (data.all { it == 0.toByte() }) break
            session.addRaw(app, CardProtocol.CALYPSO, 0x08, record, data, "事件日志（原始）")
            logRecords++
            record++
        }

        val network = environment?.let(::identify) ?: GENERIC
        // Bytes 12 to 19 of the ICC record become a 16-digit hex serial; a record under 20 bytes
        // or an all-zero serial gives null, which also leaves the identity's number empty.
        val cardSerial = iccRecord
            ?.takeIf { it.size >= 20 }
            ?.copyOfRange(12, 20)
            ?.let { Hex.string(it) }
            ?.takeIf { it.any { char -> char != '0' } }
        // Manufacture date is stored as days since 1990-01-01.
        val manufacturingDate = iccRecord
            ?.takeIf { it.size >= 27 }
            ?.let { ((it[25].toInt() and 0xff) shl 8) or (it[26].toInt() and 0xff) }
            ?.let { runCatching { LocalDate.of(1990, 1, 1).plusDays(it.toLong()).toString() }.getOrNull() }
        val networkId = environment?.let(::networkIdHex)

        val fields = mutableListOf<CardField>()
        session.addFieldIfValue(fields, "Calypso 应用", Hex.ascii(Hex.bytes(app)), true)
        session.addFieldIfValue(fields, "网络 ID", networkId, true)
        session.addFieldIfValue(fields, "芯片序列号", cardSerial, true)
        // Bytes 25 and 26 form an unsigned day count, high byte first: 0x01, 0x00 gives 256 days,
        // printed as 1990-09-14; an ICC record under 27 bytes gives null.
        session.addFieldIfValue(fields, "制卡日期", manufacturingDate)
        if (contractRecords > 0) {
            fields.add(CardField("合约记录", "$contractRecords 条（原文）"))
        }
        if (logRecords > 0) {
            fields.add(CardField("事件日志", "$logRecords 条（原文）"))
        }
        fields.add(CardField("读取范围", "票务环境 / ICC / 合约 / 日志；未解析票价与余额"))

        val identity = CardIdentity(
            title = network.title,
            subtitle = network.subtitle,
            category = CardCategory.TRANSIT,
            number = cardSerial,
            numberLabel = "芯片序列号",
            numberSensitive = true,
            issuer = network.issuer,
            city = network.city,
            country = network.country,
            cardType = "Calypso · ${network.title}",
            status = CardStatus.UNKNOWN,
            protocols = listOf(CardProtocol.CALYPSO),
            note = "实验功能：Metrodroid 的 Calypso 公开文件路径。只读取环境、ICC、合约与日志原文，未解析票价与余额；不尝试密钥、不写卡、不上传。",
            fields = fields,
        )
        session.setTransitIdentity(identity, identity.title)
        session.addApplication(
            CardApplication(
                aid = app,
                label = "Calypso",
                protocol = CardProtocol.CALYPSO,
                fields = listOf(
                    CardField("应用", Hex.ascii(Hex.bytes(app)), true),
                    CardField("标准", "Calypso / ISO 7816-4", true),
                    CardField("读取方式", "公开文件读取（无密钥）", true),
                ),
                note = "Metrodroid Calypso 公开文件兼容",
            )
        )
        // The warning depends only on the two record loops; a missing environment or ICC record
        // alone does not raise it.
        if (contractRecords == 0 && logRecords == 0) {
            session.warnOnce("Calypso 应用已识别，但未读取到合约或事件日志公开记录。")
        }
        return true
    }

    @Throws(CardGoneException::class)
    private fun readFileRecord(sfi: Int, record: Int, note: String): ByteArray? {
        // Only an OK response with data counts; an error status and an empty body both give null,
        // which is what ends the record loops.
        val response = channel.readRecord(sfi, record, 29, note)
        return response.data.takeIf { response.ok && it.isNotEmpty() }
    }

    @Throws(CardGoneException::class)
    private fun readSelectedRecord(fileId: String, record: Int, note: String): ByteArray? {
        // Selects the file by ID, then reads with SFI 0, which in ISO 7816-4 addresses the
        // currently selected file; a failed select returns null without reading.
        if (!channel.selectFile(fileId).ok) return null
        val response = channel.readRecord(0, record, 29, note)
        return response.data.takeIf { response.ok && it.isNotEmpty() }
    }

    /**
     * Formats the 24-bit field starting at bit 13 as six hex digits; bits needs at least 5 bytes
     * for that span and otherwise yields 0, printed as 0x000000.
     */
    private fun networkIdHex(environment: ByteArray): String {
        val networkId = if (environment.size >= 4) bits(environment, 13, 24) else 0L
        return "0x%06X".format(networkId)
    }

    /**
     * Checks run in a fixed order and the first match wins: first the first four bytes as a whole,
     * then the 24-bit value at bit 13, then other bit windows. Several windows overlap, so
     * reordering the checks can change the result for the same record.
     */
    private fun identify(environment: ByteArray): Network {
        if (environment.isEmpty()) return GENERIC
        val extendedConfig = if (environment.size >= 4) Hex.long(environment.copyOfRange(0, 4)) else 0L
        if (extendedConfig == 2000L) return VENEZIA

        val network = bits(environment, 13, 24)
        NETWORKS[network]?.let { return it }
        when (network) {
            1196033L -> return OPUS
            352257L -> return MOBIB
        }
        if (bits(environment, 5, 24) == 3670272L) return PISA

        val ravKav = bits(environment, 3, 20)
        when (ravKav) {
            226818L, 226819L -> return RAVKAV
        }
        // Compares only the top 12 bits of the 24-bit value, so any value in that block not
        // matched above lands here.
        if ((network shr 12) == 592L) return INTERCODE
        if (bits(environment, 13, 12) == 305L) return LISBOA
        return GENERIC
    }

    /** Reads [length] bits MSB-first starting at bit [offset]; returns 0 when out of range. */
    private fun bits(data: ByteArray, offset: Int, length: Int): Long {
        // The span needs (offset + length + 7) / 8 bytes; for example, offset 13 and length 24
        // need 44 / 8 = 5 bytes. Anything reaching past the data returns 0, which callers cannot
        // tell from a real zero.
        if (offset < 0 || length <= 0 || (offset + length + 7) / 8 > data.size) return 0L
        var value = 0L
        for (bit in 0 until length) {
            val position = offset + bit
            val byte = data[position / 8].toInt()
            // Bit position p sits in byte p / 8 at shift 7 - p % 8, counting from the high bit;
            // for example, 0xA0 read from offset 0 for 3 bits gives 1, 0, 1 = 5.
            value = (value shl 1) or ((byte shr (7 - (position % 8))) and 1).toLong()
        }
        return value
    }

    /**
     * Display data for one recognised network; a null issuer, city or country is passed on
     * unchanged to CardIdentity.
     */
    private data class Network(
        val title: String,
        val subtitle: String,
        val issuer: String?,
        val city: String?,
        val country: String?,
    )

    private companion object {
        private val AIDS = listOf("315449432E494341", "33E8F26E5B316D70")
        private val GENERIC = Network("Calypso 交通卡", "Calypso · 公开文件读取", null, null, null)
        /**
         * Keyed by the 24-bit value at bit 13 of the environment record, and consulted only after
         * the four-byte check in identify.
         */
        private val NETWORKS = mapOf(
            2427137L to Network("Navigo", "Navigo · 巴黎", "Île-de-France Mobilités", "巴黎", "法国"),
            2427158L to Network("Tisséo", "Tisséo · 图卢兹", "Tisséo Collectivités", "图卢兹", "法国"),
            2424932L to Network("TaM", "TaM · 蒙彼利埃", "Transports de l'agglomération de Montpellier", "蒙彼利埃", "法国"),
            2424832L to Network("Pass Pass", "Pass Pass · 里尔", "Ilévia", "里尔", "法国"),
            2426114L to Network("Oura", "Oura · 格勒诺布尔", "M tag", "格勒诺布尔", "法国"),
            2427144L to Network("Korrigo", "Korrigo · 布列塔尼", "BreizhGo", "布列塔尼", "法国"),
            2427168L to Network("Envibus", "Envibus · 昂蒂布", "Envibus", "昂蒂布", "法国"),
            2427169L to Network("Gironde", "Gironde · 波尔多", "TransGironde", "波尔多", "法国"),
        )
        private val OPUS = Network("Opus", "Opus · 蒙特利尔", "STM", "蒙特利尔", "加拿大")
        private val MOBIB = Network("Mobib", "Mobib · 布鲁塞尔", "STIB", "布鲁塞尔", "比利时")
        private val PISA = Network("Pisa", "Pisa · 比萨", "CTT Nord Pisa", "比萨", "意大利")
        private val RAVKAV = Network("Rav-Kav", "Rav-Kav · 以色列", "Transportation Ministry", null, "以色列")
        private val INTERCODE = Network("Intercode", "Intercode · 法国", null, null, "法国")
        private val LISBOA = Network("Lisboa Viva", "Lisboa Viva · 里斯本", null, "里斯本", "葡萄牙")
        private val VENEZIA = Network("Venezia", "Venezia · 威尼斯", "ACTV", "威尼斯", "意大利")
    }
}
