/*
 * Reads an Octopus card's balance over FeliCa and records it in the shared ReadSession. The IDm is
 * checked, then a FelicaChannel requests the balance service and reads its block 0. The decoded
 * block becomes a transit identity, a HKD wallet, an application entry and a raw record. Every
 * problem is reported through session warnings, read() returns whether the card was handled as
 * Octopus, and transaction history is never requested.
 */
package com.garnovio.app.protocol

import com.garnovio.app.model.CardApplication
import com.garnovio.app.model.CardCategory
import com.garnovio.app.model.CardField
import com.garnovio.app.model.CardIdentity
import com.garnovio.app.model.CardProtocol
import com.garnovio.app.model.WalletInfo
import com.garnovio.app.model.statusFor
import java.io.IOException

/** Octopus 仅公开读取余额，不读取/解密交易记录。 */
class OctopusReader(
    private val transport: FelicaTransport,
    private val session: ReadSession,
) {
    /**
     * Returns false only for a bad IDm, or when the service request fails and the block cannot be
     * read; an IOException from the transport is not caught here.
     */
    @Throws(IOException::class)
    fun read(): Boolean {
        val idm = transport.idm()
        // A FeliCa IDm is 8 bytes; any other length stops before a channel is opened.
        if (idm.size != 8) {
            session.warnOnce("八达通读取失败：FeliCa IDm 长度异常")
            return false
        }
        val channel = FelicaChannel(transport, session.extraLogs)
        val serviceFound = channel.requestService(SERVICE_BALANCE)
        // Captured before readBlock, which may replace lastError, so the request error and the
        // read error can each be reported.
        val serviceError = channel.lastError
        // The block is read even when the service request failed, so a card that answers reads but
        // not the request still yields a balance.
        val balance = channel.readBlock(SERVICE_BALANCE, 0)
        if (balance == null) {
            if (serviceFound) {
                session.warnOnce("八达通余额读取失败：${channel.lastError ?: "卡片已锁定或余额服务不可用"}")
            } else {
                session.warnOnce("未识别到八达通应用：${channel.lastError ?: serviceError ?: "服务不可用"}")
            }
            // A found service with an unreadable block still returns true, so the card counts as
            // Octopus without a balance.
            return serviceFound
        }
        // Only a warning: the balance was read, so processing continues.
        if (!serviceFound && serviceError != null) {
            session.warnOnce("八达通服务查询异常，已直接读取余额：$serviceError")
        }
        val decoded = decodeBalance(balance)
        session.markTransit()
        session.addRaw(SYSTEM_CODE_HEX, CardProtocol.OCTOPUS, SERVICE_BALANCE, 0, balance, "八达通余额块")

        val identity = CardIdentity(
            title = "八达通",
            subtitle = "Octopus · 中国香港",
            category = CardCategory.TRANSIT,
            number = Hex.string(idm),
            numberLabel = "FeliCa IDm",
            numberSensitive = false,
            issuer = "Octopus Cards Limited",
            city = "香港",
            cardType = "八达通 · 电子钱包",
            status = statusFor(null),
            protocols = listOf(CardProtocol.OCTOPUS),
            country = "中国香港",
            note = "FeliCa System Code 8008（线上字节 08 80），余额默认按新版偏移 500 换算；旧卡若未在 2017 后更新，可能低 HK\$15.00。交易记录位于加密专用服务，无密钥条件下不读取。",
            fields = mutableListOf(
                CardField("系统代码", SYSTEM_CODE_HEX, true),
                CardField("余额服务", SERVICE_BALANCE_HEX, true),
                CardField("余额偏移", if (decoded?.legacyFallback == true) "HK\$3.50（旧版回退）" else "HK\$5.00（新版默认）"),
                CardField("偏移说明", if (decoded?.legacyFallback == true) "raw < 500，按旧版 350 解析；新版会解释为负余额" else "默认按新版 500；2017 前旧卡若未更新，可能低 HK\$15.00"),
                CardField("读取方式", "FeliCa 06 Read Without Encryption", true),
                CardField("芯片应用", "FeliCa · Octopus"),
            ),
        )
        // The identity is set even when decoding failed, so the card is still shown, just without
        // a wallet.
        session.setTransitIdentity(identity, identity.title)

        if (decoded == null) {
            session.warnOnce("八达通余额块数值异常，未显示余额")
        } else {
            if (decoded.legacyFallback) {
                session.warnOnce("八达通余额原始值低于新版偏移，已按旧版 HK\$3.50 回退解析；若为新版卡负余额，显示值可能偏高，待真卡复核。")
            }
            session.addWallet(
                WalletInfo(
                    label = "八达通余额",
                    balanceCents = decoded.cents,
                    currency = "HKD",
                    protocol = CardProtocol.OCTOPUS,
                    note = if (decoded.legacyFallback) "已扣除卡内偏移（旧版 350）" else "已扣除卡内偏移（新版 500）",
                    source = "FeliCa 0117 / block 00",
                ),
            )
        }
        session.addApplication(
            CardApplication(
                aid = SYSTEM_CODE_HEX,
                label = "Octopus",
                protocol = CardProtocol.OCTOPUS,
                fields = listOf(
                    CardField("标准", "FeliCa / JIS X 6319-4", true),
                    CardField("System Code", SYSTEM_CODE_HEX, true),
                    CardField("Balance Service", SERVICE_BALANCE_HEX, true),
                ),
            ),
        )
        session.warnOnce("实验功能：八达通仅读取余额；交易记录为加密专用服务，无密钥不读取")
        return true
    }

    companion object {
        const val SYSTEM_CODE = 0x8008
        const val SERVICE_BALANCE = 0x0117
        const val SYSTEM_CODE_HEX = "8008"
        const val SERVICE_BALANCE_HEX = "0117"
        private const val LEGACY_OFFSET = 350
        private const val NEW_OFFSET = 500
        private const val MAX_RAW = 100_000L

        /**
         * Takes the first four bytes as the raw value, and returns null for blocks shorter than 4
         * bytes or a raw value above MAX_RAW. Cents are (raw − offset) × 10, where the offset is
         * 500, or 350 as a fallback for raw values 350–499; raw values below 350 give null. For
         * example, raw 1234 gives 7340 cents, and raw 400 gives 500 cents with legacyFallback set.
         */
        internal fun decodeBalance(block: ByteArray): OctopusBalance? {
            if (block.size < 4) return null
            val raw = Hex.long(block.copyOfRange(0, 4))
            if (raw > MAX_RAW) return null
            return when {
                raw >= NEW_OFFSET -> OctopusBalance((raw - NEW_OFFSET) * 10, NEW_OFFSET, legacyFallback = false)
                raw >= LEGACY_OFFSET -> OctopusBalance((raw - LEGACY_OFFSET) * 10, LEGACY_OFFSET, legacyFallback = true)
                else -> null
            }
        }
    }
}
