/*
 * Adapts an IsoDep tag to CardTransport: tag details are read from the tag, and connect,
 * transceive and close pass straight through to IsoDep.
 */
package com.garnovio.app.protocol

import android.nfc.Tag
import android.nfc.tech.IsoDep

/**
 * [CardTransport] backed by an [IsoDep] tag.
 */
class IsoDepTransport(private val isoDep: IsoDep) : CardTransport {

    override val uidHex: String?
        get() = isoDep.tag?.id?.let { Hex.string(it) }

    override val tech: String
        get() = isoDep.tag?.techList?.joinToString(" / ") {
            // Keeps only the simple class name of each tech entry, e.g. android.nfc.tech.IsoDep
            // becomes IsoDep.
            it.substringAfterLast('.')
        } ?: ""

    override val tag: Tag? get() = isoDep.tag

    override var timeoutMs: Int
        get() = isoDep.timeout
        set(value) { isoDep.timeout = value }

    override fun connect() {
        isoDep.connect()
        // Runs after connecting, so any timeoutMs set beforehand is replaced by 3000 ms.
        isoDep.timeout = 3000
    }

    override fun close() {
        isoDep.close()
    }

    override fun transceive(command: ByteArray): ByteArray = isoDep.transceive(command)
}
