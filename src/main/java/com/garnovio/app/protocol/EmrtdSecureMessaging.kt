/*
 * Wraps command APDUs in secure messaging and verifies protected responses using the `kenc` and
 * `kmac` keys. A send sequence counter is shared between the two operations. `protect` and
 * `unprotect` each increment it once before computing a MAC. Calls must therefore follow the
 * card's exchange order: one `protect`, then one `unprotect` for its response.
 */
package com.garnovio.app.protocol

import java.security.MessageDigest

class EmrtdSecureMessaging(
    private val keys: BacKeys,
    initialSsc: ByteArray
) {
    /**
     * Copies the counter into an array of exactly 8 bytes, so incrementing it never changes the
     * caller's array.
     */
    private var ssc: ByteArray = initialSsc.copyOf(8)

    fun protect(command: ByteArray, expectedLength: Int? = null): ByteArray {
        require(command.size >= 4) { "Command header missing" }
        // Le must fit one short-form byte; 0 is not accepted.
        require(expectedLength == null || expectedLength in 1..255) { "Le out of range" }
        val header = command.copyOf(4)
        val data = if (command.size > 4) {
            val lc = command[4].toInt() and 0xFF
            // Only short-form Lc is parsed; extended-length commands fail this check.
            require(lc > 0 && command.size >= 5 + lc) { "Command data length mismatch" }
            command.copyOfRange(5, 5 + lc)
        } else {
            ByteArray(0)
        }

        val do87 = if (data.isEmpty()) {
            ByteArray(0)
        } else {
            val encrypted = EmrtdCrypto.tripleDesEncrypt(keys.kenc, EmrtdCrypto.pad(data))
            // The leading 0x01 byte goes inside DO87 ahead of the padded 3DES ciphertext.
            tlv(0x87, byteArrayOf(0x01) + encrypted)
        }
        val do97 = if (expectedLength == null) {
            ByteArray(0)
        } else {
            tlv(0x97, byteArrayOf(expectedLength.toByte()))
        }
        // The class byte is replaced by 0x0C both in the MAC input and in the sent header.
        val maskedHeader = byteArrayOf(0x0C, header[1], header[2], header[3])
        val macInput = nextSsc() + EmrtdCrypto.pad(maskedHeader) + do87 + do97
        val do8e = tlv(0x8E, EmrtdCrypto.mac(keys.kmac, macInput))
        val protectedDataLength = do87.size + do97.size + do8e.size
        require(protectedDataLength <= 0xFF) { "Protected command too long" }
        // A trailing zero byte serves as the Le of the protected command.
        return byteArrayOf(0x0C, header[1], header[2], header[3], protectedDataLength.toByte()) +
            do87 +
            do97 +
            do8e +
            byteArrayOf(0)
    }

    fun unprotect(response: ByteArray): SecureResponse {
        // 末尾 10 字节应为 DO8E：8E 08 加 8 字节 MAC
        if (response.size < 12 || response[response.size - 10] != 0x8E.toByte() || response[response.size - 9] != 0x08.toByte()) {
            throw EmrtdException("安全报文缺少 MAC（DO8E）")
        }
        val do8eValue = response.copyOfRange(response.size - 8, response.size)
        val withoutDo8e = response.copyOfRange(0, response.size - 10)
        val elements = BerTlv.parse(withoutDo8e)
        val do87 = BerTlv.walk(elements).firstOrNull { it.tag == 0x87 }
        val do85 = BerTlv.walk(elements).firstOrNull { it.tag == 0x85 }
        val do99 = BerTlv.walk(elements).firstOrNull { it.tag == 0x99 }
            ?: throw EmrtdException("安全报文缺少状态（DO99）")
        // The counter advances before verification. The MAC covers it plus every byte preceding
        // DO8E.
        val expectedMac = EmrtdCrypto.mac(keys.kmac, nextSsc() + withoutDo8e)
        if (!MessageDigest.isEqual(expectedMac, do8eValue)) {
            throw EmrtdException("证件响应 MAC 校验失败，数据可能被篡改")
        }
        val sw = if (do99.value.size == 2) {
            ((do99.value[0].toInt() and 0xFF) shl 8) or (do99.value[1].toInt() and 0xFF)
        } else {
            // A DO99 value that is not exactly 2 bytes is treated as status 9000.
            0x9000
        }
        val data = when {
            do87 != null -> {
                // The 0x01 indicator byte is stripped only when present.
                val encrypted = if (do87.value.firstOrNull() == 0x01.toByte()) {
                    do87.value.copyOfRange(1, do87.value.size)
                } else {
                    do87.value
                }
                EmrtdCrypto.unpad(EmrtdCrypto.tripleDesDecrypt(keys.kenc, encrypted))
                    ?: throw EmrtdException("证件安全报文填充异常")
            }
            do85 != null -> do85.value
            else -> ByteArray(0)
        }
        return SecureResponse(data, sw)
    }

    private fun nextSsc(): ByteArray {
        // Increments as a big-endian number with carry, e.g. ...00 FF becomes ...01 00.
        for (index in ssc.lastIndex downTo 0) {
            ssc[index] = (ssc[index] + 1).toByte()
            if (ssc[index] != 0.toByte()) break
        }
        return ssc.copyOf()
    }

    /**
     * Values of 0x80 bytes or more use the 0x81 length form, which holds lengths only up to 255.
     */
    private fun tlv(tag: Int, value: ByteArray): ByteArray = when {
        value.size < 0x80 -> byteArrayOf(tag.toByte(), value.size.toByte()) + value
        else -> byteArrayOf(tag.toByte(), 0x81.toByte(), value.size.toByte()) + value
    }
}
