/*
 * Builds Basic Access Control keys and message protection for an eMRTD chip. MRZ fields become a
 * 24-character check-digited string, which deriveBacKeys hashes into 3DES encryption and MAC keys.
 * deriveSessionKeys derives keys the same way from two 16-byte seeds. Messages are padded,
 * 3DES-CBC encrypted with a zero IV and authenticated by mac.
 */
package com.garnovio.app.protocol

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object EmrtdCrypto {
    private val random = SecureRandom()
    private val zeroIv = ByteArray(8)
    private val mrzDate = DateTimeFormatter.ofPattern("yyMMdd", Locale.US)

    fun checkDigit(value: String): Char {
        val weights = intArrayOf(7, 3, 1)
        var total = 0
        // Weights cycle 7, 3, 1. Digits keep their value, letters map A=10 to Z=35, and '<' or any
        // other character counts as 0. For example, "123" gives 1×7 + 2×3 + 3×1 = 16, so the check
        // digit is '6'.
        value.uppercase(Locale.US).forEachIndexed { index, character ->
            val number = when (character) {
                in '0'..'9' -> character - '0'
                in 'A'..'Z' -> character - 'A' + 10
                else -> 0
            }
            total += number * weights[index % weights.size]
        }
        return ('0' + (total % 10))
    }

    /**
     * Each field is followed by its check digit, and dates use yyMMdd, so the length is
     * 9+1+6+1+6+1 = 24, which deriveBacKeys requires.
     */
    fun mrzInformation(documentNumber: String, birthDate: LocalDate, expiryDate: LocalDate): String {
        val number = normalizeDocumentNumber(documentNumber)
        val birth = birthDate.format(mrzDate)
        val expiry = expiryDate.format(mrzDate)
        return buildString(24) {
            append(number).append(checkDigit(number))
            append(birth).append(checkDigit(birth))
            append(expiry).append(checkDigit(expiry))
        }
    }

    /**
     * Same layout as mrzInformation, except that the expiry date and its check digit come before
     * the birth date.
     */
    fun permitMrzInformation(documentNumber: String, birthDate: LocalDate, expiryDate: LocalDate): String {
        val number = normalizeDocumentNumber(documentNumber)
        val birth = birthDate.format(mrzDate)
        val expiry = expiryDate.format(mrzDate)
        return buildString(24) {
            append(number).append(checkDigit(number))
            append(expiry).append(checkDigit(expiry))
            append(birth).append(checkDigit(birth))
        }
    }

    // Keeps letters, digits and filler characters, padded or cut to 9 characters.
    private fun normalizeDocumentNumber(documentNumber: String): String =
        documentNumber.uppercase(Locale.US)
            .filter { it.isLetterOrDigit() || it == '<' }
            .padEnd(9, '<')
            .take(9)

    fun deriveBacKeys(mrzInfo: String): BacKeys {
        require(mrzInfo.length == 24) { "MRZ information must be 24 characters" }
        // The seed is the first 16 bytes of SHA-1 over the ASCII string. Appending counter 1 or 2
        // and hashing again gives the encryption key or the MAC key.
        val keySeed = sha1(mrzInfo.toByteArray(Charsets.US_ASCII)).copyOfRange(0, 16)
        val encryption = adjustParity(sha1(keySeed + byteArrayOf(0, 0, 0, 1)).copyOfRange(0, 16))
        val mac = adjustParity(sha1(keySeed + byteArrayOf(0, 0, 0, 2)).copyOfRange(0, 16))
        return BacKeys(encryption, mac)
    }

    fun deriveSessionKeys(kIfd: ByteArray, kIcc: ByteArray): BacKeys {
        require(kIfd.size == 16 && kIcc.size == 16) { "Session seeds must be 16 bytes" }
        // The seeds are XORed byte by byte, then keys are derived exactly as in deriveBacKeys.
        val seed = ByteArray(16) { index -> (kIfd[index].toInt() xor kIcc[index].toInt()).toByte() }
        val encryption = adjustParity(sha1(seed + byteArrayOf(0, 0, 0, 1)).copyOfRange(0, 16))
        val mac = adjustParity(sha1(seed + byteArrayOf(0, 0, 0, 2)).copyOfRange(0, 16))
        return BacKeys(encryption, mac)
    }

    // Sets the lowest bit of each byte so that every byte has odd parity, as DES keys expect.
    private fun adjustParity(key: ByteArray): ByteArray {
        for (index in key.indices) {
            val value = key[index].toInt() and 0xfe
            val evenBitCount = Integer.bitCount(value) % 2 == 0
            // The low bit is set only when the upper seven bits hold an even number of ones, so
            // 0x00 becomes 0x01 and 0x03 becomes 0x02. The array is changed in place.
            key[index] = (value or if (evenBitCount) 1 else 0).toByte()
        }
        return key
    }

    fun randomBytes(count: Int): ByteArray = ByteArray(count).also(random::nextBytes)

    fun tripleDesEncrypt(key: ByteArray, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("DESede/CBC/NoPadding")
        // With NoPadding, data must already be a multiple of 8 bytes, for example the output of
        // pad.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(expandDesKey(key), "DESede"), IvParameterSpec(zeroIv))
        return cipher.doFinal(data)
    }

    fun tripleDesDecrypt(key: ByteArray, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("DESede/CBC/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(expandDesKey(key), "DESede"), IvParameterSpec(zeroIv))
        return cipher.doFinal(data)
    }

    fun pad(data: ByteArray): ByteArray {
        // At least one byte is always added. An 8-byte input grows to 16 bytes and a 5-byte input
        // to 8.
        val padding = 8 - data.size % 8
        return data.copyOf(data.size + padding).also {
            it[data.size] = 0x80.toByte()
        }
    }

    /**
     * Trailing zeros are skipped, and a 0x80 marker must precede them. Returns null otherwise,
     * including for empty or all-zero input.
     */
    fun unpad(data: ByteArray): ByteArray? {
        var index = data.lastIndex
        while (index >= 0 && data[index].toInt() == 0) index--
        return if (index >= 0 && data[index] == 0x80.toByte()) data.copyOf(index) else null
    }

    // CBC-chains single DES with K1 over the padded data, then finishes with a K2 decrypt and K1 encrypt.
    fun mac(key: ByteArray, data: ByteArray): ByteArray {
        // Only the first 16 bytes are used, and the result is one 8-byte block.
        require(key.size >= 16) { "MAC key must contain K1 and K2" }
        val k1 = key.copyOfRange(0, 8)
        val k2 = key.copyOfRange(8, 16)
        val padded = pad(data)
        var block = ByteArray(8)
        // The chunks are always whole because of pad, and the zero starting block leaves the first
        // chunk unchanged before encryption.
        padded.asList().chunked(8).forEach { chunk ->
            val input = ByteArray(8) { index -> (block[index].toInt() xor chunk[index].toInt()).toByte() }
            block = desEcb(k1, input, true)
        }
        val second = desEcb(k2, block, false)
        return desEcb(k1, second, true)
    }

    private fun desEcb(key: ByteArray, data: ByteArray, encrypt: Boolean): ByteArray {
        val cipher = Cipher.getInstance("DES/ECB/NoPadding")
        cipher.init(if (encrypt) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE, SecretKeySpec(key, "DES"))
        return cipher.doFinal(data)
    }

    // Two-key 3DES keys are extended to 24 bytes by repeating K1 as K3.
    private fun expandDesKey(key: ByteArray): ByteArray = when {
        key.size >= 24 -> key.copyOf(24)
        // A 16-byte key K1‖K2 becomes K1‖K2‖K1, and longer keys are cut to 24 bytes.
        key.size >= 16 -> key.copyOf(24).also { key.copyInto(it, 16, 0, 8) }
        else -> throw IllegalArgumentException("3DES key must be 16 or 24 bytes")
    }

    private fun sha1(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-1").digest(data)
}
