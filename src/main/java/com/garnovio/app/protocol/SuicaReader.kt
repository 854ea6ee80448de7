/*
 * Reads a Japanese FeliCa transit card through a FelicaTransport and records what it finds into a
 * shared ReadSession. read() first checks that the IDm is 8 bytes. It then reads attribute block 0
 * of service 008B, validates the little-endian balance and picks brand labels from the card-code
 * nibble. Next, readHistory fetches up to 20 history blocks in chunks. Each history block's amount
 * comes from comparing its balance with the balance in the block after it, which parseHistoryBlock
 * turns into a TransactionInfo; the companion helpers are pure functions over byte arrays.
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
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 日本交通 IC（FeliCa）卡（Suica / PASMO 等）读取。
 *
 * 卡片使用两个 FeliCa 服务：
 *  - 008B（属性信息服务，读无密钥）：Block 0 为属性信息，含剩余金额
 *    （日元，小端）以及卡种、地域代码等。
 *  - 090F（交易历史服务，读无密钥）：最多 20 条交易记录（Block 0..19）。
 *
 * 车站名称需要离线站名库支持，这里只展示站码 / 线路码，并在实验功能说明中标注。
 */
class SuicaReader(
    private val transport: FelicaTransport,
    private val session: ReadSession,
) {
    companion object {
        const val SYSTEM_CODE_HEX = "0003"
        const val AID = "0003"
        const val SERVICE_ATTRIBUTE = 0x008B
        const val SERVICE_HISTORY = 0x090F
        const val HISTORY_BLOCKS = 20

        /**
         * readBlocks receives at most 14 block numbers per call, so the 20 history blocks are
         * requested as 0..13 and then 14..19.
         */
        private const val HISTORY_CHUNK = 14
        /**
         * This is the upper bound used by isValidBalance; a decoded balance above 20000 yen makes
         * read() return before it touches the session.
         */
        private const val MAX_BALANCE_YEN = 20_000
        /**
         * Every epoch is computed in the Tokyo zone, whatever the device's default zone is.
         */
        private val TOKYO: ZoneId = ZoneId.of("Asia/Tokyo")
        private val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        private val TIMESTAMP_FORMAT: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        /** 余额字段校验：超出范围时不按日本交通 IC 布局解析。 */
        internal fun isValidBalance(yen: Int): Boolean = yen in 0..MAX_BALANCE_YEN

        /**
         * Takes the high nibble of attribute byte 8. Only codes 2 and 3 get specific labels; any
         * other value gets generic labels but still reports CardProtocol.SUICA.
         */
        internal fun brandFor(cardCode: Int): JapanIcBrand = when (cardCode) {
            2 -> JapanIcBrand(
                title = "Suica / PASMO",
                subtitle = "Suica / PASMO · 日本交通 IC 卡",
                issuer = "JR 东日本 / PASMO 协议",
                protocol = CardProtocol.SUICA,
                codeLabel = "Suica / PASMO / PiTaPa / TOICA 共用",
                walletLabel = "Suica / PASMO 余额",
                transactionBrand = "Suica / PASMO",
                note = "FeliCa 属性块 008B 的卡种代号 2 由 Suica、PASMO、PiTaPa、TOICA 共用，"
                    + "无法仅凭该字段区分具体品牌；余额与历史按共同布局读取。",
            )
            3 -> JapanIcBrand(
                title = "ICOCA",
                subtitle = "ICOCA · 日本交通 IC 卡",
                issuer = "西日本旅客铁道（JR 西日本）",
                protocol = CardProtocol.ICOCA,
                codeLabel = "ICOCA",
                walletLabel = "ICOCA 余额",
                transactionBrand = "ICOCA",
                note = "根据 FeliCa 属性块 008B 的卡种代号 3 识别为 ICOCA；"
                    + "余额与历史按日本交通 IC 共同布局读取。",
            )
            else -> JapanIcBrand(
                title = "日本交通 IC",
                subtitle = "FeliCa · 日本交通 IC 卡",
                issuer = "日本交通 IC 卡发行方",
                protocol = CardProtocol.SUICA,
                codeLabel = "未识别（仅原始值）",
                walletLabel = "日本交通 IC 余额",
                transactionBrand = "日本交通 IC",
                note = "未能识别 FeliCa 属性块 008B 的卡种代号；"
                    + "仅按日本交通 IC 共同布局读取余额与历史。",
            )
        }

        /**
         * 解析一条交易历史块。previousBalance 为下一条（更早一条）记录中的余额，
         * 为空时无法计算金额，不生成交易。
         */
        internal fun parseHistoryBlock(
            block: ByteArray,
            previousBalance: Int?,
            index: Int,
            transactionBrand: String = "Suica",
            protocol: CardProtocol = CardProtocol.SUICA,
        ): TransactionInfo? {
            // Every byte up to offset 11 is read below, so shorter blocks are rejected instead of
            // risking an index error.
            if (block.size < 16) return null
            val console = block[0].toInt() and 0xFF
            if (console == 0x00) return null // 无效记录
            // Bytes 4-5 hold the date big-endian as 7 bits of years since 2000, 4 bits of month
            // and 5 bits of day. For example, 0x2A2F gives year 21, month 1 and day 15, which is
            // 2021-01-15.
            val rawDate = be16(block, 4)
            if (rawDate == 0) return null
            val year = 2000 + ((rawDate ushr 9) and 0x7F)
            val month = (rawDate ushr 5) and 0x0F
            val day = rawDate and 0x1F
            // A month of 0 or 13-15, a day of 0, or an impossible day such as Feb 30 makes
            // LocalDate.of throw, and the whole record is dropped.
            val date: LocalDate = try {
                LocalDate.of(year, month, day)
            } catch (_: Throwable) {
                return null
            }

            // The top bit of byte 1 is masked off before the process type is compared.
            val processType = block[1].toInt() and 0x7F
            // These three flags can be true together; the order of the when branches below gives
            // charge priority over product, and product priority over bus.
            val isCharge = processType == 0x02 || processType == 0x14 || processType == 0x48 ||
                console == 0x09 || console == 0x1F
            val isProduct = processType == 0x46 || console == 0xC7 || console == 0xC8
            val isBus = console == 0x05 || processType == 0x0D || processType == 0x0F ||
                processType == 0x1F || processType == 0x23

            // Bytes 10-11 hold the balance after this transaction, little-endian; for example, E8
            // 03 gives 1000 yen.
            val balanceYen = littleEndian(block, 10, 2)
            // A null previous balance is passed for the last valid block, so that block never
            // produces a transaction.
            if (previousBalance == null) return null
            // With an older balance of 1500 and this balance of 1000, delta is 500 and the record
            // is a SPEND of 500 yen. With 1000 then 3000, delta is -2000 and the record is a
            // TOP_UP of 2000 yen.
            val delta = previousBalance - balanceYen
            // The sign of delta decides direction first; a zero delta is TOP_UP only for charge
            // records and OTHER otherwise.
            val direction = when {
                delta < 0 -> TransactionDirection.TOP_UP
                delta > 0 -> TransactionDirection.SPEND
                isCharge -> TransactionDirection.TOP_UP
                else -> TransactionDirection.OTHER
            }
            val amountYen = kotlin.math.abs(delta)

            val mode = when {
                isCharge -> TransactionMode.TOP_UP
                isProduct -> TransactionMode.RETAIL
                isBus -> TransactionMode.BUS
                else -> TransactionMode.METRO
            }
            val title = when {
                isCharge -> "$transactionBrand 充值"
                isProduct -> "$transactionBrand 购物"
                isBus -> "日本公交乘车"
                // This branch is reached only by rail records whose balance did not change.
                delta == 0 -> "日本铁路进出站"
                else -> "日本铁路乘车"
            }
            val subtitle = when {
                isCharge -> "日本 · 充值终端"
                isProduct -> "日本 · 物贩终端"
                // Bus records show bytes 6-9 as two 16-bit codes, while rail records split the
                // same bytes into two line/station byte pairs.
                isBus -> "日本 · 巴士线路 ${hex16(block, 6)} / 站点 ${hex16(block, 8)}"
                else -> "日本 · 线路 ${hex8(block[6])} 站 ${hex8(block[7])} → 线路 ${hex8(block[8])} 站 ${hex8(block[9])}"
            }

            // 物贩记录带有时分秒；其它记录仅有日期，按东京时间零点记账。
            val time = if (isProduct) productTime(block) else ""
            // If productTime rejected the packed value it returns an empty string and the record
            // falls back to Tokyo midnight; a parse failure leaves epochMillis null.
            val epoch = if (time.isNotBlank()) {
                try {
                    LocalDateTime.parse("${date.format(DATE_FORMAT)} $time", TIMESTAMP_FORMAT)
                        .atZone(TOKYO)
                        .toInstant()
                        .toEpochMilli()
                } catch (_: Throwable) {
                    null
                }
            } else {
                date.atStartOfDay(TOKYO).toInstant().toEpochMilli()
            }

            // The id combines protocol, position and the full block hex, so two identical blocks
            // at different indexes still get distinct ids.
            return TransactionInfo(
                id = "${protocol.name}-$index-${Hex.string(block)}",
                date = date.format(DATE_FORMAT),
                time = time,
                epochMillis = epoch,
                amountCents = amountYen * 100L,
                currency = "JPY",
                direction = direction,
                mode = mode,
                title = title,
                subtitle = subtitle,
                balanceAfterCents = balanceYen * 100L,
                protocol = protocol,
                rawHex = Hex.string(block),
            )
        }

        private fun productTime(block: ByteArray): String {
            // Bytes 6-7 pack 5 bits of hour, 6 bits of minute and 5 bits of two-second units. For
            // example, 0x7A4F gives 15, 18 and 15×2, which formats as 15:18:30.
            val packed = be16(block, 6)
            val hour = (packed ushr 11) and 0x1F
            val minute = (packed ushr 5) and 0x3F
            val second = (packed and 0x1F) * 2
            // The bit widths allow hours up to 31, minutes up to 63 and seconds up to 62, so
            // values out of range are turned into an empty string.
            if (hour !in 0..23 || minute !in 0..59 || second !in 0..59) return ""
            return "%02d:%02d:%02d".format(hour, minute, second)
        }

        private fun be16(data: ByteArray, offset: Int): Int {
            return ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)
        }

        /**
         * The loop walks from the highest offset down, which makes the first byte the least
         * significant.
         */
        private fun littleEndian(data: ByteArray, offset: Int, length: Int): Int {
            var value = 0
            for (i in (offset + length - 1) downTo offset) {
                value = (value shl 8) or (data[i].toInt() and 0xFF)
            }
            return value
        }

        private fun hex16(data: ByteArray, offset: Int): String =
            "%02X%02X".format(data[offset], data[offset + 1])

        private fun hex8(value: Byte): String = "%02X".format(value)
    }

    @Throws(IOException::class)
    fun read(): Boolean {
        // An IDm that is not 8 bytes returns false without changing the session.
        val idm = transport.idm()
        if (idm.size != 8) return false

        val channel = FelicaChannel(transport, session.extraLogs)
        // A failed attribute read returns false. A short block returns true with only a warning,
        // and no identity or wallet is added.
        val attribute = channel.readBlock(SERVICE_ATTRIBUTE, 0) ?: return false
        if (attribute.size < 16) {
            session.warnOnce("日本 IC 卡属性块长度异常，未解析余额")
            return true
        }

        // The attribute block keeps its balance at bytes 11-12, one byte later than history
        // blocks, which use bytes 10-11.
        val balanceYen = littleEndian(attribute, 11, 2)
        if (!isValidBalance(balanceYen)) {
            session.warnOnce(
                "日本 IC 卡余额字段异常（$balanceYen 日元），未按日本交通 IC 解析",
            )
            return true
        }

        // 属性信息布局：字节 11-12 为余额（日元，小端），
        // 字节 8 高 4 位为卡种代码，低 4 位为地域代码。
        val cardCode = (attribute[8].toInt() and 0xFF) ushr 4
        val areaCode = attribute[8].toInt() and 0x0F
        val brand = brandFor(cardCode)

        // The session is marked as transit only after the balance passed validation.
        session.markTransit()
        session.addRaw(SYSTEM_CODE_HEX, brand.protocol, SERVICE_ATTRIBUTE, 0, attribute, "属性信息（余额）")

        val history = readHistory(channel)
        // takeWhile stops at the first block that is short or has console byte 0, so valid-looking
        // blocks after it are ignored.
        val validHistory = history.takeWhile { it.size == 16 && it[0] != 0x00.toByte() }
        validHistory.forEachIndexed { index, block ->
            session.addRaw(
                SYSTEM_CODE_HEX,
                brand.protocol,
                SERVICE_HISTORY,
                index,
                block,
                "交易历史 #$index",
            )
        }

        val fields = listOf(
            CardField("系统代码", SYSTEM_CODE_HEX, mono = true),
            CardField("属性服务", "008B", mono = true),
            CardField("历史服务", "090F", mono = true),
            CardField("卡种/地域字节", "%02X".format(attribute[8]), mono = true),
            CardField("卡种代码", "$cardCode（${brand.codeLabel}）"),
            CardField("地域代码", "$areaCode（仅原始值，未解析）", mono = true),
            CardField("交易历史", "${validHistory.size} 条（最多 ${HISTORY_BLOCKS} 条）"),
            CardField("读取方式", "FeliCa 06 Read Without Encryption", mono = true),
        ).toMutableList()
        if (validHistory.isEmpty()) {
            fields.add(CardField("历史状态", "未读取到交易历史"))
        }

        val identity = CardIdentity(
            title = brand.title,
            subtitle = brand.subtitle,
            category = CardCategory.TRANSIT,
            number = Hex.string(idm),
            numberLabel = "FeliCa IDm",
            numberSensitive = false,
            issuer = brand.issuer,
            cardType = "日本交通 IC 卡 · 电子钱包",
            status = statusFor(null),
            protocols = listOf(brand.protocol),
            country = "日本",
            note = brand.note +
                " 余额与历史均来自无密钥服务；站名需要离线站名库，实验功能仅显示站码。",
            fields = fields,
        )
        session.setTransitIdentity(identity, identity.title)
        session.addWallet(
            WalletInfo(
                label = brand.walletLabel,
                balanceCents = balanceYen * 100L,
                currency = "JPY",
                protocol = brand.protocol,
                source = "FeliCa 008B / block 00",
            ),
        )
        session.addApplication(
            CardApplication(
                aid = SYSTEM_CODE_HEX,
                label = brand.title + " (FeliCa)",
                protocol = brand.protocol,
                fields = listOf(
                    CardField("标准", "FeliCa / JIS X 6319-4", mono = true),
                    CardField("System Code", SYSTEM_CODE_HEX, mono = true),
                    CardField("卡种代码", "$cardCode", mono = true),
                    CardField("余额服务", "008B", mono = true),
                    CardField("历史服务", "090F", mono = true),
                ),
            ),
        )

        // Each block's amount uses the balance of the block at index + 1, so the last block in
        // validHistory only supplies a balance and is never listed itself.
        validHistory.forEachIndexed { index, block ->
            val previousBalance = validHistory.getOrNull(index + 1)?.let { littleEndian(it, 10, 2) }
            parseHistoryBlock(block, previousBalance, index, brand.transactionBrand, brand.protocol)
                ?.let(session::addTransaction)
        }
        // lastError is taken from the same channel that read both the attribute and history
        // blocks.
        if (validHistory.isEmpty()) {
            val lastError = channel.lastError
            session.warnOnce(
                "日本 IC 卡余额已读取，但交易历史读取失败或为空：" +
                    (lastError ?: "服务不可用"),
            )
        }
        // This warning is added on every path that reaches the end of read().
        session.warnOnce("实验功能：日本 IC 卡仅读取余额与最近 ${HISTORY_BLOCKS} 条历史，未解析站名与定期券")
        return true
    }

    /** 分批读取交易历史块，遇到读取失败、读取不足或全零块即停止。 */
    private fun readHistory(channel: FelicaChannel): List<ByteArray> {
        val blocks = ArrayList<ByteArray>()
        var offset = 0
        // Each pass requests the next contiguous range of block numbers, and offset advances only
        // when a full chunk came back.
        while (offset < HISTORY_BLOCKS) {
            val count = minOf(HISTORY_CHUNK, HISTORY_BLOCKS - offset)
            val blockNumbers = IntArray(count) { offset + it }
            val read = channel.readBlocks(SERVICE_HISTORY, blockNumbers)
            // A failed read keeps any blocks collected from earlier chunks.
            if (read == null) break
            blocks.addAll(read)
            if (read.size < count) break
            // A chunk that contains an all-zero block is still kept whole, but no further chunks
            // are read; read() later drops that block and everything after it via takeWhile.
            if (read.any { block -> block.all { it == 0.toByte() } }) break
            offset += count
        }
        return blocks
    }

    /**
     * This holds the display labels and protocol that brandFor chooses for a card code; read()
     * uses them for the identity, wallet, application, raw entries and transactions.
     */
    data class JapanIcBrand(
        val title: String,
        val subtitle: String,
        val issuer: String,
        val protocol: CardProtocol,
        val codeLabel: String,
        val walletLabel: String,
        val transactionBrand: String,
        val note: String,
    )
}
