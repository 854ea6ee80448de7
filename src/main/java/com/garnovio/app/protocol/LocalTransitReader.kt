/*
 * Identifies a locally issued transit card by selecting each profile's private DF name in list
 * order and, if none answers, probing a root file instead. The first profile that answers drives
 * readProfile, which logs raw responses in the shared ReadSession, takes the card number and
 * validity dates from the FCI TLV or an issuer-info file, queries the wallet balance, and
 * publishes an identity, a wallet and an application entry. Transaction records are read last,
 * only for profiles that allow it. The probe loops and the record loop check channel.remainingMs,
 * so an exhausted time budget stops further commands there.
 */
package com.garnovio.app.protocol

import com.garnovio.app.model.CardApplication
import com.garnovio.app.model.CardCategory
import com.garnovio.app.model.CardField
import com.garnovio.app.model.CardIdentity
import com.garnovio.app.model.CardProtocol
import com.garnovio.app.model.TransactionInfo
import com.garnovio.app.model.WalletInfo
import com.garnovio.app.model.statusFor
import java.io.IOException

/** Reads experimental local transit cards identified by private DF names. */
class LocalTransitReader(
    private val channel: ApduChannel,
    private val session: ReadSession,
) {
    /**
     * Returns true only when some profile was read through readProfile, which itself always
     * returns true once reached; false means nothing matched.
     */
    @Throws(IOException::class)
    fun read(): Boolean {
        // Yields the first candidate whose SELECT succeeded, paired with its FCI bytes, and stops
        // sending SELECTs after that match.
        val profile = PROFILES.firstNotNullOfOrNull { candidate ->
            if (channel.remainingMs() <= 0) return@firstNotNullOfOrNull null
            val fci = channel.selectDfName(candidate.nameHex, "探测${candidate.title}（${candidate.nameLabel}）")
            if (fci.ok) candidate to fci.data else null
        }
        if (profile != null) return readProfile(profile.first, profile.second)

        // The Beijing root file is only probed when no transit card has been identified yet.
        if (session.hasTransit) return false
        return readBeijingRoot()
    }

    /**
     * Reads 32 bytes at offset 0 of SFI 4 and accepts the card only if the first two bytes, taken
     * big-endian, equal 0x1000 and file 1001 can then be selected.
     */
    @Throws(IOException::class)
    private fun readBeijingRoot(): Boolean {
        if (channel.remainingMs() <= 0) return false
        val root = channel.readBinary(4, 0, 32, "探测北京一卡通根文件")
        if (!root.ok || root.data.size < 32) return false
        // Example: leading bytes 10 00 give (0x10 shl 8) or 0x00 = 0x1000, which passes; 0F FF
        // gives 0x0FFF and fails.
        val fileLength = (root.data[0].toInt() and 0xff shl 8) or (root.data[1].toInt() and 0xff)
        if (fileLength != 0x1000) return false
        val select = channel.selectFile("1001")
        if (!select.ok) return false
        // Passing the root bytes as rootFile skips the SFI 21 read, so the number (bytes 0..7) and
        // dates (24..27, 28..31) come from these 32 bytes, which the size check above guarantees.
        return readProfile(BEIJING_ROOT, select.data, rootFile = root.data, rootSfi = 4)
    }

    @Throws(IOException::class)
    private fun readProfile(
        profile: Profile,
        fci: ByteArray,
        rootFile: ByteArray? = null,
        rootSfi: Int = 21,
    ): Boolean {
        // Marked first, so a later read() on this session skips the root-file probe even if the
        // rest of this method throws.
        session.markTransit()
        session.addRaw(profile.nameHex, CardProtocol.LOCAL_TRANSIT, 0, 0, fci, "${profile.title} FCI")
        // A malformed FCI yields an empty list, so every TLV-derived value below becomes null and
        // the info-file values are used instead.
        val tlv = runCatching { BerTlv.parse(fci) }.getOrDefault(emptyList())
        // The label is dropped when any character is not a letter, digit or one of " .-_/".
        val fciLabel = runCatching { BerTlv.firstText(tlv, 0x50) }.getOrNull()
            ?.takeIf { label -> label.all { it.isLetterOrDigit() || " .-_/".contains(it) } }
        // Tag 0x5A is kept only as BCD text of 8 to 19 digits.
        val tlvNumber = BerTlv.first(tlv, 0x5a)?.let(Hex::bcdOrNull)
            ?.takeIf { it.length in 8..19 }

        // A failed or empty response leaves info null, which disables every info-based number and
        // date below.
        val info = rootFile ?: channel.readBinary(sfi = 21, offset = 0, le = 192, note = "读取${profile.title}发卡信息")
            .takeIf { it.ok && it.data.isNotEmpty() }?.data
        // Logged under rootSfi, which is 4 for the root path and 21 otherwise.
        info?.let { data ->
            session.addRaw(profile.nameHex, CardProtocol.LOCAL_TRANSIT, rootSfi, 0, data,
                if (rootFile != null) "根文件" else "发卡信息"
            )
        }

        var recordAid = profile.nameHex
        // For the first YCT profile, also selects YCT2; if that works, later balance and record
        // commands run after that selection and their raw data is filed under YCT2.
        if (profile.yct && profile.nameHex == YCT1) {
            val second = channel.selectDfName(YCT2, "切换岭南通 YCT2 应用")
            if (second.ok) {
                recordAid = YCT2
                session.addRaw(recordAid, CardProtocol.LOCAL_TRANSIT, 0, 0, second.data, "YCT2 FCI")
            }
        }

        // The issuer-info number wins over the TLV 0x5A number.
        val cardNumber = cardNumber(profile, info) ?: tlvNumber
        // TLV dates (0x5F25 from, 0x5F24 to) win over info-file byte ranges.
        val validFrom = tlvDate(tlv, 0x5f25) ?: infoDate(info, profile.issueBytes)
        val validTo = tlvDate(tlv, 0x5f24) ?: infoDate(info, profile.expiryBytes)

        // Raw balance is logged only for an ok response; parseWalletBalance may still return null,
        // in which case no wallet is added.
        val balance = channel.electronicWalletBalance("查询${profile.title}余额", profile.balanceUsage)
            .takeIf { it.ok }
            ?.also { session.addRaw(recordAid, CardProtocol.LOCAL_TRANSIT, 0, 0, it.data, "电子钱包余额") }
            ?.data
            ?.let(TransitParsing::parseWalletBalance)

        val fields = buildList {
            session.addFieldIfValue(this, "私有应用名", profile.nameLabel, mono = true)
            session.addFieldIfValue(this, "FCI 标签", fciLabel)
            session.addFieldIfValue(this, "卡内编号", cardNumber, mono = true)
            session.addFieldIfValue(this, "应用生效", validFrom)
            session.addFieldIfValue(this, "应用失效", validTo)
            // The chip application field is always present, even when every optional field above
            // was absent.
            add(CardField("芯片应用", profile.cardType))
        }
        // numberLabel is 卡内编号 when the profile has a byte range for the number or is YCT,
        // otherwise 卡号; status is derived from validTo.
        val identity = CardIdentity(
            title = profile.title,
            subtitle = profile.subtitle,
            category = CardCategory.TRANSIT,
            number = cardNumber,
            numberLabel = if (profile.numberBytes != null || profile.yct) "卡内编号" else "卡号",
            numberSensitive = true,
            issuer = profile.issuer,
            city = profile.city,
            province = profile.province,
            validFrom = validFrom,
            validTo = validTo,
            cardType = profile.cardType,
            status = statusFor(validTo),
            protocols = listOf(CardProtocol.LOCAL_TRANSIT),
            note = profile.note,
            fields = fields,
        )
        session.setTransitIdentity(identity, identity.title)
        balance?.let {
            session.addWallet(
                WalletInfo(
                    label = "${profile.title}余额",
                    balanceCents = it,
                    protocol = CardProtocol.LOCAL_TRANSIT,
                    note = "实验读取，按分换算",
                    source = balanceCommandLabel(profile.balanceUsage),
                )
            )
        }
        session.addApplication(
            CardApplication(
                aid = profile.nameHex,
                label = profile.nameLabel,
                protocol = CardProtocol.LOCAL_TRANSIT,
                fields = buildList {
                    add(CardField("标准", "地方交通卡（实验）", mono = true))
                    // Data-class equality compares every field, so only a profile equal to
                    // BEIJING_ROOT is labelled as the root-file path.
                    add(
                        CardField(
                            "选择方式",
                            if (profile == BEIJING_ROOT) "根文件 0x04 → 1001" else "私有 DF 名称",
                            mono = true,
                        )
                    )
                    add(CardField("余额命令", balanceCommandLabel(profile.balanceUsage), mono = true))
                },
                note = if (profile.readTransactions) "私有应用读取" else "基础信息与余额读取，不读取交易",
            )
        )

        // Runs after the identity and application are published, so a failure while reading
        // records leaves them in the session.
        if (profile.readTransactions) readRecords(profile, recordAid)
        return true
    }

    /**
     * YCT cards use a fixed ten-byte slice 8..17, giving 20 hex digits; other profiles need
     * numberBytes and an info file longer than its last index.
     */
    private fun cardNumber(profile: Profile, info: ByteArray?): String? = when {
        profile.yct -> info?.takeIf { it.size >= 18 }?.copyOfRange(8, 18)?.let(Hex::string)
            ?.takeUnless { it == "00000000000000000000" || it == "FFFFFFFFFFFFFFFFFFFF" }
        else -> {
            val range = profile.numberBytes ?: return null
            info?.takeIf { it.size > range.last }?.let { data ->
                val raw = data.copyOfRange(range.first, range.last + 1)
                // With numberAsInt the bytes are read as one unsigned integer in decimal;
                // otherwise they stay hex text.
                val text = if (profile.numberAsInt) Hex.long(raw).toULong().toString()
                    else Hex.string(raw)
                // All-'0' or all-'F' text is treated as blank; in decimal form a zero value
                // becomes "0" and is dropped.
                text.takeUnless { it.all { ch -> ch == '0' } || it.all { ch -> ch == 'F' } }
            }
        }
    }

    /**
     * A four-byte range such as 20..23 yields 8 BCD digits; any other length, or an info file too
     * short for the range, returns null.
     */
    private fun infoDate(info: ByteArray?, range: IntRange?): String? {
        return info?.takeIf { range != null && it.size > range.last }?.let { data ->
            Hex.bcd(data.copyOfRange(range!!.first, range.last + 1))
                .takeIf { it.length == 8 }?.let(TransitParsing::formatDate)
        }
    }

    private fun tlvDate(tlv: List<TlvNode>, tag: Int): String? {
        // A null at any step (missing tag, unparsable date) yields null.
        return BerTlv.firstHex(tlv, tag)?.let(Hex::parseDate)?.let(Hex::isoDate)
    }

    /**
     * Only the low two bits of usage are kept: usage 2 gives "... 00 02 04", usage 1 gives "... 00
     * 01 04".
     */
    private fun balanceCommandLabel(usage: Int): String =
        "BALANCE CHECK 80 5C 00 %02X 04".format(usage and 3)

    /**
     * Reads records 1 to 10 of SFI 24, then of SFI 26, 23 bytes each; a failed, empty or all-zero
     * record ends that file, and a spent budget ends both.
     */
    @Throws(IOException::class)
    private fun readRecords(profile: Profile, aid: String) {
        val transactions = ArrayList<TransactionInfo>()
        for (sfi in intArrayOf(24, 26)) {
            var index = 1
            while (index < 11 && channel.remainingMs() > 0) {
                val response = channel.readRecord(
                    sfi = sfi,
                    record = index,
                    le = 23,
                    note = "读取${profile.title}交易记录 #$index",
                )
                if (!response.ok) break
                val data = response.data
                if (data.isEmpty() || data.all { it.toInt() == 0 }) break
                // Raw data is logged even when the parsed record is rejected below.
                session.addRaw(aid, CardProtocol.LOCAL_TRANSIT, sfi, index, data, "交易记录（原始）")
                // A parsed record is kept only with a non-blank date and time and an amount from 0
                // to 1,000,000 cents.
                TransitParsing.parseFareRecord(
                    data,
                    CardProtocol.LOCAL_TRANSIT,
                    sfi,
                    index,
                    null,
                    null,
                )?.takeIf { it.date.isNotBlank() && it.time.isNotBlank() && it.amountCents in 0..1_000_000 }
                    ?.let(transactions::add)
                index++
            }
        }
        transactions.forEach(session::addTransaction)
        // The warning is raised when no record parsed, including when none could be read at all.
        if (transactions.isEmpty()) session.warnOnce("${profile.title}未读取到可解析的交易记录（实验）")
    }

    /**
     * The three IntRange fields are inclusive byte offsets into the issuer-info or root data; yct
     * replaces numberBytes with the fixed slice in cardNumber, and balanceUsage is masked to two
     * bits in the command label.
     */
    private data class Profile(
        val nameHex: String,
        val nameLabel: String,
        val title: String,
        val subtitle: String,
        val issuer: String,
        val city: String?,
        val province: String?,
        val cardType: String,
        val yct: Boolean = false,
        val numberBytes: IntRange? = null,
        val numberAsInt: Boolean = false,
        val issueBytes: IntRange? = null,
        val expiryBytes: IntRange? = null,
        val balanceUsage: Int = 2,
        val readTransactions: Boolean = true,
        val note: String =
            "实验功能：按私有 DF 名称识别，余额与交易解析尚未在真卡上验收；不发送密码校验或写卡命令。",
    )

    companion object {
        /**
         * readProfile compares the selected name against this value to decide whether to also
         * select YCT2.
         */
        private const val YCT1 = "5041592E41505059"
        private const val YCT2 = "5041592E5449434C"
        private const val SUXIN_NOTE =
            "实验功能：NFSee 验证该应用可无 PIN 读取基础信息与余额；本应用不发送 PIN VERIFY，也不写卡。"

        /**
         * Older Beijing Yikatong cards are read through the root file (SFI 0x04) and MF/1001
         * instead of a private DF name.
         */
        private val BEIJING_ROOT = Profile(
            nameHex = "1001",
            nameLabel = "1001 · 北京一卡通根文件",
            title = "北京一卡通",
            subtitle = "北京市政交通一卡通 · 北京市",
            issuer = "北京市政交通一卡通有限公司",
            city = "北京",
            province = "北京市",
            cardType = "北京一卡通 · 地方交通卡",
            numberBytes = 0..7,
            issueBytes = 24..27,
            expiryBytes = 28..31,
            note = "实验功能：NFSee 的旧版北京一卡通根文件路径，余额与记录尚未在真卡上验收；不写卡。",
        )

        /**
         * Order sets probe priority because the first successful SELECT wins; BEIJING_ROOT is
         * absent here and is reached only through readBeijingRoot.
         */
        private val PROFILES = listOf(
            // Lingnan Pass has two AID variants; YCT1 is tried first.
            Profile(YCT1, "YCT1 · PAY.APPY", "岭南通", "岭南通 · 广东省",
                "广东岭南通股份有限公司", null, "广东省", "岭南通 · 地方交通卡", yct = true),
            Profile(YCT2, "YCT2 · PAY.TICL", "岭南通", "岭南通 · 广东省",
                "广东岭南通股份有限公司", null, "广东省", "岭南通 · 地方交通卡", yct = true),
            Profile("5041592E535A54", "PAY.SZT", "深圳通", "深圳通 · 深圳市",
                "深圳市深圳通有限公司", "深圳", "广东省", "深圳通 · 地方交通卡",
                numberBytes = 16..19, numberAsInt = true, issueBytes = 20..23, expiryBytes = 24..27),
            Profile("D156000015B9ABB9B2D3A6D3C3", "天府通私有应用", "天府通", "天府通 · 成都市",
                "成都天府通金融服务股份有限公司", "成都", "四川省", "天府通 · 地方交通卡"),
            Profile("535A504B5F5A5959", "SZPK_ZYY", "苏州通", "苏州通 · 苏州市",
                "苏州市民卡有限公司", "苏州", "江苏省", "苏州通 · 地方交通卡"),
            Profile("91560000144D4F542E424D4143303031", "MOT.BMAC001", "北京一卡通",
                "北京市政交通一卡通 · 北京市", "北京市政交通一卡通有限公司",
                "北京", "北京市", "北京一卡通 · 地方交通卡"),
            Profile("4150312E5748435443", "AP1.WHCTC", "武汉通", "武汉城市一卡通 · 武汉市",
                "武汉城市一卡通有限公司", "武汉", "湖北省", "武汉通 · 地方交通卡",
                numberBytes = 12..19, issueBytes = 20..23, expiryBytes = 24..27),
            // Suzhou citizen card: balance is queried with usage 1 and transactions are not read.
            Profile("535558494E2E4444463031", "SUXIN.DDF01", "苏州市民卡",
                "苏州通 · 苏州市", "苏州市民卡有限公司", "苏州", "江苏省",
                "苏州市民卡 · 地方交通卡", numberBytes = 0..7, issueBytes = 20..23, expiryBytes = 24..27,
                balanceUsage = 1, readTransactions = false, note = SUXIN_NOTE),
        )
    }
}
