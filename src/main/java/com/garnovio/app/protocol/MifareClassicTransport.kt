/*
 * Adapts Android's MifareClassic to MifareBlockTransport, exposing tag identity, NFC-A
 * anticollision bytes and sector block access. Callers connect, authenticate a sector, read or
 * write its blocks, then close. The timeout is kept in a field and pushed to the tag both when set
 * and on connect, clamped to 1–10000 ms.
 */
package com.garnovio.app.protocol

import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.nfc.tech.NfcA

/**
 * [MifareBlockTransport] 的真实实现，底层委托给 [MifareClassic]。
 * 每一次交换都是同步阻塞 I/O；调用方应从后台线程驱动它。
 */
class MifareClassicTransport(private val mifare: MifareClassic) : MifareBlockTransport {

    /**
     * Null when no tag is attached.
     */
    override val uidHex: String?
        get() = mifare.tag?.id?.let { Hex.string(it) }

    /**
     * Each tech class name is cut to its simple name, so "android.nfc.tech.NfcA" becomes "NfcA";
     * empty string when there is no tag.
     */
    override val tech: String
        get() = mifare.tag?.techList
            ?.joinToString(" / ") { it.substringAfterLast('.') }
            .orEmpty()

    /**
     * 基础标签引用，用于读取 ATQA/SAK 之类的逐标签防撞字节。
     */
    override val tag: Tag?
        get() = mifare.tag

    /**
     * 标签的扇区数量。
     */
    override val sectorCount: Int
        get() = mifare.sectorCount

    /**
     * 已选中标签的 NFCA SAK（防撞选择响应），0–255；
     * 如果不可用则为 null。
     */
    override val sak: Int?
        get() = runCatching { tag?.let { NfcA.get(it) }?.sak?.let { it.toInt() and 0xFF } }.getOrNull()

    /**
     * 已选中标签的 NFCA ATQA（2 字节小端），如果不可用则为 null。
     */
    override val atqa: Int?
        get() = runCatching {
            // Arrays shorter than two bytes yield null; bytes 0x44, 0x00 give 0x0044.
            tag?.let { NfcA.get(it) }?.atqa?.takeIf { it.size >= 2 }?.let {
                // 第一个字节为低位，第二个字节为高位。
                (it[0].toInt() and 0xFF) or ((it[1].toInt() and 0xFF) shl 8)
            }
        }.getOrNull()

    /**
     * 标签类型的人类可读标签（例如 "MIFARE Classic" / "MIFARE Plus"）。
     */
    override val typeLabel: String
        get() = when (mifare.type) {
            MifareClassic.TYPE_CLASSIC -> "MIFARE Classic"
            MifareClassic.TYPE_PLUS -> "MIFARE Plus"
            MifareClassic.TYPE_PRO -> "MIFARE Pro"
            else -> "MIFARE"
        }

    override fun connect() {
        mifare.connect()
        // The stored value is applied after connecting, so 0 becomes 1 and 20000 becomes 10000.
        mifare.timeout = timeoutMs.coerceIn(1, 10_000)
    }

    override fun close() {
        // Exceptions are swallowed, so closing twice or after the tag is lost does not throw.
        runCatching { mifare.close() }
    }

    override var timeoutMs: Int = 3000
        set(value) {
            field = value
            // The field keeps the unclamped value; a failure to apply it is ignored and connect
            // reapplies it.
            runCatching { mifare.timeout = value.coerceIn(1, 10_000) }
        }

    override fun transceive(command: ByteArray): ByteArray = mifare.transceive(command)

    override fun authenticateSector(sector: Int, key: ByteArray, keyA: Boolean): Boolean =
        runCatching {
            if (keyA) mifare.authenticateSectorWithKeyA(sector, key)
            else mifare.authenticateSectorWithKeyB(sector, key)
        }.getOrDefault(false)

    override fun readBlock(block: Int): ByteArray = mifare.readBlock(block)

    override fun writeBlock(block: Int, data: ByteArray) {
        // Anything other than 16 bytes throws IllegalArgumentException before any I/O.
        require(data.size == 16) { "MIFARE 块必须为 16 字节" }
        mifare.writeBlock(block, data)
    }
}
