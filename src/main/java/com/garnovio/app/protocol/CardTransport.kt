package com.garnovio.app.protocol

import android.nfc.Tag
import java.io.IOException

/**
 * One connected NFC technology of a tapped tag; every reader talks to the card through it.
 * The four Android transports implement it, and stand-in cards can too.
 */
interface CardTransport {
    val uidHex: String?
    val tech: String
    val tag: Tag?
    var timeoutMs: Int

    @Throws(IOException::class)
    fun connect()

    fun close()

    @Throws(IOException::class)
    fun transceive(command: ByteArray): ByteArray
}
