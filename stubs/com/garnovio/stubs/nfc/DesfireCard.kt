package com.garnovio.stubs.nfc

import com.garnovio.stubs.nfc.CardBytes.hex
import com.garnovio.stubs.nfc.CardBytes.join

/**
 * Stands in for a MIFARE DESFire card: native DESFire commands wrapped in ISO 7816 (CLA 90, status
 * 91xx) answered from its application and file tables — GetVersion with its additional frames,
 * GetApplicationIDs, SelectApplication, GetFileIDs, GetFileSettings — and plain ISO commands answered
 * by an empty ISO file system (6A82).
 */
class DesfireCard(
    uid: ByteArray,
    private val hardwareVersion: ByteArray,
    private val softwareVersion: ByteArray,
    private val batchAndProduction: ByteArray,
    private val applications: List<DesfireApplication>,
) : IsoCard(
    uid,
    listOf(StandInTag.nfcA(hex("4403"), 0x20), StandInTag.isoDep(historicalBytes = hex("80"))),
    Df(fid = 0x3F00),
) {
    /** 0 while the PICC level is selected. */
    private var selectedApp = 0

    /** The frames still owed after a 91AF answer. */
    private var pendingFrames = ArrayDeque<ByteArray>()

    override fun reset() {
        super.reset()
        selectedApp = 0
        pendingFrames.clear()
    }

    override fun process(apdu: Apdu): ByteArray {
        if (apdu.cla != 0x90) return super.process(apdu)
        if (apdu.p1 != 0 || apdu.p2 != 0) return native(LENGTH_ERROR)
        if (apdu.ins != ADDITIONAL_FRAME) pendingFrames.clear()
        return when (apdu.ins) {
            GET_VERSION -> {
                pendingFrames.addAll(listOf(softwareVersion, join(uid, batchAndProduction)))
                native(ADDITIONAL_FRAME, hardwareVersion)
            }
            ADDITIONAL_FRAME -> {
                val frame = pendingFrames.removeFirstOrNull() ?: return native(ILLEGAL_COMMAND)
                native(if (pendingFrames.isEmpty()) OPERATION_OK else ADDITIONAL_FRAME, frame)
            }
            GET_APPLICATION_IDS -> {
                if (selectedApp != 0) return native(ILLEGAL_COMMAND)
                native(OPERATION_OK, join(*applications.map { appIdBytes(it.id) }.toTypedArray()))
            }
            SELECT_APPLICATION -> {
                if (apdu.data.size != 3) return native(LENGTH_ERROR)
                // Application ids travel least significant byte first.
                val id = (0..2).sumOf { (apdu.data[it].toInt() and 0xFF) shl (8 * it) }
                if (id != 0 && applications.none { it.id == id }) return native(APPLICATION_NOT_FOUND)
                selectedApp = id
                native(OPERATION_OK)
            }
            GET_FILE_IDS -> {
                val app = applications.firstOrNull { it.id == selectedApp } ?: return native(ILLEGAL_COMMAND)
                native(OPERATION_OK, app.files.map { it.number.toByte() }.toByteArray())
            }
            GET_FILE_SETTINGS -> {
                if (apdu.data.size != 1) return native(LENGTH_ERROR)
                val app = applications.firstOrNull { it.id == selectedApp } ?: return native(ILLEGAL_COMMAND)
                val file = app.files.firstOrNull { it.number == apdu.data[0].toInt() and 0xFF }
                    ?: return native(FILE_NOT_FOUND)
                native(OPERATION_OK, file.settings())
            }
            else -> native(ILLEGAL_COMMAND)
        }
    }

    private fun native(status: Int, data: ByteArray = ByteArray(0)): ByteArray = status(0x9100 or status, data)

    private fun appIdBytes(id: Int): ByteArray = byteArrayOf(id.toByte(), (id ushr 8).toByte(), (id ushr 16).toByte())

    private companion object {
        const val GET_VERSION = 0x60
        const val ADDITIONAL_FRAME = 0xAF
        const val GET_APPLICATION_IDS = 0x6A
        const val SELECT_APPLICATION = 0x5A
        const val GET_FILE_IDS = 0x6F
        const val GET_FILE_SETTINGS = 0xF5
        const val OPERATION_OK = 0x00
        const val ILLEGAL_COMMAND = 0x1C
        const val LENGTH_ERROR = 0x7E
        const val APPLICATION_NOT_FOUND = 0xA0
        const val FILE_NOT_FOUND = 0xF0
    }
}

/** A DESFire application: its 24-bit id and its files. */
class DesfireApplication(val id: Int, val files: List<DesfireFile>)

/** A standard data file: number, communication mode, access rights (read, write, read-write, change) and size. */
class DesfireFile(val number: Int, val size: Int, val communication: Int = 0, val access: Int = 0xE0EE) {
    /** GetFileSettings: file type 00, communication, access rights and size, little-endian. */
    fun settings(): ByteArray = byteArrayOf(
        0x00, communication.toByte(), access.toByte(), (access ushr 8).toByte(),
        size.toByte(), (size ushr 8).toByte(), (size ushr 16).toByte(),
    )
}
