/*
 * Reads an EasyCard over MIFARE Classic with only the default Key A and turns fixed blocks into
 * session data. read first checks sector 0 block 1 against MAGIC and stops with false on a
 * mismatch. Only after that does it mark the session as transit, publish the identity, read the
 * balance from sector 2 block 0, register the application and walk the record blocks. Every block
 * access goes through readBlock, which authenticates the sector, reads the absolute block and logs
 * the exchange into session.extraLogs. It returns null on failure so callers just skip that block.
 */
package com.garnovio.app.protocol

import com.garnovio.app.model.ApduLogEntry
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
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 悠游卡公开数据读取。
 *
 * 只尝试公开的 MIFARE Classic 默认 Key A 与固定区块，未做密钥
 * 破解。标记为实验性，解析结果未在真卡上验收。
 */
class EasyCardReader(
    private val transport: MifareBlockTransport,
    private val session: ReadSession,
) {
    /**
     * Returns false only when sector 0 block 1 can't be read or differs from MAGIC; once the card
     * is accepted, balance or record failures become warnings and the result is still true.
     */
    @Throws(IOException::class)
    fun read(): Boolean {
        val sector0Block1 = readBlock(sector = 0, block = 1, note = "校验扇区 0") ?: return false
        // contentEquals compares all 16 bytes by value, so any single differing byte rejects the
        // card.
        if (!sector0Block1.contentEquals(MAGIC)) {
            session.warnOnce("这张 MIFARE Classic 卡不是悠游卡（扇区 0 标识不匹配）")
            return false
        }

        // Runs only after the MAGIC match, so a different Classic card leaves no transit state
        // behind, only the warning and the log entries.
        session.markTransit()
        val uid = transport.uidHex
        val fields = ArrayList<CardField>()
        session.addFieldIfValue(fields, "MIFARE UID", uid, mono = true)
        fields += CardField("芯片", transport.typeLabel)
        fields += CardField("扇区数", transport.sectorCount.toString(), mono = true)
        fields += CardField("读取方式", "MIFARE Classic 默认 Key A")
        fields += CardField("余额位置", "扇区 2 · 块 0", mono = true)
        fields += CardField("加值位置", "扇区 2 · 块 2", mono = true)

        val identity = CardIdentity(
            title = "悠游卡",
            subtitle = "EasyCard · 中国台湾",
            category = CardCategory.TRANSIT,
            number = uid,
            numberLabel = "MIFARE UID",
            numberSensitive = false,
            issuer = "悠遊卡股份有限公司",
            city = "台北",
            cardType = "悠游卡 · 非接触储值卡",
            status = statusFor(null),
            protocols = listOf(CardProtocol.EASYCARD),
            country = "中国台湾",
            note = "MIFARE Classic 默认密钥读取；实验功能，余额与最近记录尚未在真卡上验收。",
            fields = fields,
        )
        session.setTransitIdentity(identity, identity.title)

        // 余额：扇区 2 块 0，4 字节小端（单位为元）。
        readBlock(sector = 2, block = 0, note = "读取余额")?.let { balance ->
            session.addRaw("MIFARE", CardProtocol.EASYCARD,
                sfi = 2, record = 0, data = balance, note = "悠游卡余额")
            // littleEndian reverses the bytes, so a block starting 64 00 00 00 gives 100 units,
            // which becomes balanceCents 10000.
            val units = littleEndian(balance, offset = 0, length = 4)
            session.addWallet(
                WalletInfo(
                    label = "悠游卡余额",
                    balanceCents = units * 100,
                    currency = "TWD",
                    protocol = CardProtocol.EASYCARD,
                    note = "MIFARE Classic sector 2 block 0",
                )
            )
        } ?: session.warnOnce("悠游卡余额读取失败")

        session.addApplication(
            CardApplication(
                aid = "MIFARE",
                label = "EasyCard",
                protocol = CardProtocol.EASYCARD,
                fields = listOf(
                    CardField("标准", "MIFARE Classic 1K", mono = true),
                    CardField("标识", Hex.string(MAGIC), mono = true),
                ),
            ),
        )

        readRecords()
        session.warnOnce("实验功能：悠游卡仅尝试公开默认密钥，未做密钥破解")
        return true
    }

    private fun readRecords() {
        val seen = HashSet<Long>()

        // 加值记录（扇区 2 块 2），读取失败则跳过。
        readBlock(sector = 2, block = 2, note = "读取加值记录")?.let { data ->
            parseRecord(data, sector = 2, block = 2, topUp = true)?.let { record ->
                session.addRaw("MIFARE", CardProtocol.EASYCARD,
                    sfi = 2, record = 2, data = data, note = "悠游卡加值记录")
                // Deduplicates by timestamp: the top-up block is added first, so a later
                // transaction block with the same epochMillis is dropped; records without a time
                // all share the key -1.
                if (seen.add(record.epochMillis ?: -1L)) session.addTransaction(record)
            }
        }

        // Each list stops before block 3, which is the sector trailer holding the keys in MIFARE
        // Classic 1K; sector 3 also leaves out block 0.
        val layout = listOf(
            3 to listOf(1, 2),
            4 to listOf(0, 1, 2),
            5 to listOf(0, 1, 2),
        )
        for ((sector, blocks) in layout) {
            for (block in blocks) {
                // A null here means either authentication or the read failed; that slot is skipped
                // and the loop continues.
                val data = readBlock(sector, block, note = "读取交易记录 扇区 $sector 块 $block") ?: continue
                // 全零块视为空槽，跳过。
                if (data.all { it.toInt() == 0 }) continue
                // parseRecord yields null for an out-of-range timestamp or for a zero-amount
                // record that is neither a top-up nor metro, so no raw entry is logged for it.
                val record = parseRecord(data, sector, block, topUp = false) ?: continue
                session.addRaw("MIFARE", CardProtocol.EASYCARD,
                    sfi = sector, record = block, data = data, note = "悠游卡交易记录")
                if (seen.add(record.epochMillis ?: -1L)) session.addTransaction(record)
            }
        }
    }

    private fun readBlock(sector: Int, block: Int, note: String): ByteArray? {
        // Authentication is repeated before every block, even for consecutive blocks in the same
        // sector.
        if (!transport.authenticateSector(sector, DEFAULT_KEY)) {
            session.warnOnce(
                "MIFARE Classic 扇区 $sector 无法用公开默认 Key A 读取：未尝试其他密钥或破解"
            )
            return null
        }
        val started = System.nanoTime()
        // Absolute numbering assumes four blocks per sector, e.g. sector 2 block 2 gives block 10.
        val absolute = sector * BLOCKS_PER_SECTOR + block
        // runCatching turns any exception from the transport read, including IOException, into the
        // failure branch.
        val result = runCatching { transport.readBlock(absolute) }
        // fold is inline, so the returns inside its lambdas leave readBlock itself.
        result.fold(
            onSuccess = { data ->
                session.extraLogs += ApduLogEntry(
                    command = "AUTH S$sector / READ B$block",
                    response = Hex.string(data),
                    note = "$note · 绝对块 $absolute",
                    elapsedMs = (System.nanoTime() - started) / 1_000_000,
                )
                return data
            },
            onFailure = { error ->
                session.extraLogs += ApduLogEntry(
                    command = "READ BLOCK ${absolute.toString(16).uppercase()}",
                    response = "读取失败: ${error.message ?: error::class.java.simpleName}",
                    note = note,
                )
                return null
            },
        )
    }

    /** 解析一块悠游卡交易记录。 */
    private fun parseRecord(data: ByteArray, sector: Int, block: Int, topUp: Boolean): TransactionInfo? {
        if (data.size < 16) return null
        // Record layout as parsed: bytes 1–4 are Unix seconds little-endian, byte 5 the direction
        // code, bytes 6–7 the amount, byte 11 the station, bytes 12–15 the device.
        val timestamp = littleEndian(data, 1, 4)
        val minTime = 946_684_800L   // 2000-01-01
        val maxTime = 4_102_444_801L // 2100-01-01
        // The upper bound is exclusive; empty or garbled blocks whose timestamp falls outside the
        // window are rejected here.
        if (timestamp !in minTime until maxTime) return null

        val directionCode = data[5].toInt() and 0xFF
        val amountPoints = littleEndian(data, 6, 2)
        val station = data[11].toInt() and 0xFF
        val device = littleEndian(data, 12, 4)

        // Times are always rendered in the Asia/Taipei zone, whatever the device's own zone is.
        val zoned = Instant.ofEpochSecond(timestamp).atZone(TAIPEI)
        val occurredAt = zoned.format(DATE_FORMAT)
        val occurredAtTime = zoned.format(TIME_FORMAT)

        // 5=BUS 1=RETAIL else METRO。
        val mode = when {
            topUp -> TransactionMode.TOP_UP
            station == 5 -> TransactionMode.BUS
            station == 1 -> TransactionMode.RETAIL
            else -> TransactionMode.METRO
        }
        // A positive amount counts as a spend for any station; a zero amount is accepted only in
        // metro mode, where code 0x11 means exit and anything else means entry.
        val txDirection: TransactionDirection
        val title: String
        when {
            topUp -> { txDirection = TransactionDirection.TOP_UP; title = "悠游卡加值" }
            amountPoints > 0 -> {
                txDirection = TransactionDirection.SPEND
                title = when (mode) {
                    TransactionMode.BUS -> "公车扣款"
                    TransactionMode.RETAIL -> "小额消费"
                    else -> "捷运扣款"
                }
            }
            mode == TransactionMode.METRO -> {
                txDirection = if (directionCode == 0x11) TransactionDirection.EXIT else TransactionDirection.ENTRY
                title = if (txDirection == TransactionDirection.EXIT) "捷运出站" else "捷运进站"
            }
            else -> return null
        }

        val place = when (mode) {
            TransactionMode.BUS -> "公车"
            TransactionMode.RETAIL -> "特约商户"
            else -> "站位代码 $station"
        }
        // The id embeds the raw hex, so the same block content at the same position always gives
        // the same id.
        return TransactionInfo(
            id = "EASYCARD-$sector-$block-${Hex.string(data)}",
            date = occurredAt,
            time = occurredAtTime,
            epochMillis = timestamp * 1000,
            amountCents = amountPoints * 100,
            currency = "TWD",
            direction = txDirection,
            mode = mode,
            title = title,
            subtitle = "台北 · $place",
            city = "台北",
            terminal = String.format("位置 %d · 机器 %08X", station, device),
            protocol = CardProtocol.EASYCARD,
            rawHex = Hex.string(data),
        )
    }

    private fun littleEndian(data: ByteArray, offset: Int, length: Int): Long {
        // Out-of-range slices return 0 instead of throwing, so a short balance block would read as
        // zero.
        if (offset < 0 || length <= 0 || offset + length > data.size) return 0L
        return Hex.long(data.copyOfRange(offset, offset + length).reversedArray())
    }

    companion object {
        /**
         * Also used to turn sector/block pairs into the absolute block numbers the transport
         * expects.
         */
        private const val BLOCKS_PER_SECTOR = 4

        /**
         * Compared with sector 0 block 1 in read and shown as the application's identifier field.
         */
        val MAGIC = Hex.bytes("0E140001070208030904081000000000")

        /**
         * The only key ever tried, used as Key A for every sector.
         */
        val DEFAULT_KEY = ByteArray(6) { 0xFF.toByte() }

        private val TAIPEI = ZoneId.of("Asia/Taipei")

        private val DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd")

        private val TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss")
    }
}
