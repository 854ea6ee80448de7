package com.garnovio.app.nfc

import android.nfc.tech.IsoDep
import androidx.test.core.app.ApplicationProvider
import com.garnovio.app.data.BankBins
import com.garnovio.app.data.TransitDatabase
import com.garnovio.app.model.DocumentInput
import com.garnovio.app.model.ReadReport
import com.garnovio.app.protocol.CardReader
import com.garnovio.app.protocol.IsoDepTransport
import com.garnovio.stubs.nfc.SimulatedCard
import com.garnovio.stubs.nfc.StandInTag

/** Taps [card] as the phone would: a real Tag, IsoDep and IsoDepTransport, read by the app's CardReader. */
internal fun readStandIn(
    card: SimulatedCard,
    document: DocumentInput? = null,
    exchangesBeforeLoss: Int = Int.MAX_VALUE,
): ReadReport {
    // Robolectric's application context supplies the assets both tables are read from.
    val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    // With the default Int.MAX_VALUE, the tag is not lost within any normal read.
    val tag = StandInTag.create(card, exchangesBeforeLoss)
    return CardReader(
        IsoDepTransport(IsoDep.get(tag)),
        TransitDatabase.get(context),
        document = document,
        bankBins = BankBins.fromAssets(context),
        experimental = true,
    ).read()
}
