/*
 * Reads an ICAO 9303 chip document over the APDU channel and records the result in the ReadSession
 * as a CardIdentity plus CardApplication entries. The detect method only selects the application,
 * while read selects it and then runs readDocument. readDocument builds BAC key material from the
 * user's input, tries two MRZ-info orders, and then reads DG1, DG2 and sometimes DG11. Every file
 * read after authentication goes through sendSecure with the one EmrtdSecureMessaging object that
 * authenticate returned. On any failure, read stores a failure identity and a note in the session
 * before rethrowing.
 */
package com.garnovio.app.protocol

import com.garnovio.app.model.CardApplication
import com.garnovio.app.model.CardCategory
import com.garnovio.app.model.CardField
import com.garnovio.app.model.CardIdentity
import com.garnovio.app.model.CardProtocol
import com.garnovio.app.model.CardStatus
import com.garnovio.app.model.DocumentInput
import com.garnovio.app.model.DocumentKind
import com.garnovio.app.model.statusFor
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.time.LocalDate
import java.util.Locale
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * ICAO 9303 机读证件（ePassport / 港澳通行证 / 台湾通行证）读取。
 *
 * 流程：选择 eMRTD 应用 → GET CHALLENGE → 3DES mutual authentication（BAC）→ 建立
 * Secure Messaging → 读 DG1（机读区）与 DG2（证件照），必要时读 DG11 中的附加姓名。
 * BAC 密钥需要用户输入：证件号、生日、有效期（来自 UI 的 DocumentInput）。
 */
