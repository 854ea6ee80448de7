/*
 * Lists the MIFARE Classic keys to try, each with a label, hex value and source; forCard puts the
 * built-in keys first and appends any extra ones.
 */
package com.garnovio.app.protocol

/**
 * Only public/default MIFARE Classic keys are included.
 */
object PublicKeyLibrary {
    data class Key(
        val label: String,
        val hex: String,
        val source: String,
    ) {
        val bytes: ByteArray get() = Hex.bytes(hex)
    }

    val MIFARE_CLASSIC = listOf(
        Key("MAD 公开密钥", "A0A1A2A3A4A5", "MIFARE Application Directory 公开示例密钥；NFSee 同样使用"),
        Key("NDEF 公开密钥", "D3F7D3F7D3F7", "NFC Forum NDEF 公开示例密钥；NFSee 同样使用"),
        Key("出厂默认密钥", "FFFFFFFFFFFF", "NXP MIFARE Classic 出厂默认密钥"),
        Key("全零默认密钥", "000000000000", "部分旧卡保留的公开默认值"),
    )

    /**
     * Extras whose hex matches a built-in key or an earlier extra are dropped, because HashSet.add
     * returns false on repeats; matching is exact string equality.
     */
    fun forCard(extra: List<Key>): List<Key> {
        if (extra.isEmpty()) return MIFARE_CLASSIC
        val seen = HashSet(MIFARE_CLASSIC.map { it.hex })
        return MIFARE_CLASSIC + extra.filter { seen.add(it.hex) }
    }
}
