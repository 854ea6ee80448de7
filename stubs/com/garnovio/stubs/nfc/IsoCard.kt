package com.garnovio.stubs.nfc

import android.nfc.tech.TagTechnology
import com.garnovio.stubs.nfc.CardBytes.number
import com.garnovio.stubs.nfc.CardBytes.tlv
import java.security.MessageDigest

/**
 * Stands in for an ISO/IEC 14443-4 smart card with an ISO 7816-4 file system (bank, transit and
 * document chips): it answers SELECT (DF name, file id, path), READ BINARY, READ RECORD, GET DATA,
 * GET BALANCE (80 5C) and GET PROCESSING OPTIONS from the files and objects of its [mf], by the
 * standard, with 6A82 / 6A83 / 6A88 where a file, record or object is absent.
 */
open class IsoCard(
    final override val uid: ByteArray,
    final override val technologies: List<CardTechnology>,
    protected val mf: Df,
) : SimulatedCard {
    /** The current DF and EF, as SELECT and SFI reads leave them. */
    protected var currentDf: Df = mf
    protected var currentEf: Ef? = null

    override fun reset() {
        currentDf = mf
        currentEf = null
    }

    override fun transceive(technology: Int, command: ByteArray): ByteArray {
        // Only ISO-DEP carries APDUs; a raw NfcA / NfcB frame gets no answer from this card.
        if (technology != TagTechnology.ISO_DEP) return ByteArray(0)
        val apdu = Apdu.parse(command) ?: return status(SW_WRONG_LENGTH)
        return process(apdu)
    }

    /** Answers one command; subclasses add their own commands and fall back to this. */
    open fun process(apdu: Apdu): ByteArray {
        currentDf.commands?.answer(apdu)?.let { return it }
        return when (apdu.cla) {
            0x00 -> when (apdu.ins) {
                0xA4 -> select(apdu)
                0xB0 -> readBinary(apdu)
                0xB2 -> readRecord(apdu)
                0xCA -> getData(apdu)
                else -> status(SW_INS_NOT_SUPPORTED)
            }
            0x80 -> when (apdu.ins) {
                0xA8 -> processingOptions(apdu)
                0x5C -> balance(apdu)
                0xCA -> getData(apdu)
                else -> status(SW_INS_NOT_SUPPORTED)
            }
            else -> status(SW_CLA_NOT_SUPPORTED)
        }
    }

    /** A status word the card may refuse a read with ([Ef] access rules); null lets the read run. */
    protected open fun readDenied(ef: Ef): Int? = null

    private fun select(apdu: Apdu): ByteArray {
        val noData = apdu.p2 and 0x0C == 0x0C
        return when (apdu.p1) {
            0x04 -> {
                val df = mf.find { it.name?.contentEquals(apdu.data) == true } ?: return status(SW_FILE_NOT_FOUND)
                selected(df, noData)
            }
            0x00, 0x01, 0x02 -> {
                if (apdu.data.isEmpty() && apdu.p1 == 0x00) return selected(mf, noData)
                if (apdu.data.size != 2) return status(SW_WRONG_DATA)
                val fid = fileId(apdu.data, 0)
                if (fid == MF_ID && apdu.p1 == 0x00) return selected(mf, noData)
                // By file id: a child of the current DF, then (P1 00 only) the current DF's own
                // siblings under the MF, as most cards resolve an unqualified id.
                val df = if (apdu.p1 != 0x02) currentDf.children.firstOrNull { it.fid == fid } else null
                val ef = if (apdu.p1 != 0x01) currentDf.files.firstOrNull { it.fid == fid } else null
                val fromMf = if (apdu.p1 == 0x00) mf.children.firstOrNull { it.fid == fid } else null
                when {
                    df != null -> selected(df, noData)
                    ef != null -> selectedEf(ef, noData)
                    fromMf != null -> selected(fromMf, noData)
                    else -> status(SW_FILE_NOT_FOUND)
                }
            }
            0x08, 0x09 -> {
                if (apdu.data.isEmpty() || apdu.data.size % 2 != 0) return status(SW_WRONG_DATA)
                var df = if (apdu.p1 == 0x08) mf else currentDf
                val ids = (apdu.data.indices step 2).map { fileId(apdu.data, it) }
                    .let { if (apdu.p1 == 0x08 && it.first() == MF_ID) it.drop(1) else it }
                for ((index, fid) in ids.withIndex()) {
                    val child = df.children.firstOrNull { it.fid == fid }
                    if (child != null) {
                        df = child
                        continue
                    }
                    val ef = df.files.firstOrNull { it.fid == fid }
                    if (ef == null || index != ids.lastIndex) return status(SW_FILE_NOT_FOUND)
                    currentDf = df
                    return selectedEf(ef, noData)
                }
                selected(df, noData)
            }
            else -> status(SW_WRONG_P1P2)
        }
    }

    private fun selected(df: Df, noData: Boolean): ByteArray {
        currentDf = df
        currentEf = null
        return if (noData) status(SW_OK) else status(SW_OK, df.controlInformation())
    }

    private fun selectedEf(ef: Ef, noData: Boolean): ByteArray {
        currentEf = ef
        if (noData) return status(SW_OK)
        val size = ef.bytes?.size ?: ef.records.sumOf { it.size }
        val descriptor = if (ef.bytes != null) 0x01 else 0x02
        return status(
            SW_OK,
            tlv(0x62, tlv(0x80, number(size.toLong(), 2)), tlv(0x82, byteArrayOf(descriptor.toByte())),
                tlv(0x83, number(ef.fid!!.toLong(), 2))),
        )
    }

    private fun readBinary(apdu: Apdu): ByteArray {
        val ef: Ef
        val offset: Int
        if (apdu.p1 and 0x80 != 0) {
            ef = currentDf.files.firstOrNull { it.sfi == apdu.p1 and 0x1F } ?: return status(SW_FILE_NOT_FOUND)
            offset = apdu.p2
        } else {
            ef = currentEf ?: return status(SW_NO_CURRENT_EF)
            offset = (apdu.p1 shl 8) or apdu.p2
        }
        val bytes = ef.bytes ?: return status(SW_INCOMPATIBLE_FILE)
        readDenied(ef)?.let { return status(it) }
        currentEf = ef
        if (offset >= bytes.size) return status(SW_WRONG_OFFSET)
        val available = bytes.size - offset
        val length = when (val le = apdu.le) {
            null, 256 -> minOf(available, 256)
            // Asking for more than the file holds gets the exact count back (6Cxx).
            in (available + 1)..255 -> return status(0x6C00 or available)
            else -> le
        }
        return status(SW_OK, bytes.copyOfRange(offset, offset + length))
    }

    private fun readRecord(apdu: Apdu): ByteArray {
        val sfi = apdu.p2 ushr 3
        if (apdu.p2 and 0x07 != 0x04) return status(SW_WRONG_P1P2)
        val ef = (if (sfi == 0) currentEf else currentDf.files.firstOrNull { it.sfi == sfi })
            ?: return status(SW_FILE_NOT_FOUND)
        if (ef.bytes != null) return status(SW_INCOMPATIBLE_FILE)
        readDenied(ef)?.let { return status(it) }
        currentEf = ef
        val record = ef.records.getOrNull(apdu.p1 - 1) ?: return status(SW_RECORD_NOT_FOUND)
        val le = apdu.le
        if (le != null && le != 256 && le != record.size) return status(0x6C00 or record.size)
        return status(SW_OK, record)
    }

    private fun getData(apdu: Apdu): ByteArray {
        val tag = if (apdu.p1 == 0) apdu.p2 else (apdu.p1 shl 8) or apdu.p2
        val value = currentDf.dataObjects[tag] ?: return status(SW_DATA_NOT_FOUND)
        return status(SW_OK, tlv(tag, value))
    }

    private fun balance(apdu: Apdu): ByteArray {
        if (currentDf.purses.isEmpty()) return status(SW_INS_NOT_SUPPORTED)
        if (apdu.p1 != 0) return status(SW_WRONG_P1P2)
        val balance = currentDf.purses[apdu.p2] ?: return status(SW_WRONG_P1P2)
        return status(SW_OK, number(balance, 4))
    }

    private fun processingOptions(apdu: Apdu): ByteArray {
        val options = currentDf.processingOptions ?: return status(SW_CONDITIONS_NOT_SATISFIED)
        val template = CardBytes.parseTlv(apdu.data)?.singleOrNull()
        if (template == null || template.first != 0x83) return status(SW_WRONG_DATA)
        val pdolData = template.second
        // The terminal must send exactly the data the PDOL asks for, byte for byte in length.
        if (pdolData.size != CardBytes.parseDol(options.pdol).sumOf { it.second }) return status(SW_WRONG_LENGTH)
        options.transactionCounter += 1
        val counter = number(options.transactionCounter.toLong(), 2)
        // The cryptogram stands in for the card's MAC over the terminal's PDOL data and its counter.
        val cryptogram = MessageDigest.getInstance("SHA-1").digest(pdolData + counter).copyOf(8)
        return status(
            SW_OK,
            tlv(0x77, tlv(0x82, options.aip), tlv(0x94, options.afl), tlv(0x9F36, counter),
                tlv(0x9F27, byteArrayOf(0x80.toByte())), tlv(0x9F26, cryptogram)),
        )
    }

    companion object {
        const val SW_OK = 0x9000
        const val SW_WRONG_LENGTH = 0x6700
        const val SW_SECURITY_NOT_SATISFIED = 0x6982
        const val SW_CONDITIONS_NOT_SATISFIED = 0x6985
        const val SW_INCOMPATIBLE_FILE = 0x6981
        const val SW_NO_CURRENT_EF = 0x6986
        const val SW_WRONG_DATA = 0x6A80
        const val SW_FILE_NOT_FOUND = 0x6A82
        const val SW_RECORD_NOT_FOUND = 0x6A83
        const val SW_WRONG_P1P2 = 0x6A86
        const val SW_DATA_NOT_FOUND = 0x6A88
        const val SW_WRONG_OFFSET = 0x6B00
        const val SW_INS_NOT_SUPPORTED = 0x6D00
        const val SW_CLA_NOT_SUPPORTED = 0x6E00
        private const val MF_ID = 0x3F00

        /** A response APDU: [data] followed by the status word. */
        fun status(sw: Int, data: ByteArray = ByteArray(0)): ByteArray =
            data + byteArrayOf((sw ushr 8).toByte(), sw.toByte())

        private fun fileId(data: ByteArray, offset: Int): Int =
            ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)
    }
}