class EmrtdReader(
    private val channel: ApduChannel,
    private val session: ReadSession,
) {

    /**
     * The AID has 14 hex digits, which is 7 bytes, and that matches the Lc byte 0x07 hardcoded in
     * selectApplication. Changing the AID's length means changing that byte as well.
     */
    companion object {
        // e-Passport application ID and the logical file IDs.
        const val AID = "A0000002471001"
        /**
         * The file IDs are two-byte values that selectFile splits into a high and a low data byte
         * of its SELECT command.
         */
        const val EF_DG1 = 0x0101 // MRZ
        const val EF_DG2 = 0x0102 // face image
        const val EF_DG11 = 0x010B // personal data, read for the additional name
    }

    /**
     * Returns false, without touching the session, when neither SELECT form finds the application.
     * Status words other than the "not found" ones escape as EmrtdException from
     * selectApplication.
     */
    @Throws(CardGoneException::class, EmrtdException::class)
    fun detect(): Boolean {
        if (!selectApplication()) return false
        session.addApplication(
            CardApplication(
                label = "",
                aid = "",
                protocol = CardProtocol.EMRTD,
                note = "检测到 ICAO 9303 证件应用；需要输入证件号码、出生日期与有效期后才能读取机读区。",
            ),
        )
        return true
    }

    /**
     * Read a document's biographic identity. [input] carries the MRZ fields the
     * user typed; without them BAC key derivation is impossible.
     */
    @Throws(CardGoneException::class, EmrtdException::class)
    fun read(input: DocumentInput): Boolean {
        // An absent application gives false with no session change. Everything after a successful
        // select either fills the session with the read identity or with a failure record.
        if (!selectApplication()) return false
        try {
            val identity = readDocument(input)
            session.setDocumentIdentity(identity)
            session.markDocument()
            return true
        } catch (failure: Throwable) {
            // Exceptions without a message fall back to their simple class name, so the stored
            // note is never null.
            val message = failure.message ?: failure.javaClass.simpleName
            session.setDocumentIdentity(failureIdentity(message))
            session.markDocument()
            session.warnOnce("" + message)
            session.addApplication(
                CardApplication(
                    label = "",
                    aid = "",
                    protocol = CardProtocol.EMRTD,
                    note = "" + message,
                ),
            )
            throw failure
        }
    }

    private fun readDocument(input: DocumentInput): CardIdentity {
        // Dates must be ISO local dates such as 1990-05-17, because LocalDate.parse uses that
        // format by default. Bad input fails here, before any card command is sent.
        val birthDate = parseIsoDate(input.birthDate, "")
        val expiryDate = parseIsoDate(input.expiryDate, "")
        val standardInfo = EmrtdCrypto.mrzInformation(input.documentNumber, birthDate, expiryDate)
        val permitInfo = EmrtdCrypto.permitMrzInformation(input.documentNumber, birthDate, expiryDate)
        // Permits try the permit key order first, everything else the standard order.
        val attempts = when (input.kind) {
            // These four permit kinds put the permit order first. PASSPORT and AUTO start with the
            // standard order, so either way both orders get tried.
            DocumentKind.HK_MACAO,
            DocumentKind.TAIWAN,
            DocumentKind.HOME_RETURN,
            DocumentKind.TAIWAN_COMPATRIOT -> listOf(permitInfo to true, standardInfo to false)
            else -> listOf(standardInfo to false, permitInfo to true)
        }

        var secure: EmrtdSecureMessaging? = null
        var usedPermitOrder = false
        var lastFailure: Throwable? = null
        var rejectedOrders = 0
        // Only EmrtdBacException moves the loop on to the next order. A status-word failure from
        // swFailure, or a crypto exception, leaves readDocument at once without trying the other
        // order.
        for ((index, attempt) in attempts.withIndex()) {
            val (info, permitOrder) = attempt
            try {
                secure = authenticate(info)
                usedPermitOrder = permitOrder
                break
            } catch (failure: EmrtdBacException) {
                lastFailure = failure
                rejectedOrders++
                // Re-select the application before trying the next key order.
                if (index < attempts.lastIndex) runCatching { selectApplication() }
            }
        }
        // Reaching this point means every attempt threw EmrtdBacException, so with two orders
        // rejectedOrders is 2. The last failure is then wrapped with a note saying that both
        // orders were tried.
        if (secure == null) {
            val failure: Throwable = lastFailure ?: EmrtdException("")
            if (rejectedOrders > 1) {
                throw EmrtdException(failure.message + "（已尝试两种机读码密钥顺序）", failure)
            }
            throw failure
        }
        if (usedPermitOrder) {
            session.warnOnce("已按通行证机读码顺序（号码 + 有效期 + 出生日期）完成 BAC 认证。")
        }

        // DG1 is capped at 4096 bytes by readFile. Its raw bytes are stored as hex before any
        // interpretation, so even an unparsable MRZ stays visible.
        val dg1 = readFile(secure, EF_DG1, "", 4096)
        val dg1Content = parseDg1(dg1)
        session.addRawHex("", CardProtocol.EMRTD, 1, 1, Hex.string(dg1), "")
        // The photo is read before branching on DG1's content. readPhoto reports problems as a
        // warning string instead of throwing, so a missing image does not fail the read.
        val photo = readPhoto(secure)
        photo.bytes?.let { session.documentPhoto = it }
        photo.error?.let { session.warnOnce(it) }

        return when (dg1Content) {
            is Dg1Content.Mrz -> {
                val mrz = dg1Content.document
                // The kind shown comes from the chip's MRZ, not from the user's choice. A mismatch
                // only warns, and only when the user picked a specific kind rather than AUTO.
                val kind = EmrtdMrz.inferKind(
                    input.kind, mrz.documentCode, mrz.issuingState, mrz.documentNumber, mrz.format,
                )
                if (input.kind != DocumentKind.AUTO && kind != input.kind) {
                    session.warnOnce("所选证件类型与芯片机读区不一致，已按芯片内容显示。")
                }
                if (!mrz.checkDigitsValid) {
                    session.warnOnce("机读区校验位不完全匹配，显示内容以芯片原文为准。")
                }
                if (mrz.birthDate == null || mrz.expiryDate == null) {
                    session.warnOnce("机读区日期字段无法解析，已保留原始机读码。")
                }
                val country = EmrtdMrz.countryName(mrz.issuingState)
                // DG11 is read here only for the three Chinese card formats, whereas the Raw
                // branch below attempts it in every case.
                val additionalName =
                    if (mrz.format == MrzFormat.CN_CARD || mrz.format == MrzFormat.CN_HOME_RETURN ||
                        mrz.format == MrzFormat.CN_TAIWAN
                    ) readAdditionalName(secure) else null
                val identity = buildIdentity(mrz, kind, country, photo, additionalName)
                session.addApplication(
                    CardApplication(
                        label = "",
                        aid = "",
                        protocol = CardProtocol.EMRTD,
                        fields = buildList {
                            add(CardField("", EmrtdMrz.formatLabel(mrz)))
                            add(CardField("", ""))
                            add(CardField("", fileList(photo), true))
                            photo.bytes?.let {
                                // Integer division truncates the size: a 30000-byte image gives
                                // 30000 / 1024 = 29.
                                add(CardField("", "" + it.size / 1024 + "" + photo.format))
                            }
                        },
                        note = "已通过 BAC 建立安全通道，读取机读区与证件照。",
                    ),
                )
                identity
            }
            is Dg1Content.Raw -> buildRawIdentity(input, dg1Content, dg1.size, photo, readAdditionalName(secure))
        }
    }

    @Throws(IOException::class)
    private fun buildIdentity(
        mrz: MrzDocument,
        kind: DocumentKind,
        country: String,
        photo: PhotoResult,
        additionalName: String? = null,
    ): CardIdentity {
        // The same three formats as in readDocument count as permits. They take the fixed issuer
        // first, then a CHN issuing state (compared after uppercase(Locale.US), so "chn" matches),
        // and otherwise the country name.
        val chinesePermit = mrz.format == MrzFormat.CN_CARD || mrz.format == MrzFormat.CN_HOME_RETURN ||
            mrz.format == MrzFormat.CN_TAIWAN
        val issuer = when {
            chinesePermit -> "中华人民共和国出入境管理局"
            mrz.issuingState.uppercase(Locale.US) == "CHN" -> "中华人民共和国国家移民管理局"
            else -> country + ""
        }
        // validTo is null when the MRZ expiry could not be parsed, and statusFor then receives
        // null.
        val validTo = mrz.expiryDate?.toString()
        val formatLabel = EmrtdMrz.formatLabel(mrz)
        val fields = buildList {
            add(CardField("", documentKindLabel(kind, mrz.documentCode)))
            if (mrz.surname.isNotBlank()) add(CardField("", mrz.surname))
            if (mrz.givenNames.isNotBlank()) add(CardField("", mrz.givenNames))
            // The extra name is added only when it is non-blank and differs from the MRZ full
            // name, ignoring case, so that the same name is not shown twice.
            additionalName
                ?.takeIf { it.isNotBlank() && !it.equals(mrz.fullName, ignoreCase = true) }
                ?.let { add(CardField("", it)) }
            add(CardField("", mrz.sexDisplay))
            // prettyDate may return null, in which case an empty value is shown instead of
            // dropping the field.
            mrz.birthDate?.let { add(CardField("", Hex.prettyDate(it.toString()) ?: "")) }
            add(CardField("", EmrtdMrz.countryName(mrz.nationality)))
            add(CardField("", country))
            mrz.personalNumber?.let { add(CardField("", it, true)) }
            add(CardField("", formatLabel))
            add(CardField("", if (mrz.checkDigitsValid) "文件内校验位正确" else "部分校验位不匹配"))
            add(CardField("", ""))
            add(CardField("", fileList(photo), true))
            photo.bytes?.let { add(CardField("", "" + it.size / 1024 + "" + photo.format)) }
            // MRZ lines get format-specific labels by index. Other formats are numbered from 1, so
            // the second line of a passport gets the number 2.
            mrz.lines.forEachIndexed { index, line ->
                val label = when (mrz.format) {
                    MrzFormat.CN_CARD -> when (index) {
                        0 -> ""
                        1 -> ""
                        else -> ""
                    }
                    MrzFormat.CN_HOME_RETURN, MrzFormat.CN_TAIWAN -> when (index) {
                        0 -> ""
                        1 -> ""
                        else -> ""
                    }
                    else -> "" + (index + 1)
                }
                add(CardField(label, line, true))
            }
        }
        val note = when (mrz.format) {
            MrzFormat.CN_CARD -> ""
            MrzFormat.CN_HOME_RETURN, MrzFormat.CN_TAIWAN -> ""
            else -> ""
        }
        // These are positional arguments, so their order must match CardIdentity's constructor.
        // Permits get a subtitle with the format label, while other documents cite ICAO 9303 and
        // the format's display name.
        return CardIdentity(
            EmrtdMrz.title(kind, mrz.issuingState),
            if (chinesePermit) country + "" + formatLabel
            else country + "签发 · ICAO 9303 " + mrz.format.display,
            CardCategory.DOCUMENT,
            mrz.documentNumber,
            "",
            true,
            issuer,
            null,
            null,
            null,
            validTo,
            documentKindLabel(kind, mrz.documentCode),
            statusFor(validTo),
            listOf(CardProtocol.EMRTD),
            country,
            null,
            note,
            fields,
        )
    }

    /**
     * For AUTO the MRZ document code decides the label: codes starting with P, then CR and CT.
     * Anything else, including an empty code, gets the generic label.
     */
    private fun documentKindLabel(kind: DocumentKind, documentCode: String): String = when (kind) {
        DocumentKind.HK_MACAO -> "电子往来港澳通行证"
        DocumentKind.TAIWAN -> "电子往来台湾通行证"
        DocumentKind.HOME_RETURN -> "电子港澳居民来往内地通行证"
        DocumentKind.TAIWAN_COMPATRIOT -> "电子台湾居民来往大陆通行证"
        DocumentKind.PASSPORT -> ""
        DocumentKind.AUTO -> when {
            documentCode.startsWith("P") -> ""
            documentCode == "CR" -> "港澳居民来往内地通行证"
            documentCode == "CT" -> "台湾居民来往大陆通行证"
            else -> "电子机读证件"
        }
    }

    @Throws(IOException::class)
    private fun buildRawIdentity(
        input: DocumentInput,
        content: Dg1Content.Raw,
        dg1Size: Int,
        photo: PhotoResult,
        additionalName: String?,
    ): CardIdentity {
        session.warnOnce("该证件机读区不是标准 ICAO 文本格式，已按输入的证件信息显示。")
        // The displayed number comes from the user's input, not the chip, and is uppercased with
        // Locale.US, so "e12345678" becomes "E12345678".
        val number = input.documentNumber.uppercase(Locale.US)
        val rawText = content.text.ifBlank { "" }
        val fields = buildList {
            // An empty document code is passed here, so an AUTO kind falls through to the generic
            // label in documentKindLabel.
            add(CardField("", documentKindLabel(input.kind, "")))
            additionalName?.takeIf { it.isNotBlank() }?.let { add(CardField("", it)) }
            add(CardField("", number, true))
            // Input dates are shown only when non-blank. If prettyDate cannot format one, the text
            // as typed is shown.
            input.birthDate.takeIf { it.isNotBlank() }?.let {
                add(CardField("", Hex.prettyDate(it) ?: it))
            }
            input.expiryDate.takeIf { it.isNotBlank() }?.let {
                add(CardField("", Hex.prettyDate(it) ?: it))
            }
            // This puts the decoded text's character count next to the DG1 byte size, so the gap
            // taken by TLV headers and stripped NULs is visible.
            add(CardField("", "" + content.text.length + "" + dg1Size + ""))
            add(CardField("", rawText, true))
            add(CardField("", ""))
            add(CardField("", fileList(photo), true))
            photo.bytes?.let { add(CardField("", "" + it.size / 1024 + "" + photo.format)) }
        }
        // The status is computed from the user's expiry input, because this path has no parsed MRZ
        // dates.
        val identity = CardIdentity(
            rawDocumentTitle(input.kind),
            "",
            CardCategory.DOCUMENT,
            number,
            "",
            true,
            "中华人民共和国国家移民管理局",
            null,
            null,
            null,
            null,
            null,
            statusFor(input.expiryDate),
            listOf(CardProtocol.EMRTD),
            "",
            null,
            "证件机读区未采用标准 MRZ 格式；证面信息取自用户输入，芯片原文见「机读区原文」。",
            fields,
        )
        session.addApplication(
            CardApplication(
                label = "",
                aid = "",
                protocol = CardProtocol.EMRTD,
                fields = listOf(
                    CardField("", ""),
                    CardField("", ""),
                    CardField("", fileList(photo), true),
                ) + listOfNotNull(
                    photo.bytes?.let { CardField("", "" + it.size / 1024 + "" + photo.format) },
                ),
                note = "",
            ),
        )
        return identity
    }

    /**
     * Titles follow only the user's chosen kind; AUTO maps to the generic title.
     */
    private fun rawDocumentTitle(kind: DocumentKind): String = when (kind) {
        DocumentKind.HK_MACAO -> "往来港澳通行证"
        DocumentKind.TAIWAN -> "往来台湾通行证"
        DocumentKind.HOME_RETURN -> "港澳居民来往内地通行证"
        DocumentKind.TAIWAN_COMPATRIOT -> "台湾居民来往大陆通行证"
        DocumentKind.PASSPORT -> "中华人民共和国护照"
        DocumentKind.AUTO -> "电子机读证件"
    }

    /**
     * SELECT the eMRTD application, trying both P2 forms. "Not found" style
     * status words mean the application is absent; any other error is thrown.
     */
    @Throws(CardGoneException::class, EmrtdException::class)
    private fun selectApplication(): Boolean {
        // P2 0x0C (12) asks for no response data and is tried first. P2 0x00 comes second and adds
        // an Le byte of 0x00. Not-found status words are skipped, and any other non-9000 word is
        // remembered. For example, 6D00 followed by 6A82 leaves lastError at 0x6D00 and throws,
        // while 6A82 twice returns false.
        var lastError = 0
        for (p2 in intArrayOf(12, 0)) {
            val command = byteArrayOf(0x00, 0xA4.toByte(), 0x04, p2.toByte(), 0x07) + Hex.bytes(AID) + (if (p2 == 0) byteArrayOf(0x00) else byteArrayOf())
            val response = channel.transceiveRaw(command, "")
            when (response.sw) {
                0x6A81, 0x6A82, 0x6A86, 0x6A88 -> Unit
                0x9000 -> return true
                else -> lastError = response.sw
            }
        }
        if (lastError != 0) throw swFailure(lastError, "选择电子证件应用")
        return false
    }

    // ── BAC ──────────────────────────────────────────────────────────────────

    @Throws(CardGoneException::class, EmrtdException::class)
    private fun getChallenge(): ByteArray {
        // GET CHALLENGE asks for Le 8, and anything other than exactly 8 data bytes with an OK
        // status is treated as a failure.
        val response = channel.transceiveRaw(byteArrayOf(0x00, 0x84.toByte(), 0x00, 0x00, 0x08), "GET CHALLENGE")
        if (!response.ok || response.data.size != 8) {
            throw swFailure(response.sw, "")
        }
        return response.data
    }

    /** Run the GET CHALLENGE / EXTERNAL AUTHENTICATE exchange and build keys. */
    @Throws(
        CardGoneException::class, EmrtdException::class, InvalidAlgorithmParameterException::class,
        InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class,
    )
    /**
     * The static keys come from the MRZ info. The chip's challenge and two fresh random values
     * (8-byte RND.IFD, 16-byte K.IFD) are concatenated in that order, encrypted with Kenc and
     * MACed with Kmac. The hardcoded Lc of 0x28 (40) requires eIfd plus mIfd to total 40 bytes.
     */
    private fun authenticate(mrzInfo: String): EmrtdSecureMessaging {
        val staticKeys = EmrtdCrypto.deriveBacKeys(mrzInfo)
        val rndIcc = getChallenge()
        val rndIfd = EmrtdCrypto.randomBytes(8)
        val kIfd = EmrtdCrypto.randomBytes(16)

        val eIfd = EmrtdCrypto.tripleDesEncrypt(staticKeys.kenc, rndIfd + rndIcc + kIfd)
        val mIfd = EmrtdCrypto.mac(staticKeys.kmac, eIfd)
        val authResponse = sendExternalAuthenticate(eIfd, mIfd)

        // Only 6300, 6984 and 6982 become EmrtdBacException, which lets readDocument try the other
        // key order. Any other error status goes through swFailure and stops the attempts.
        if (isBacKeyRejection(authResponse.sw)) {
            val status = String.format(Locale.US, "%04X", authResponse.sw)
            throw EmrtdBacException(
                "" + status + "）：证件号码、出生日期或有效期与芯片记录不一致，请对照证面重新核对后贴证",
            )
        }
        if (authResponse.sw == 0x6982) throw EmrtdBacException("")
        if (!authResponse.ok) throw swFailure(authResponse.sw, "")

        // A response with an OK status can still fail here when the MAC does not verify. That is
        // also treated as a key mismatch, so the other order gets tried.
        val parsed = EmrtdBac.parseResponse(staticKeys, authResponse.data, rndIcc, rndIfd)
        if (!parsed.macVerified) {
            throw EmrtdBacException("BAC 认证应答校验失败：芯片应答与证件号码、出生日期或有效期不匹配，请核对后重新贴证")
        }

        // The session keys combine the terminal's K.IFD with the chip's K.ICC from the verified
        // response.
        val sessionKeys = EmrtdCrypto.deriveSessionKeys(kIfd, parsed.kIcc)
        // The send sequence counter is the last 4 bytes of RND.ICC followed by the last 4 bytes of
        // RND.IFD, 8 bytes in all. Swapping the halves would break every later secure message.
        val initialSsc = rndIcc.copyOfRange(4, 8) + rndIfd.copyOfRange(4, 8)
        return EmrtdSecureMessaging(sessionKeys, initialSsc)
    }

    /** EXTERNAL AUTHENTICATE; resent once with Le=0 when the chip rejects the length. */
    @Throws(CardGoneException::class)
    private fun sendExternalAuthenticate(eIfd: ByteArray, mIfd: ByteArray): ApduResponse {
        // The command is sent first with Le 0x28. It is resent with Le 0x00 only when the response
        // is not OK, not a BAC rejection, and is a length rejection. So 6C28 or 6700 triggers the
        // resend, while 6300 is returned unchanged.
        val body = eIfd + mIfd
        val response = channel.transceiveRaw(byteArrayOf(0x00, 0x82.toByte(), 0x00, 0x00, 0x28) + body + byteArrayOf(0x28), "EXTERNAL AUTHENTICATE（BAC）")
        if (response.ok || isBacRejection(response.sw) || !isLengthRejection(response.sw)) {
            return response
        }
        return channel.transceiveRaw(
            byteArrayOf(0x00, 0x82.toByte(), 0x00, 0x00, 0x28) + body + byteArrayOf(0x00),
            "EXTERNAL AUTHENTICATE（BAC，Le=0 重试）",
        )
    }

    private fun isBacKeyRejection(sw: Int): Boolean = sw == 0x6300 || sw == 0x6984

    private fun isBacRejection(sw: Int): Boolean = isBacKeyRejection(sw) || sw == 0x6982

    /**
     * Shifting right by 8 keeps the high byte, so any 6Cxx status matches, as does 6700.
     */
    private fun isLengthRejection(sw: Int): Boolean = sw ushr 8 == 0x6C || sw == 0x6700

    // ── Secure file reads ────────────────────────────────────────────────────

    /** Optional name from DG11 (tag 5F0E); any failure yields null. */
    private fun readAdditionalName(secure: EmrtdSecureMessaging): String? {
        // When less than 2 seconds remain, the read is skipped. runCatching turns every later
        // failure, whether a card, TLV or timeout problem, into null.
        if (channel.remainingMs() < 2000L) return null
        return runCatching {
            val file = readFile(secure, EF_DG11, "", 16384)
            // This takes the first 5F0E node anywhere in the parsed tree, decodes it as UTF-8 and
            // trims it; a blank result becomes null.
            BerTlv.walk(BerTlv.parse(file))
                .firstOrNull { it.tag == 0x5F0E }
                ?.value
                ?.let { String(it, Charsets.UTF_8).trim() }
                ?.ifBlank { null }
        }.getOrNull()
    }

    /** SELECT [fileId], learn the TLV length from its header and read it in chunks. */
    @Throws(
        CardGoneException::class, EmrtdException::class, InvalidAlgorithmParameterException::class,
        InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class,
    )
    /**
     * The first 8 bytes give the TLV header, and its total length must lie between 2 and maxSize.
     * The whole file is then re-read from offset 0 in chunks of at most 224 bytes. For example, a
     * total of 600 is read as 224, 224 and 152.
     */
    private fun readFile(secure: EmrtdSecureMessaging, fileId: Int, label: String, maxSize: Int): ByteArray {
        selectFile(secure, fileId, label)
        val header = readBinary(secure, 0, 8, label)
        val total = tlvTotalLength(header)
            ?: throw EmrtdException(label + " 文件头无法解析")
        if (total < 2 || total > maxSize) {
            throw EmrtdException(label + " 文件长度异常（" + total + "")
        }
        val output = ByteArray(total)
        var offset = 0
        while (offset < total) {
            // Before every chunk, at least 800 ms must remain on the channel, otherwise the read
            // stops with an exception rather than running into a lost card.
            if (channel.remainingMs() < 800L) throw EmrtdException(label + "")
            val chunk = readBinary(secure, offset, minOf(224, total - offset), label)
            // An empty chunk ends the loop early, and the check after the loop then reports the
            // file as incomplete.
            if (chunk.isEmpty()) break
            // The copy length is clamped to the remaining length, so a chip that returns extra
            // bytes cannot write past the end of output.
            val copy = minOf(chunk.size, total - offset)
            chunk.copyInto(output, offset, 0, copy)
            offset += copy
        }
        if (offset < total) throw EmrtdException(label + "")
        return output
    }

    @Throws(
        CardGoneException::class, EmrtdException::class, InvalidAlgorithmParameterException::class,
        InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class,
    )
    private fun selectFile(secure: EmrtdSecureMessaging, fileId: Int, label: String) {
        // SELECT by file ID uses P1 0x02 and P2 0x0C (no response data) and an Lc of 2 followed by
        // the high and low bytes of the ID. It is sent only in protected form.
        val clear = byteArrayOf(0x00, 0xA4.toByte(), 0x02, 0x0C, 0x02, (fileId ushr 8).toByte(), fileId.toByte())
        val response = sendSecure(secure, clear, null, "" + label)
        if (response.status != 0x9000) {
            throw swFailure(response.status, "" + label)
        }
    }

    @Throws(
        CardGoneException::class, EmrtdException::class, InvalidAlgorithmParameterException::class,
        InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class,
    )
    /**
     * The offset is split into P1 (high byte) and P2 (low byte). The clear header carries no Le;
     * the requested length is passed to protect as expectedLength instead.
     */
    private fun readBinary(secure: EmrtdSecureMessaging, offset: Int, length: Int, label: String): ByteArray {
        val clear = byteArrayOf(0x00, 0xB0.toByte(), (offset ushr 8).toByte(), offset.toByte())
        val response = sendSecure(secure, clear, length, "" + label + " @" + offset)
        // This checks the status from inside the unprotected response; sendSecure has already
        // checked the outer status word of the transport.
        if (response.status != 0x9000) {
            throw swFailure(response.status, "" + label)
        }
        return response.data
    }

    /**
     * This never throws. Less than 3 seconds remaining, a read error or an image that EmrtdPhoto
     * cannot extract each produce a result with no bytes and only an error message, which
     * readDocument turns into a warning.
     */
    private fun readPhoto(secure: EmrtdSecureMessaging): PhotoResult {
        if (channel.remainingMs() < 3000L) {
            return PhotoResult(null, null, "读取时间不足，证件照未读取")
        }
        return try {
            val file = readFile(secure, EF_DG2, "", 65536)
            val image = EmrtdPhoto.extract(file)
            if (image == null) PhotoResult(null, null, "")
            else PhotoResult(image.bytes, image.format, null)
        } catch (failure: Throwable) {
            PhotoResult(null, null, "" + (failure.message ?: failure.javaClass.simpleName))
        }
    }

    /**
     * The list grows by one entry when photo bytes exist and is joined without a separator.
     */
    private fun fileList(photo: PhotoResult): String = buildList {
        add("")
        if (photo.bytes != null) add("")
    }.joinToString("")

    @Throws(
        CardGoneException::class, EmrtdException::class, InvalidAlgorithmParameterException::class,
        InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class,
    )
    /**
     * There are two status layers: a non-OK transport status word throws here, while the status
     * unwrapped from the protected response is checked by the caller. Every call uses the secure
     * object created by authenticate.
     */
    private fun sendSecure(
        secure: EmrtdSecureMessaging,
        clearCommand: ByteArray,
        expectedLength: Int?,
        note: String,
    ): SecureResponse {
        val protectedCommand = secure.protect(clearCommand, expectedLength)
        val response = channel.transceiveRaw(protectedCommand, note)
        if (!response.ok) throw swFailure(response.sw, note)
        return secure.unprotect(response.data)
    }

    /** DG1 holds the MRZ under tag 5F1F; text that doesn't parse as MRZ is kept raw. */
    @Throws(EmrtdException::class, IOException::class)
    private fun parseDg1(file: ByteArray): Dg1Content {
        // A missing 5F1F tag is an error. The bytes are decoded as US-ASCII and trailing NUL
        // characters are stripped. Text that EmrtdMrz.parse rejects is kept as Raw instead of
        // failing.
        val nodes = BerTlv.parse(file)
        val mrzBytes = BerTlv.first(nodes, 0x5F1F) ?: throw EmrtdException("")
        val raw = String(mrzBytes, Charsets.US_ASCII).trimEnd('\u0000')
        val mrz = EmrtdMrz.parse(raw)
        return if (mrz != null) Dg1Content.Mrz(mrz) else Dg1Content.Raw(raw)
    }

    /** Total length (tag + length bytes + value) of a one-byte-tag TLV from its header. */
    private fun tlvTotalLength(header: ByteArray): Int? {
        // A short-form length byte gives the value length directly: header 61 5B gives 0x5B + 2 =
        // 93. Long form takes 1 to 3 length bytes: 75 82 1A 2B gives 0x1A2B + 2 + 2 = 6703.
        // Indefinite length (0x80) or a header too short for its length bytes returns null.
        if (header.size < 2) return null
        val first = header[1].toInt() and 0xFF
        if (first < 0x80) return first + 2
        val count = first and 0x7F
        if (count == 0 || count > 3 || header.size < count + 2) return null
        var length = 0
        for (index in 0 until count) {
            length = (length shl 8) or (header[index + 2].toInt() and 0xFF)
        }
        return count + 2 + length
    }

    /**
     * The label is used only to build the error message when parsing fails.
     */
    @Throws(EmrtdException::class)
    private fun parseIsoDate(value: String, label: String): LocalDate =
        runCatching { LocalDate.parse(value) }.getOrElse { throw EmrtdException(label + "") }

    /**
     * The failure identity has no document number, a false flag and UNKNOWN status, and carries
     * the error message as its note.
     */
    private fun failureIdentity(message: String): CardIdentity = CardIdentity(
        "电子证件读取未完成",
        "",
        CardCategory.DOCUMENT,
        null,
        "",
        false,
        null,
        null,
        null,
        null,
        null,
        null,
        CardStatus.UNKNOWN,
        listOf(CardProtocol.EMRTD),
        null,
        null,
        message,
        listOf(CardField("", "")),
    )

    /**
     * Known status words map to fixed messages. Any other is reported with the stage and four
     * uppercase hex digits, so 0x6A80 appears as 6A80.
     */
    private fun swFailure(sw: Int, stage: String): EmrtdException {
        val status = String.format(Locale.US, "%04X", sw)
        val message = when (sw) {
            0x6300 -> "BAC 验证失败：证件号码、出生日期或有效期与芯片记录不一致"
            0x6982 -> "证件安全状态不满足：请核对机读区信息后重新贴证"
            0x6983 -> "证件芯片已锁定（认证失败次数过多）"
            0x6984 -> "证件数据不可用（SW 6984）"
            0x6A81 -> "证件芯片不支持该功能"
            0x6A82 -> "未找到电子证件所需的文件"
            0x6D00, 0x6E00 -> ""
            else -> stage + "" + status + ""
        }
        return EmrtdException(message)
    }
}
