package com.garnovio.stubs.nfc

import android.nfc.NdefMessage
import java.io.IOException

/**
 * A card whose NFC Forum tag platform holds an NDEF message: [StandInTag]'s NFC service reads it
 * for Ndef.getNdefMessage, as the phone's service reads a tag's NDEF area.
 */
interface NdefCard : SimulatedCard {
    val ndefMessage: NdefMessage
}

/**
 * Stands in for a plain NFC tag (an ISO 15693 label, an NFC-A sticker) that none of the app's card
 * readers knows: its radio technology with extras, the Ndef technology (type, capacity) and one NDEF
 * message. It takes no raw frames; the app reads such a tag through Ndef alone.
 */
class NdefTag(
    override val uid: ByteArray,
    radio: CardTechnology,
    override val ndefMessage: NdefMessage,
    ndefType: Int,
    capacity: Int,
) : NdefCard {
    override val technologies: List<CardTechnology> =
        listOf(radio, StandInTag.ndef(ndefMessage, ndefType, capacity))

    override fun transceive(technology: Int, command: ByteArray): ByteArray =
        throw IOException("no answer from the tag")
}
