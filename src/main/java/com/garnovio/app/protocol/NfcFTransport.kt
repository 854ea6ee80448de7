/*
 * Adapts an Android NfcF handle to FelicaTransport, passing commands straight through and reading
 * the tag ID and tech list from the handle. The timeout is pushed to the handle when it is set and
 * again in connect(), which must run before transceive().
 */
package com.garnovio.app.protocol

import android.nfc.Tag
import android.nfc.tech.NfcF

/** android.nfc.tech.NfcF 的 [FelicaTransport] 实现（透传）。 */
class NfcFTransport(private val nfcF: NfcF) : FelicaTransport {

    override var timeoutMs: Int = 3000
        set(value) {
            field = value
            // setTimeout 失败时忽略（下次 connect() 仍会按 timeoutMs 设置）。
            runCatching { nfcF.setTimeout(value.coerceIn(1, 10000)) }
        }

    override val uidHex: String? get() = nfcF.tag?.id?.let { Hex.string(it) }

    override val tech: String
        get() = nfcF.tag?.techList
            ?.joinToString(" / ") { it.substringAfterLast('.') }
            .orEmpty()

    override val tag: Tag? get() = nfcF.tag

    override fun connect() {
        nfcF.connect()
        // Clamped to 1–10000 ms, so a timeoutMs of 0 is sent as 1 and 20000 is sent as 10000.
        nfcF.setTimeout(timeoutMs.coerceIn(1, 10000))
    }

    override fun close() { runCatching { nfcF.close() } }

    override fun transceive(command: ByteArray): ByteArray = nfcF.transceive(command)

    /**
     * Returns an empty array when the handle has no tag.
     */
    override fun idm(): ByteArray = nfcF.tag?.id ?: ByteArray(0)
}
