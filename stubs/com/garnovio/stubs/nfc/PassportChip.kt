package com.garnovio.stubs.nfc

import com.garnovio.stubs.nfc.CardBytes.ascii
import com.garnovio.stubs.nfc.CardBytes.hex
import com.garnovio.stubs.nfc.CardBytes.join
import com.garnovio.stubs.nfc.CardBytes.number
import com.garnovio.stubs.nfc.CardBytes.tlv
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Stands in for an ICAO 9303 passport chip with Basic Access Control: the eMRTD application holds
 * EF.COM, DG1 (the [mrz]), DG2 (the [face] image) and DG11; the chip derives its BAC keys from its own
 * MRZ, answers GET CHALLENGE, verifies EXTERNAL AUTHENTICATE (MAC and challenge, 6300 when they don't
 * hold) with its own random and key half, and then serves SELECT / READ BINARY only through secure
 * messaging (SSC, 3DES, retail MAC), checking every command MAC.
 */
class PassportChip(
    uid: ByteArray,
    private val mrz: String,
    face: ByteArray,
    otherName: String,
) : IsoCard(
    uid,
    listOf(StandInTag.nfcB(hex("00000000"), hex("918101")), StandInTag.isoDep(higherLayerResponse = ByteArray(0))),
    Df(fid = 0x3F00, children = listOf(Df(name = hex(EMRTD_AID), files = dataGroups(mrz, face, otherName)))),
) {
    private val random = SecureRandom()
    private var challenge: ByteArray? = null
    private var session: Session? = null

    /** True while a command unwrapped from secure messaging runs: only then are the data groups readable. */
    private var secured = false

    /** The session keys and send sequence counter that BAC agreed on. */
    private class Session(val encryption: ByteArray, val mac: ByteArray, val ssc: ByteArray)

    override fun reset() {
        super.reset()
        challenge = null
        session = null
    }

    override fun readDenied(ef: Ef): Int? = if (secured) null else SW_SECURITY_NOT_SATISFIED

    override fun process(apdu: Apdu): ByteArray = when {
        apdu.cla == 0x0C -> secure(apdu)
        apdu.cla == 0x00 && apdu.ins == 0x84 -> getChallenge(apdu)
        apdu.cla == 0x00 && apdu.ins == 0x82 -> externalAuthenticate(apdu)
        else -> super.process(apdu)
    }

    private fun getChallenge(apdu: Apdu): ByteArray {
        if (apdu.le != 8) return status(SW_WRONG_LENGTH)
        session = null
        return ByteArray(8).also(random::nextBytes).also { challenge = it }.let { status(SW_OK, it) }
    }

    private fun externalAuthenticate(apdu: Apdu): ByteArray {
        // A challenge answers one authentication only, right or wrong.
        val rndIcc = challenge ?: return status(SW_CONDITIONS_NOT_SATISFIED)
        challenge = null
        if (apdu.data.size != 40) return status(SW_WRONG_LENGTH)
        val seed = keySeed()
        val kEnc = derive(seed, 1)
        val kMac = derive(seed, 2)
        val eIfd = apdu.data.copyOfRange(0, 32)
        if (!MessageDigest.isEqual(retailMac(kMac, eIfd), apdu.data.copyOfRange(32, 40))) return status(SW_AUTH_FAILED)
        val plain = tripleDes(kEnc, eIfd, Cipher.DECRYPT_MODE)
        if (!MessageDigest.isEqual(plain.copyOfRange(8, 16), rndIcc)) return status(SW_AUTH_FAILED)
        val rndIfd = plain.copyOfRange(0, 8)
        val kIfd = plain.copyOfRange(16, 32)
        val kIcc = ByteArray(16).also(random::nextBytes)
        val eIcc = tripleDes(kEnc, rndIcc + rndIfd + kIcc, Cipher.ENCRYPT_MODE)
        val sessionSeed = ByteArray(16) { (kIfd[it].toInt() xor kIcc[it].toInt()).toByte() }
        session = Session(
            derive(sessionSeed, 1),
            derive(sessionSeed, 2),
            rndIcc.copyOfRange(4, 8) + rndIfd.copyOfRange(4, 8),
        )
        return status(SW_OK, eIcc + retailMac(kMac, eIcc))
    }

    private fun secure(apdu: Apdu): ByteArray {
        val keys = session ?: return status(SW_SM_OBJECTS_WRONG)
        val objects = CardBytes.parseTlv(apdu.data)?.toMap() ?: return abort()
        val do87 = objects[0x87]?.let { tlv(0x87, it) } ?: ByteArray(0)
        val do97 = objects[0x97]?.let { tlv(0x97, it) } ?: ByteArray(0)
        val commandMac = objects[0x8E] ?: return abort()
        increment(keys.ssc)
        val header = byteArrayOf(0x0C, apdu.ins.toByte(), apdu.p1.toByte(), apdu.p2.toByte())
        val expectedMac = retailMac(keys.mac, keys.ssc + pad(header) + do87 + do97)
        if (!MessageDigest.isEqual(expectedMac, commandMac)) return abort()
        val data = objects[0x87]?.let { value ->
            if (value.firstOrNull() != 0x01.toByte()) return abort()
            unpad(tripleDes(keys.encryption, value.copyOfRange(1, value.size), Cipher.DECRYPT_MODE)) ?: return abort()
        } ?: ByteArray(0)
        val le = objects[0x97]?.let { (it.singleOrNull()?.toInt() ?: 0) and 0xFF }?.let { if (it == 0) 256 else it }
        secured = true
        val answer = try {
            super.process(Apdu(0x00, apdu.ins, apdu.p1, apdu.p2, data, le))
        } finally {
            secured = false
        }
        val sw = ((answer[answer.size - 2].toInt() and 0xFF) shl 8) or (answer[answer.size - 1].toInt() and 0xFF)
        // Errors go back unprotected; the counter stepped for the command only, as the reader's does.
        if (sw != SW_OK) return status(sw)
        val body = answer.copyOfRange(0, answer.size - 2)
        increment(keys.ssc)
        val responseData = if (body.isEmpty()) ByteArray(0) else {
            tlv(0x87, byteArrayOf(0x01) + tripleDes(keys.encryption, pad(body), Cipher.ENCRYPT_MODE))
        }
        val do99 = tlv(0x99, number(sw.toLong(), 2))
        return status(SW_OK, responseData + do99 + tlv(0x8E, retailMac(keys.mac, keys.ssc + responseData + do99)))
    }

    /** A wrong MAC or malformed secure message ends the session, as ICAO 9303 asks of the chip. */
    private fun abort(): ByteArray {
        session = null
        return status(SW_SM_OBJECTS_WRONG)
    }

    /** The BAC key seed from the chip's own MRZ: document number, birth and expiry dates with check digits. */
    private fun keySeed(): ByteArray {
        val line2 = mrz.substring(44)
        val information = line2.substring(0, 10) + line2.substring(13, 20) + line2.substring(21, 28)
        return sha1(information.toByteArray(Charsets.US_ASCII)).copyOf(16)
    }

    private companion object {
        const val EMRTD_AID = "A0000002471001"
        const val SW_AUTH_FAILED = 0x6300
        const val SW_SM_OBJECTS_WRONG = 0x6988

        fun sha1(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-1").digest(data)

        /** ICAO 9303-11 key derivation: SHA-1 over the seed and a 32-bit counter, 16 bytes kept. */
        fun derive(seed: ByteArray, counter: Int): ByteArray = sha1(seed + number(counter.toLong(), 4)).copyOf(16)

        fun tripleDes(key: ByteArray, data: ByteArray, mode: Int): ByteArray {
            val cipher = Cipher.getInstance("DESede/CBC/NoPadding")
            cipher.init(mode, SecretKeySpec(key + key.copyOf(8), "DESede"), IvParameterSpec(ByteArray(8)))
            return cipher.doFinal(data)
        }

        /** ISO 9797-1 MAC algorithm 3 with padding method 2 (single DES chain, 3DES on the last block). */
        fun retailMac(key: ByteArray, data: ByteArray): ByteArray {
            val des = Cipher.getInstance("DES/CBC/NoPadding")
            des.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.copyOf(8), "DES"), IvParameterSpec(ByteArray(8)))
            val chained = des.doFinal(pad(data)).takeLast(8).toByteArray()
            val k2 = Cipher.getInstance("DES/ECB/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(key.copyOfRange(8, 16), "DES"))
            }
            val k1 = Cipher.getInstance("DES/ECB/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.copyOf(8), "DES"))
            }
            return k1.doFinal(k2.doFinal(chained))
        }

        fun pad(data: ByteArray): ByteArray = data + 0x80.toByte() + ByteArray(7 - data.size % 8)

        fun unpad(data: ByteArray): ByteArray? {
            val end = data.indexOfLast { it != 0.toByte() }
            return if (end >= 0 && data[end] == 0x80.toByte()) data.copyOf(end) else null
        }

        fun increment(counter: ByteArray) {
            for (index in counter.indices.reversed()) {
                counter[index] = (counter[index] + 1).toByte()
                if (counter[index] != 0.toByte()) break
            }
        }

        /** The LDS files of the eMRTD application: EF.COM, DG1, DG2 and DG11. */
        fun dataGroups(mrz: String, face: ByteArray, otherName: String): List<Ef> {
            // EF.COM lists DG1, DG2 and DG11 by their tags 61, 75 and 6B.
            val com = tlv(0x60, tlv(0x5F01, ascii("0107", 4)), tlv(0x5F36, ascii("040000", 6)),
                tlv(0x5C, hex("61756B")))
            val dg1 = tlv(0x61, tlv(0x5F1F, ascii(mrz, mrz.length)))
            // ISO/IEC 19794-5 facial record: header, one facial information block, image information, image.
            val facialRecord = join(
                ascii("FAC", 4, 0), ascii("010", 4, 0), number(14L + 20 + 12 + face.size, 4), number(1, 2),
                number(20L + 12 + face.size, 4), ByteArray(16), ByteArray(12), face,
            )
            val dg2 = tlv(
                0x75,
                tlv(0x7F61, tlv(0x02, byteArrayOf(1)),
                    tlv(0x7F60, tlv(0xA1, tlv(0x80, hex("0101")), tlv(0x87, hex("0101")), tlv(0x88, hex("0008"))),
                        tlv(0x5F2E, facialRecord))),
            )
            val dg11 = tlv(0x6B, tlv(0x5C, hex("5F0E")), tlv(0x5F0E, otherName.toByteArray(Charsets.UTF_8)))
            return listOf(Ef(fid = 0x011E, bytes = com), Ef(fid = 0x0101, bytes = dg1), Ef(fid = 0x0102, bytes = dg2),
                Ef(fid = 0x010B, bytes = dg11))
        }
    }
}