/** A command APDU in ISO 7816-4 short encoding; [le] is null when absent and 256 for Le = 00. */
class Apdu(val cla: Int, val ins: Int, val p1: Int, val p2: Int, val data: ByteArray, val le: Int?) {
    companion object {
        /** Parses the four cases of a short APDU; null for anything else (the card answers 6700). */
        fun parse(bytes: ByteArray): Apdu? {
            if (bytes.size < 4) return null
            fun at(index: Int) = bytes[index].toInt() and 0xFF
            fun le(value: Int) = if (value == 0) 256 else value
            if (bytes.size == 4) return Apdu(at(0), at(1), at(2), at(3), ByteArray(0), null)
            if (bytes.size == 5) return Apdu(at(0), at(1), at(2), at(3), ByteArray(0), le(at(4)))
            val lc = at(4)
            if (lc == 0) return null
            val data = bytes.copyOfRange(5, minOf(bytes.size, 5 + lc))
            return when (bytes.size) {
                5 + lc -> Apdu(at(0), at(1), at(2), at(3), data, null)
                6 + lc -> Apdu(at(0), at(1), at(2), at(3), data, le(at(5 + lc)))
                else -> null
            }
        }
    }
}

/** An elementary file: transparent [bytes], or [records] when it is a record file. */
class Ef(
    val sfi: Int? = null,
    val fid: Int? = null,
    val bytes: ByteArray? = null,
    val records: List<ByteArray> = emptyList(),
)

