/*
 * Wraps a CardTransport to send ISO 7816 APDUs, splitting each reply into body and status word and
 * logging up to maxLogs exchanges. transceive handles 6Cxx and 61xx replies itself, while
 * transceiveRaw returns them untouched and selectDfName builds its own follow-up on top of it. The
 * command helpers assemble header bytes and pass them to one of these two. The first transport
 * error is kept in fatalError, so every later transceive or transceiveRaw call throws
 * CardGoneException. The deadline from setBudget is checked before each exchange.
 */
package com.garnovio.app.protocol

import android.nfc.Tag
import com.garnovio.app.model.ApduLogEntry
import java.io.IOException

class ApduChannel(
    private val transport: CardTransport,
    private val maxLogs: Int = 240
) {
    /**
     * Entries are only added while the list holds fewer than maxLogs, and failed exchanges are
     * logged here the same way.
     */
    val logs = mutableListOf<ApduLogEntry>()
    val uidHex: String? get() = transport.uidHex
    val tech: String get() = transport.tech
    val tag: Tag? get() = transport.tag

    /** 传输出错时记录的错误；之后全部 IO 直接失败。 */
    var fatalError: Throwable? = null
        private set

    /** 会话截止时刻（System.nanoTime 纳秒）；超过后的 IO 直接失败。 */
    private var deadlineNanos: Long = Long.MAX_VALUE

    @Throws(IOException::class)
    fun connect() = transport.connect()

    fun close() {
        runCatching { transport.close() }
    }

    /** 设置单卡会话总时限，之后任意 IO 超过该时限都会立即失败。 */
    fun setBudget(milliseconds: Long) {
        // Example: setBudget(5000) places the deadline 5,000,000,000 ns after now; a later call
        // replaces it, and a zero or negative budget makes the next IO fail at once.
        deadlineNanos = System.nanoTime() + milliseconds * 1_000_000L
    }

    /** 剩余时限（毫秒）；未设置预算时返回 Long.MAX_VALUE。 */
    fun remainingMs(): Long =
        if (deadlineNanos == Long.MAX_VALUE) Long.MAX_VALUE
        else ((deadlineNanos - System.nanoTime()) / 1_000_000L).coerceAtLeast(0L)

    fun setTimeout(milliseconds: Int) {
        // Errors from the transport setter are swallowed, so this never throws.
        runCatching { transport.timeoutMs = milliseconds }
    }

    @Throws(CardGoneException::class)
    fun transceive(command: ByteArray, note: String? = null): ApduResponse {
        // Fails before touching the card if an earlier exchange broke the link or the budget is
        // already spent.
        fatalError?.let { throw CardGoneException("卡片连接已中断", it) }
        if (remainingMs() <= 0) throw CardGoneException("")
        var current = command
        var collected = ByteArray(0)
        var retriedLeCorrection = false
        var getResponses = 0
        var lastSw: Int
        while (true) {
            // Only chained GET RESPONSE sends are labelled as such in the error log; the first
            // send and a 6C retry use the caller's note.
            val raw = rawTransceive(current, note, getResponse = getResponses > 0)
            // A reply under two bytes has no status word, so it is reported as 6F00 with whatever
            // data was gathered before it.
            if (raw.size < 2) {
                lastSw = 0x6F00
                break
            }
            // Example: trailing bytes 6A 82 give sw 0x6A82; masking with 0xFF keeps negative bytes
            // from sign-extending.
            val sw = ((raw[raw.size - 2].toInt() and 0xFF) shl 8) or (raw[raw.size - 1].toInt() and 0xFF)
            val body = raw.copyOfRange(0, raw.size - 2)
            collected += body
            lastSw = sw
            when {
                // 6Cxx means a wrong Le: this reply's body is dropped and the command is resent
                // once with its last byte set to xx, so 6C10 resends with Le 0x10; an empty
                // command skips this.
                sw ushr 8 == 0x6C && !retriedLeCorrection && current.isNotEmpty() -> {
                    retriedLeCorrection = true
                    collected = collected.copyOfRange(0, collected.size - body.size)
                    current = current.copyOf().also { it[it.lastIndex] = (sw and 0xFF).toByte() }
                }
                // 61xx means xx more bytes are waiting; up to 8 GET RESPONSE commands are chained,
                // each body appended to collected.
                sw ushr 8 == 0x61 && getResponses < 8 -> {
                    getResponses += 1
                    current = byteArrayOf(0x00, 0xC0.toByte(), 0x00, 0x00, (sw and 0xFF).toByte())
                }
                else -> break
            }
        }
        // One entry per call, holding the original command and all gathered data plus the final SW
        // rather than each intermediate exchange.
        if (logs.size < maxLogs) {
            logs += ApduLogEntry(
                command = Hex.string(command),
                response = Hex.string(collected) + "%04X".format(lastSw),
                note = note
            )
        }
        return ApduResponse(collected, lastSw)
    }

    /** 发送并返回原始 SW（含 6Cxx / 61xx），不做 Le 修正或 GET RESPONSE 补取。 */
    @Throws(CardGoneException::class)
    fun transceiveRaw(command: ByteArray, note: String? = null): ApduResponse {
        fatalError?.let { throw CardGoneException("卡片连接已中断", it) }
        if (remainingMs() <= 0) throw CardGoneException("")
        val raw = rawTransceive(command, note, getResponse = false)
        // Unlike transceive, a truncated reply throws here instead of being reported as 6F00.
        if (raw.size < 2) throw CardGoneException("卡片响应不完整")
        val sw = ((raw[raw.size - 2].toInt() and 0xFF) shl 8) or (raw[raw.size - 1].toInt() and 0xFF)
        val body = raw.copyOfRange(0, raw.size - 2)
        if (logs.size < maxLogs) {
            logs += ApduLogEntry(Hex.string(command), Hex.string(body) + "%04X".format(sw), note)
        }
        return ApduResponse(body, sw)
    }

    private fun rawTransceive(command: ByteArray, note: String?, getResponse: Boolean): ByteArray {
        // Checked on every send, so each chained GET RESPONSE or Le retry also respects the
        // deadline.
        if (System.nanoTime() > deadlineNanos) {
            throw CardGoneException("")
        }
        try {
            return transport.transceive(command)
        } catch (error: Throwable) {
            // Recording the error makes every later transceive or transceiveRaw call fail.
            fatalError = error
            if (logs.size < maxLogs) {
                logs += ApduLogEntry(
                    Hex.string(command),
                    "" + (error.message ?: error.javaClass.simpleName),
                    if (getResponse) "GET RESPONSE" else note
                )
            }
            throw CardGoneException(error.message ?: "卡片已离开感应区", error)
        }
    }

    @Throws(CardGoneException::class)
    fun selectAid(aidHex: String, note: String? = aidHex): ApduResponse {
        val aid = Hex.bytes(aidHex)
        require(aid.size <= 16) { "" }
        // SELECT by name: Lc is the AID length and a trailing Le of 00 requests the full response;
        // AIDs longer than 16 bytes are rejected by require.
        val command = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, aid.size.toByte()) + aid + byteArrayOf(0x00)
        return transceive(command, note)
    }

    /** 按 DF 名称选择并返回 SW，6Cxx / 61xx 在此手动处理。 */
    @Throws(CardGoneException::class)
    fun selectDfName(nameHex: String, note: String? = null): ApduResponse {
        val name = Hex.bytes(nameHex)
        require(name.size <= 16) { "" }
        // Sent without Le, so a 6Cxx reply is answered by appending the card's suggested length
        // rather than replacing a byte.
        var command = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, name.size.toByte()) + name
        var resp = transceiveRaw(command, note ?: nameHex)
        // 6Cxx：卡片给出正确的 Le。transceiveRaw 不会自动修正，这里补一次。
        if (resp.sw ushr 8 == 0x6C) {
            command += byteArrayOf((resp.sw and 0xFF).toByte())
            resp = transceiveRaw(command, note)
        }
        // 61xx：仍有数据待取，继续 GET RESPONSE。transceiveRaw 不会自动补取。
        var data = resp.data
        var sw = resp.sw
        var guard = 0
        // Capped at 8 requests as in transceive; if the card still answers 61xx after that, that
        // SW is returned as is.
        while (sw ushr 8 == 0x61 && guard < 8) {
            guard += 1
            val more = transceiveRaw(byteArrayOf(0x00, 0xC0.toByte(), 0x00, 0x00, (sw and 0xFF).toByte()), "GET RESPONSE")
            data += more.data
            sw = more.sw
        }
        return ApduResponse(data, sw)
    }

    @Throws(CardGoneException::class)
    fun selectFile(fileId: String): ApduResponse {
        val id = Hex.bytes(fileId)
        // P1 00 selects by file identifier; for example "3F00" gives Lc 02, data 3F 00 and Le 00.
        val command = byteArrayOf(0x00, 0xA4.toByte(), 0x00, 0x00, id.size.toByte()) + id + byteArrayOf(0x00)
        return transceive(command, fileId)
    }

    @Throws(CardGoneException::class)
    fun readBinary(sfi: Int, offset: Int = 0, le: Int = 0, note: String? = null): ApduResponse {
        // Setting the top bit of P1 makes its low five bits a short EF identifier, so sfi 1 gives
        // P1 0x81; offset goes in P2 as a single byte.
        val p1 = 0x80 or (sfi and 0x1F)
        return transceive(
            byteArrayOf(0x00, 0xB0.toByte(), p1.toByte(), offset.toByte(), le.toByte()),
            note ?: sfi.toString(16).uppercase()
        )
    }

    @Throws(CardGoneException::class)
    fun readRecord(sfi: Int, record: Int, le: Int = 0, note: String? = null): ApduResponse {
        // P2 holds the SFI in its top five bits and 100 in the low three, marking P1 as a record
        // number; sfi 1 gives P2 0x0C.
        val p2 = ((sfi and 0x1F) shl 3) or 4
        return transceive(
            byteArrayOf(0x00, 0xB2.toByte(), record.toByte(), p2.toByte(), le.toByte()),
            note ?: "${sfi.toString(16).uppercase()} #$record"
        )
    }

    @Throws(CardGoneException::class)
    fun getData(tag: Int, note: String? = null): ApduResponse {
        // The two-byte tag is split across P1 and P2, so 0x9F36 gives P1 9F and P2 36, and a
        // one-byte tag leaves P1 at 00.
        return transceive(
            byteArrayOf(0x80.toByte(), 0xCA.toByte(), (tag ushr 8).toByte(), (tag and 0xFF).toByte(), 0x00),
            note ?: BerTlv.tagString(tag)
        )
    }

    @Throws(CardGoneException::class)
    fun electronicWalletBalance(note: String? = null, usage: Int = 2): ApduResponse {
        // Le of 4 expects four bytes back; usage goes in P2 and defaults to 2.
        return transceive(
            byteArrayOf(0x80.toByte(), 0x5C, 0x00, usage.toByte(), 0x04),
            note ?: "查询电子钱包余额"
        )
    }

    @Throws(CardGoneException::class)
    fun getProcessingOptions(data: ByteArray, note: String? = null): ApduResponse {
        // data is sent as is, with Lc taken from its size and a trailing Le of 00.
        val command = byteArrayOf(0x80.toByte(), 0xA8.toByte(), 0x00, 0x00, data.size.toByte()) + data + byteArrayOf(0x00)
        return transceive(command, note ?: "")
    }
}
