package com.garnovio.stubs.nfc

import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.IBinder

/**
 * Stands in for the phone's NFC service and the card in its field: builds a real [Tag] with the
 * framework constructor whose INfcTag answers every transceive from a [SimulatedCard]. IsoDep, NfcA,
 * NfcF, MifareClassic and MifareUltralight then run unchanged on it (with the shadows in
 * [ShadowStandInTagTechnology]).
 */
object StandInTag {
    /** A tag for [card]; after [exchangesBeforeLoss] frames the card leaves the field (tag lost). */
    fun create(card: SimulatedCard, exchangesBeforeLoss: Int = Int.MAX_VALUE): Tag {
        val techs = card.technologies
        return Tag(
            card.uid,
            techs.map { it.code }.toIntArray(),
            techs.map { it.extras }.toTypedArray(),
            SERVICE_HANDLE,
            0L,
            Service(card, exchangesBeforeLoss),
        )
    }

    /** NfcA extras: ATQA (two bytes, LSB first as Android reports it) and SAK. */
    fun nfcA(atqa: ByteArray, sak: Int): CardTechnology = CardTechnology(
        TagTechnology.NFC_A,
        Bundle().apply {
            putByteArray("atqa", atqa)
            putShort("sak", sak.toShort())
        },
    )

    /** NfcB extras: the ATQB's application data and protocol info. */
    fun nfcB(applicationData: ByteArray, protocolInfo: ByteArray): CardTechnology = CardTechnology(
        TagTechnology.NFC_B,
        Bundle().apply {
            putByteArray("appdata", applicationData)
            putByteArray("protinfo", protocolInfo)
        },
    )

    /** IsoDep extras: historical bytes of the ATS (type A) or the higher-layer response of the ATTRIB (type B). */
    fun isoDep(historicalBytes: ByteArray? = null, higherLayerResponse: ByteArray? = null): CardTechnology =
        CardTechnology(
            TagTechnology.ISO_DEP,
            Bundle().apply {
                historicalBytes?.let { putByteArray("histbytes", it) }
                higherLayerResponse?.let { putByteArray("hiresp", it) }
            },
        )

    /** NfcF extras: the PMm and the polled system code, two bytes big-endian as NfcF.getSystemCode gives it. */
    fun nfcF(pmm: ByteArray, systemCode: Int): CardTechnology = CardTechnology(
        TagTechnology.NFC_F,
        Bundle().apply {
            putByteArray("pmm", pmm)
            putByteArray("systemcode", byteArrayOf((systemCode ushr 8).toByte(), systemCode.toByte()))
        },
    )

    /** NfcV extras: the response flags and DSFID of the inventory answer. */
    fun nfcV(responseFlags: Int, dsfid: Int): CardTechnology = CardTechnology(
        TagTechnology.NFC_V,
        Bundle().apply {
            putByte("respflags", responseFlags.toByte())
            putByte("dsfid", dsfid.toByte())
        },
    )

    /** MifareClassic carries no extras: Android takes its type and size from the NfcA SAK. */
    fun mifareClassic(): CardTechnology = CardTechnology(TagTechnology.MIFARE_CLASSIC)

    /** MifareUltralight extras: whether the chip is an Ultralight C. */
    fun mifareUltralight(ultralightC: Boolean = false): CardTechnology = CardTechnology(
        TagTechnology.MIFARE_ULTRALIGHT,
        Bundle().apply { putBoolean("isulc", ultralightC) },
    )

    /** Ndef extras: the message found at discovery, the NDEF type (Ndef.TYPE_*), its capacity and a read-only state. */
    fun ndef(message: NdefMessage, type: Int, capacity: Int): CardTechnology = CardTechnology(
        TagTechnology.NDEF,
        Bundle().apply {
            putParcelable("ndefmsg", message)
            putInt("ndefmaxlength", capacity)
            putInt("ndefcardstate", NDEF_MODE_READ_ONLY)
            putInt("ndeftype", type)
        },
    )

    private const val SERVICE_HANDLE = 1
    private const val NDEF_MODE_READ_ONLY = 1

    /** The NFC service's tag interface, answering for one card in the field. */
    private class Service(
        private val card: SimulatedCard,
        private var exchangesLeft: Int,
    ) : INfcTag {
        private var connected = -1
        private val timeouts = HashMap<Int, Int>()

        private val present: Boolean get() = exchangesLeft > 0

        override fun connect(handle: Int, technology: Int): Int {
            if (!present) return ERROR_CONNECT
            if (card.technologies.none { it.code == technology }) return ERROR_NOT_SUPPORTED
            // A new connection activates the card anew, as the controller's field reset does.
            if (connected != technology) card.reset()
            connected = technology
            return SUCCESS
        }

        override fun reconnect(handle: Int): Int {
            if (!present) return ERROR_CONNECT
            card.reset()
            return SUCCESS
        }

        override fun getTechList(handle: Int): IntArray = card.technologies.map { it.code }.toIntArray()

        // Only a card with an NDEF platform was found NDEF-formatted at discovery.
        override fun isNdef(handle: Int): Boolean = card is NdefCard

        override fun isPresent(handle: Int): Boolean = present

        override fun transceive(handle: Int, data: ByteArray, raw: Boolean): TransceiveResult {
            if (!present) return TransceiveResult(TransceiveResult.RESULT_TAGLOST, null)
            exchangesLeft -= 1
            if (!present) return TransceiveResult(TransceiveResult.RESULT_TAGLOST, null)
            return TransceiveResult(TransceiveResult.RESULT_SUCCESS, card.transceive(connected, data))
        }

        override fun ndefRead(handle: Int): NdefMessage? = if (present) (card as? NdefCard)?.ndefMessage else null

        override fun ndefWrite(handle: Int, message: NdefMessage?): Int = ERROR_IO

        override fun ndefMakeReadOnly(handle: Int): Int = ERROR_IO

        override fun ndefIsWritable(handle: Int): Boolean = false

        override fun formatNdef(handle: Int, key: ByteArray?): Int = ERROR_IO

        override fun rediscover(handle: Int): Tag? = null

        override fun setTimeout(technology: Int, timeout: Int): Int {
            timeouts[technology] = timeout
            return SUCCESS
        }

        override fun getTimeout(technology: Int): Int = timeouts[technology] ?: DEFAULT_TIMEOUT_MS

        override fun resetTimeouts() {
            timeouts.clear()
        }

        override fun canMakeReadOnly(ndefType: Int): Boolean = false

        override fun getMaxTransceiveLength(technology: Int): Int = MAX_TRANSCEIVE_LENGTH

        override fun getExtendedLengthApdusSupported(): Boolean = false

        // The tag never goes stale: the service that made it answers for as long as the test runs.
        override fun isTagUpToDate(cookie: Long): Boolean = true

        override fun asBinder(): IBinder? = null

        companion object {
            const val SUCCESS = 0
            const val ERROR_IO = -1
            const val ERROR_CONNECT = -5
            const val ERROR_NOT_SUPPORTED = -21
            const val DEFAULT_TIMEOUT_MS = 618
            const val MAX_TRANSCEIVE_LENGTH = 261
        }
    }
}
