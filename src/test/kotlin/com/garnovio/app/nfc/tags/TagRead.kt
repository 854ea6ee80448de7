package com.garnovio.app.nfc.tags

import android.nfc.tech.MifareClassic
import android.nfc.tech.MifareUltralight
import android.nfc.tech.NfcF
import com.garnovio.app.model.ReadReport
import com.garnovio.app.protocol.AndroidMifareUltralightTransport
import com.garnovio.app.protocol.CardReader
import com.garnovio.app.protocol.CardTransport
import com.garnovio.app.protocol.MifareClassicTransport
import com.garnovio.app.protocol.NfcFTransport
import com.garnovio.app.protocol.PublicKeyLibrary
import com.garnovio.stubs.nfc.SimulatedCard
import com.garnovio.stubs.nfc.StandInTag

/**
 * Taps [card] as the phone would: a real Tag, the transport MainActivity picks for it (NfcF, then
 * MifareClassic, then MifareUltralight) and the app's CardReader with the experimental readers on.
 */
internal fun readTag(card: SimulatedCard, cardKeys: List<PublicKeyLibrary.Key> = emptyList()): ReadReport {
    val tag = StandInTag.create(card)
    val transport: CardTransport = NfcF.get(tag)?.let(::NfcFTransport)
        ?: MifareClassic.get(tag)?.let(::MifareClassicTransport)
        ?: AndroidMifareUltralightTransport(MifareUltralight.get(tag))
    return CardReader(transport, experimental = true, cardKeys = cardKeys).read()
}

/** The value of the identity field labelled [label]. */
internal fun ReadReport.field(label: String): String? = identity.fields.firstOrNull { it.label == label }?.value
