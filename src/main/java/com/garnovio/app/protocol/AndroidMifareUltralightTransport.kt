/*
 * Adapts an Android MifareUltralight handle to MifareUltralightTransport, forwarding commands
 * unchanged and reading the UID and technology names from its tag. The timeout is stored locally
 * and pushed to the handle, clamped to 1 to 10000 ms.
 */
package com.garnovio.app.protocol

import android.nfc.Tag
import android.nfc.tech.MifareUltralight
import java.io.IOException

class AndroidMifareUltralightTransport(
    private val mifare: MifareUltralight
) : MifareUltralightTransport {
    override val uidHex: String?
        get() = mifare.tag?.id?.let(Hex::string)

    /**
     * Example: techList entries android.nfc.tech.NfcA and android.nfc.tech.MifareUltralight become
     * "NfcA / MifareUltralight"; with no tag the result is empty.
     */
    override val tech: String
        get() = mifare.tag?.techList?.joinToString(" / ") { it.substringAfterLast('.') }.orEmpty()

    override val tag: Tag?
        get() = mifare.tag

    override var timeoutMs: Int = 3000
        set(value) {
            field = value
            runCatching { mifare.timeout = value.coerceIn(1, 10_000) }
        }

    @Throws(IOException::class)
    override fun connect() {
        mifare.connect()
        // Reapplies the stored value after connecting, since any failure inside the setter was
        // swallowed by runCatching.
        mifare.timeout = timeoutMs.coerceIn(1, 10_000)
    }

    override fun close() {
        runCatching { mifare.close() }
    }

    @Throws(IOException::class)
    override fun transceive(command: ByteArray): ByteArray = mifare.transceive(command)
}
