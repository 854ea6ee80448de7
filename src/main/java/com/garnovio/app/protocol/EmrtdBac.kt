/*
 * Checks the card's answer to BAC EXTERNAL AUTHENTICATE and extracts K.IC. parseResponse
 * normalizes the response with unwrap, decrypts the first 32 bytes with Kenc and uses matches to
 * confirm both nonces. If decryption fails or the nonces differ, only a raw 32-byte payload that
 * already holds the nonces is accepted.
 */
package com.garnovio.app.protocol

import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

object EmrtdBac {
    /**
     * 校验 EXTERNAL AUTHENTICATE 返回的证件认证响应。
     *
     * 响应可能是 0x40 标签的 TLV 外壳、42 字节 (0x40 0x28 + 40 字节) 或直接 40/32 字节。
     * 用 Kenc 解密前 32 字节密文恢复 (RND.ICC ‖ RND.IFD ‖ K.IC)，校验挑战值后取 K.IC。
     * MAC 校验结果只写入 macVerified，不影响接受；解密不匹配时仅接受 32 字节明文挑战值。
     */
    @Throws(
        EmrtdException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun parseResponse(staticKeys: BacKeys, response: ByteArray, rndIcc: ByteArray, rndIfd: ByteArray): BacResponse {
        val payload = unwrap(response)
            ?: throw EmrtdException("证件认证响应格式异常" + "（${response.size} 字节：${Hex.string(response)}）")
        val eIc = payload.copyOfRange(0, 32)

        // runCatching turns decryption exceptions into null so the plaintext fallback below still
        // runs.
        val plain = runCatching { EmrtdCrypto.tripleDesDecrypt(staticKeys.kenc, eIc) }.getOrNull()
        if (plain != null && matches(plain, rndIcc, rndIfd)) {
            // The MAC over the ciphertext is compared with bytes 32–39 through
            // MessageDigest.isEqual; a 32-byte payload always gives false.
            val macOk = payload.size >= 40 &&
                MessageDigest.isEqual(EmrtdCrypto.mac(staticKeys.kmac, eIc), payload.copyOfRange(32, 40))
            return BacResponse(plain.copyOfRange(16, 32), macOk)
        }

        // 回退：仅接受 32 字节明文挑战值。
        if (payload.size != 32 || !matches(payload, rndIcc, rndIfd)) {
            throw EmrtdException("证件认证挑战值不匹配，请重新贴证")
        }
        return BacResponse(payload.copyOfRange(16, 32), macVerified = false)
    }

    private fun unwrap(data: ByteArray): ByteArray? {
        if (data.size == 40 || data.size == 32) return data
        // 0x28 is the length byte, 40, of a single-byte-length TLV.
        if (data.size == 42 && data[0] == 0x40.toByte() && (data[1].toInt() and 0xFF) == 0x28) {
            return data.copyOfRange(2, 42)
        }
        // A BER-TLV parse error or a tag-0x40 value of another size yields null, and parseResponse
        // then throws with the size and hex.
        return runCatching {
            val value = BerTlv.first(BerTlv.parse(data), 0x40)
            if (value != null && (value.size == 40 || value.size == 32)) value else null
        }.getOrNull()
    }

    private fun matches(plain: ByteArray, rndIcc: ByteArray, rndIfd: ByteArray): Boolean {
        if (plain.size < 32) return false
        // isEqual also returns false when rndIcc or rndIfd is not exactly 8 bytes long.
        if (!MessageDigest.isEqual(plain.copyOfRange(0, 8), rndIcc)) return false
        return MessageDigest.isEqual(plain.copyOfRange(8, 16), rndIfd)
    }
}