/** Commands of a proprietary class that one DF answers (a purse's native commands); null passes them on. */
fun interface DfCommands {
    fun answer(apdu: Apdu): ByteArray?
}

/** An EMV application's GPO data: the PDOL it asks for, and the AIP and AFL it answers with. */
class ProcessingOptions(val pdol: ByteArray, val aip: ByteArray, val afl: ByteArray) {
    var transactionCounter = 0
}

/**
 * A dedicated file: an application (by DF [name]) or a directory (by [fid]), with its FCI, its EFs,
 * child DFs, GET DATA objects, purse balances by GET BALANCE usage (P2), GPO data and own commands.
 */
class Df(
    val name: ByteArray? = null,
    val fid: Int? = null,
    private val fci: ByteArray? = null,
    val files: List<Ef> = emptyList(),
    val children: List<Df> = emptyList(),
    val dataObjects: Map<Int, ByteArray> = emptyMap(),
    val purses: Map<Int, Long> = emptyMap(),
    val processingOptions: ProcessingOptions? = null,
    val commands: DfCommands? = null,
) {
    /** The FCI a SELECT returns: the one given, else a template with the DF name or file id. */
    fun controlInformation(): ByteArray = fci
        ?: name?.let { tlv(0x6F, tlv(0x84, it)) }
        ?: tlv(0x6F, tlv(0x83, number((fid ?: 0x3F00).toLong(), 2)))

    /** This DF or the first DF below it that matches [predicate], depth first. */
    fun find(predicate: (Df) -> Boolean): Df? =
        if (predicate(this)) this else children.firstNotNullOfOrNull { it.find(predicate) }
}
