/*
 * Reads a transit card's two payment applications in turn over one APDU channel and records
 * everything into the shared ReadSession. The EP pass selects its application, then reads
 * issuance, management and optional cardholder files, the balance, and the journey, fare and
 * extension records, and builds an identity, a wallet and merged transactions from them. The EC
 * pass then selects its application, collects TLV tags from the FCI and three records, reads its
 * balance with GET DATA and reads its DOL logs. The EP pass leaves its card name and city code in
 * instance fields that the EC pass reuses, so readEp must run first. Every record loop stops when
 * the channel's remaining time reaches zero, and if an application's select fails, that
 * application is skipped with no warning.
 */
package com.garnovio.app.protocol

import com.garnovio.app.model.CardApplication
import com.garnovio.app.model.CardCategory
import com.garnovio.app.model.CardField
import com.garnovio.app.model.CardIdentity
import com.garnovio.app.model.CardProtocol
import com.garnovio.app.model.TransactionDirection
import com.garnovio.app.model.TransactionInfo
import com.garnovio.app.model.WalletInfo
import com.garnovio.app.model.statusFor

/**
 * 交通联合读卡：电子钱包 EP（A000000632010105，余额用 BALANCE CHECK 80 5C 00 02 04）
 * 与电子现金 EC（A000000632010106），两个应用在同一通道上依次读取。
 */
class TUnionReader(
    private val channel: ApduChannel,
    private val session: ReadSession,
    private val readCardholder: Boolean = false,
) {
    companion object {
        const val EP_AID = "A000000632010105"
        const val EC_AID = "A000000632010106"
    }

    /**
     * Stays null until readEp reaches its identity step, and so stays null when EP selection
     * fails. readEc reads both fields for the city lookup, the log city and the wallet card name.
     */
    private var epCardName: String? = null
    private var epCityCode: String? = null

    /**
     * The order matters: readEc uses epCardName and epCityCode, and checks whether a T_UNION
     * wallet exists to choose its own balance label.
     */
    fun read() {
        readEp()
        readEc()
    }

    private fun readEp() {
        val select = channel.selectAid(EP_AID)
        if (!select.ok) return
        session.markTransit()
        // If the FCI fails to parse, the result is an empty node list, so the application name
        // falls back to the fixed label instead of aborting the read.
        val nodes = runCatching { BerTlv.parse(select.data) }.getOrDefault(emptyList())
        val appName = BerTlv.first(nodes, 0x50)?.let { Hex.ascii(it) }?.takeIf { it.isNotBlank() } ?: "T-Union EP"
        // The raw FCI is stored whether or not it parsed.
        session.addRaw(EP_AID, CardProtocol.T_UNION, 0, 0, select.data, "FCI")

        // 0x15 发卡信息：发卡机构标识、应用类型/版本、应用序列号、有效期
        val issuanceRaw = readFile(0x15)
        issuanceRaw?.let { session.addRaw(EP_AID, CardProtocol.T_UNION, 0x15, 0, it, "发卡信息") }
        // 0x17 管理信息：国家/省/城市代码、互通卡种、卡种代码
        val managementRaw = readFile(0x17)
        managementRaw?.let { session.addRaw(EP_AID, CardProtocol.T_UNION, 0x17, 0, it, "管理信息") }
        // 0x16 持卡人基本信息（敏感，仅在 readCardholder 开启时读取）
        val holderRaw = if (readCardholder) readFile(0x16) else null
        holderRaw?.let { session.addRaw(EP_AID, CardProtocol.T_UNION, 0x16, 0, it, "持卡人基本信息") }

        // 余额（BALANCE CHECK 80 5C）
        var balance: Long? = null
        val balanceResponse = channel.electronicWalletBalance()
        // On failure, balance stays null and is later replaced by the balance taken from the
        // newest journey record.
        if (balanceResponse.ok) {
            balance = TransitParsing.parseWalletBalance(balanceResponse.data)
            session.addRaw(EP_AID, CardProtocol.T_UNION, 0, 0, balanceResponse.data, "电子钱包余额")
        }

        // 0x1E SFI 30：旅程记录（保留原始内容 + 解析）
        var latestTravelCityCode = ""
        var latestBalance: Long? = null
        var latestTimestamp = ""
        // Bytes 6–7 of the management file become a hex string, for example 0x12 0x34 gives
        // "1234". An all-zero result such as "0000" becomes null, so the city from the journey
        // records is used instead.
        val managementCityCode = managementRaw?.takeIf { it.size >= 8 }?.let { Hex.string(it.copyOfRange(6, 8)) }
            ?.takeIf { !it.all { ch -> ch == '0' } }
        val journeyTransactions = mutableListOf<TransactionInfo>()
        // Up to 30 records are read. The first failed or empty response is treated as the end of
        // the file.
        for (index in 1..30) {
            if (channel.remainingMs() <= 0) break
            val response = channel.readRecord(0x1E, index)
            if (!response.ok) break
            val record = response.data
            if (record.isEmpty()) break
            session.addRaw(EP_AID, CardProtocol.T_UNION, 0x1E, index, record, "旅程记录")
            // Short or all-zero records are still stored raw, but `continue` leaves them out of
            // both the timestamp tracking and the journey parsing.
            if (record.size < 32 || record.all { it == 0x00.toByte() }) continue
            // Timestamps are compared as strings, so for fixed-length digit strings the greater
            // one is the later one. The initial empty string loses to any non-empty timestamp, so
            // the first valid record always sets the fallback values.
            val timestamp = TransitParsing.bcd(record, 25, 32)
            if (timestamp > latestTimestamp) {
                latestTimestamp = timestamp
                // The tracked city is replaced only when the lookup returns a value, so an unknown
                // city on a newer record keeps the older code.
                TransitParsing.journeyUsageCity(record, session.db)?.let { latestTravelCityCode = it }
                // 字节 21–24 作为余额备用值，随最新记录更新。
                latestBalance = Hex.long(record.copyOfRange(21, 25))
            }
            TransitParsing.parseJourneyRecord(record, session.db, index, managementCityCode)?.let { journeyTransactions += it }
        }

        // Management city first, then the journey city; a blank journey city becomes null. In the
        // terminal map that follows, associateBy keeps the later journey in list order when two
        // share a terminal.
        val fareCityCode = managementCityCode ?: latestTravelCityCode.takeIf { it.isNotBlank() }
        // 按终端机号索引旅程记录（不含进站），供解析消费记录时匹配。
        val journeysByTerminal = journeyTransactions
            .filter { !it.terminal.isNullOrBlank() && it.direction != TransactionDirection.ENTRY }
            .associateBy { it.terminal ?: "" }
        // 0x18 SFI 24：消费记录（23 字节，保留原始 + 解析）
        val fareTransactions = mutableListOf<TransactionInfo>()
        for (index in 1..30) {
            if (channel.remainingMs() <= 0) break
            // Each fare record is requested with an expected length of 23 bytes.
            val response = channel.readRecord(0x18, index, 23)
            if (!response.ok) break
            val record = response.data
            if (record.isEmpty()) break
            session.addRaw(EP_AID, CardProtocol.T_UNION, 0x18, index, record, "消费记录")
            // Records that parseFareRecord rejects (null) are dropped from the list, but their raw
            // bytes were already stored.
            TransitParsing.parseFareRecord(record, CardProtocol.T_UNION, 0x18, index, fareCityCode, session.db, journeysByTerminal)?.let { fareTransactions += it }
        }
        // 0x1A SFI 26：行业扩展记录。格式由发卡方自定义，只保留原始内容，不做字段解析。
        var extensionRecordCount = 0
        // Unlike the loops above, an all-zero record here ends the loop and is not stored. At most
        // 6 records are read.
        for (index in 1..6) {
            if (channel.remainingMs() <= 0) break
            val response = channel.readRecord(0x1A, index)
            if (!response.ok || response.data.isEmpty()) break
            if (response.data.all { it == 0x00.toByte() }) break
            session.addRaw(EP_AID, CardProtocol.T_UNION, 0x1A, index, response.data, "行业扩展记录")
            extensionRecordCount++
        }

        // The fallback is the value from bytes 21–24 of the record with the greatest timestamp,
        // and stays null if no record was at least 32 bytes and non-zero.
        if (balance == null) balance = latestBalance

        // 组装卡身份
        val issuerCode = issuanceRaw?.takeIf { it.size >= 8 }?.let { Hex.string(it.copyOfRange(0, 8)) }
        // Same expression as fareCityCode, so the identity city and the fare city always agree.
        val cityCode = managementCityCode ?: latestTravelCityCode.takeIf { it.isNotBlank() }
        val cityName = session.db?.cityName("TU", cityCode)
        val provinceName = session.db?.provinceName("TU", cityCode)
        // The application serial is bytes 10–19 of the issuance file, and is read only when at
        // least 20 bytes are present.
        val serialHex = issuanceRaw?.takeIf { it.size >= 20 }?.let { infoValue(it, 10, 20) }
        val cardNumber = serialHex?.let { serial ->
            // 应用序列号按 BCD 取值并去除前导零；不是 BCD 时退回十六进制。
            val bcd = Hex.bcd(serial)
            // ifBlank keeps the untrimmed string when every digit is zero, for example "0000"
            // trims to "" and falls back to "0000". The hex branch runs only when Hex.bcd gives an
            // empty string.
            if (bcd.isNotEmpty()) bcd.trimStart('0').ifBlank { bcd }
            else Hex.string(serial).trimStart('0').ifBlank { Hex.string(serial) }
        }
        val cardName = session.db?.cardName(cardNumber)
        // Validity start is bytes 20–23 and validity end is bytes 24–27, each kept only when it
        // yields exactly 8 BCD digits.
        val validStart = issuanceRaw?.takeIf { it.size >= 24 }?.let { infoValue(it, 20, 24) }?.let { Hex.bcd(it) }
            ?.takeIf { it.length == 8 }?.let { TransitParsing.formatDate(it) }
        val validEnd = issuanceRaw?.takeIf { it.size >= 28 }?.let { infoValue(it, 24, 28) }?.let { Hex.bcd(it) }
            ?.takeIf { it.length == 8 }?.let { TransitParsing.formatDate(it) }
        // getOrNull gives null when the file is shorter than 11 bytes, and `and 0xFF` turns the
        // signed byte into the range 0..255.
        val cardKind = managementRaw?.getOrNull(10)?.toInt()?.and(0xFF)
        // The interop card type is bytes 8–9 as hex. A value of "0000" is suppressed below, as is
        // a card kind of 0.
        val interopCode = managementRaw?.takeIf { it.size >= 10 }?.let { infoValue(it, 8, 10) }?.let { Hex.string(it) }
        val applicationType = issuanceRaw?.getOrNull(8)?.toInt()?.and(0xFF)
        val applicationVersion = issuanceRaw?.getOrNull(9)?.toInt()?.and(0xFF)
        val provinceCode = managementRaw?.takeIf { it.size >= 6 }?.let { Hex.string(it.copyOfRange(4, 6)) }
        val countryCode = managementRaw?.takeIf { it.size >= 4 }?.let { Hex.string(it.copyOfRange(0, 4)) }

        val identityFields = mutableListOf<CardField>()
        session.addFieldIfValue(identityFields, "发卡机构标识", issuerCode, true)
        session.addFieldIfValue(identityFields, "城市代码", cityCode, true)
        session.addFieldIfValue(identityFields, "省级代码", provinceCode, true)
        session.addFieldIfValue(identityFields, "国际代码", countryCode, true)
        session.addFieldIfValue(identityFields, "互通卡种", interopCode?.takeUnless { it == "0000" }, true)
        // The code is formatted as two uppercase hex digits, for example 10 becomes "0x0A".
        session.addFieldIfValue(identityFields, "卡种代码", cardKind?.takeIf { it != 0 }?.let { "0x%02X".format(it) }, true)
        session.addFieldIfValue(identityFields, "应用类型", applicationType?.let { "0x%02X".format(it) }, true)
        session.addFieldIfValue(identityFields, "应用版本", applicationVersion?.let { "0x%02X".format(it) }, true)
        session.addFieldIfValue(identityFields, "应用序列号", serialHex?.let { Hex.string(it) }, true)
        session.addFieldIfValue(identityFields, "应用生效", validStart)
        session.addFieldIfValue(identityFields, "应用失效", validEnd)
        session.addFieldIfValue(identityFields, "行业扩展记录", if (extensionRecordCount > 0) "$extensionRecordCount 条（0x1A）" else null)
        // 0x16 持卡人基本信息：解析后登记为身份字段，证件号码脱敏。
        holderRaw?.let {
            // If parsing returns null, every holder field is skipped by addFieldIfValue, but the
            // file size line is still added.
            val holder = TUnionCardholder.parse(it)
            session.addFieldIfValue(identityFields, "持卡人姓名", holder?.name)
            session.addFieldIfValue(identityFields, "证件类型", holder?.idType?.let { type -> "0x%02X".format(type) }, true)
            session.addFieldIfValue(identityFields, "证件号码（脱敏）", holder?.idNumber?.let(Hex::maskNumber), true)
            session.addFieldIfValue(identityFields, "0x16 卡类型", holder?.cardType?.let { code -> "0x%02X".format(code) }, true)
            session.addFieldIfValue(identityFields, "0x16 职工标识", holder?.employeeFlag?.let { flag -> "0x%02X".format(flag) }, true)
            session.addFieldIfValue(identityFields, "持卡人文件", "${it.size} 字节（0x16，仅本机验证）")
        }
        identityFields += CardField("芯片应用", "交通联合 · 电子钱包 EP")
        // These two fields are what readEc later reads.
        epCardName = cardName
        epCityCode = cityCode
        if (extensionRecordCount > 0) {
            session.warnOnce("卡内发现 $extensionRecordCount 条行业扩展记录（0x1A），格式由发卡方定义，已保留原始数据")
        }
        if (holderRaw != null) {
            session.warnOnce("已读取持卡人基本信息（0x16），含姓名与证件号码，仅开发版/实验室版本机验证，请勿导出分享")
        }
        // The database card name, when known, is used for the title, the issuer, and a second
        // subtitle segment.
        val title = cardName ?: "交通联合卡"
        val identity = CardIdentity(
            title = title,
            subtitle = listOfNotNull(cityName, cardName?.let { "交通联合" }).joinToString(" · ").ifBlank { "交通联合电子钱包" },
            category = CardCategory.TRANSIT,
            number = cardNumber,
            numberLabel = "应用序列号",
            numberSensitive = true,
            issuer = cardName ?: issuerCode,
            city = cityName,
            province = provinceName,
            validFrom = validStart,
            validTo = validEnd,
            cardType = cardKind?.takeIf { it != 0 }?.let { "交通联合卡 · 卡种 0x%02X".format(it) } ?: "交通联合卡",
            status = statusFor(validEnd),
            protocols = listOf(CardProtocol.T_UNION),
            note = "交通联合电子钱包应用（EP）",
            fields = identityFields,
        )
        session.setTransitIdentity(identity, title)
        if (balance != null) {
            // The balance is passed on exactly as parsed or as taken from the fallback bytes, with
            // no unit conversion.
            session.addWallet(WalletInfo("交通联合余额", balance, "CNY", CardProtocol.T_UNION, cardName, "BALANCE CHECK 80 5C"))
        } else {
            session.warnOnce("交通联合余额读取失败，卡内可能没有电子钱包或已锁定")
        }

        val applicationFields = buildList {
            add(CardField("应用类型", "EP 电子钱包"))
            add(CardField("余额命令", "80 5C 00 02 04", true))
            if (extensionRecordCount > 0) add(CardField("行业扩展", "$extensionRecordCount 条（0x1A）"))
        }
        session.addApplication(CardApplication(EP_AID, appName, CardProtocol.T_UNION, applicationFields))

        // 合并旅程记录与消费记录后登记交易。
        val mergedTransactions = TransitParsing.mergeJourneysAndFares(journeyTransactions, fareTransactions)
        // Each merged transaction is added once; the separate journey and fare lists are never
        // added themselves.
        mergedTransactions.forEach(session::addTransaction)
        if (mergedTransactions.isEmpty()) session.warnOnce("交通联合卡内未读取到交易记录")
        else if (mergedTransactions.all { it.line.isNullOrBlank() }) {
            val rideCities = mergedTransactions.mapNotNull { it.city }.distinct().joinToString("、").ifBlank { "未知" }
            val db = session.db
            // Without a database, the coverage count shown is 0.
            val coverage = db?.stationCityCount() ?: 0
            session.warnOnce(
                "交易记录未匹配到线路（乘车城市 $rideCities，本机线路站点库覆盖 $coverage 个城市）" +
                    "，只显示终端机号与卡内编码。",
            )
        }
    }

    /**
     * 交通联合 EC（电子现金）应用，AID A000000632010106。
     * 读取 SFI 2/3/8 的第 1 条记录并解析 TLV。
     */
    private fun readEc() {
        val select = channel.selectAid(EC_AID)
        // A failed select skips all of the EC data, including the balance and the logs.
        if (!select.ok) return
        session.markTransit()
        session.addRaw(EC_AID, CardProtocol.T_UNION, 0, 0, select.data, "FCI")
        val tags = mutableMapOf<Int, ByteArray>()
        // TLV parse failures are ignored. Because of putIfAbsent, and because the FCI is absorbed
        // first, FCI tags take precedence over record tags.
        fun absorb(data: ByteArray) {
            val map = runCatching { BerTlv.values(BerTlv.parse(data)) }.getOrNull() ?: return
            map.forEach { (tag, values) -> values.firstOrNull()?.let { tags.putIfAbsent(tag, it) } }
        }
        absorb(select.data)
        // 每个标签只保留最先出现的值
        for ((sfi, record) in listOf(0x02 to 1, 0x03 to 1, 0x08 to 1)) {
            if (channel.remainingMs() <= 0) break
            val response = channel.readRecord(sfi, record)
            if (!response.ok) continue
            session.addRaw(EC_AID, CardProtocol.T_UNION, sfi, record, response.data, "电子现金信息")
            absorb(response.data)
        }
        // The first 8 bytes of tag DF11 are used, and only when the tag holds at least 8 bytes.
        val issuerIdentifier = tags[0xDF11]?.takeIf { it.size >= 8 }?.let { Hex.string(it.copyOfRange(0, 8)) }
        val pan = tags[0x5A]?.let { pan(it) }
        val startDate = managementDate(tags, 0xDF25, 0x5F25)
        val expiryDate = managementDate(tags, 0xDF24, 0x5F24)
        val cardName = session.db?.cardName(pan)
        // GET DATA 9F79 读电子现金余额
        val balanceResponse = channel.getData(0x9F79, "读取电子现金余额 9F79")
        // If the response is TLV containing 9F79, that value is parsed. Otherwise the whole
        // response body is treated as the balance bytes.
        val balance = if (balanceResponse.ok) TransitParsing.emvBalance(tagValue(balanceResponse.data, 0x9F79) ?: balanceResponse.data) else null

        // EC 交易日志：按 9F4D / DF4D 日志入口及对应的日志格式 9F4F / DF4F 读取。
        val ecLogs = mutableListOf<TransactionInfo>()
        // Logs are read only when the card advertises a log entry tag. Both entries may be
        // present, in which case their logs are appended one after the other.
        if (tags.containsKey(0x9F4D)) {
            ecLogs += DolLogs.readLogs(channel, session, EC_AID, CardProtocol.T_UNION, 0x9F4D, 0x9F4F, cityCode = epCityCode)
        }
        if (tags.containsKey(0xDF4D)) {
            ecLogs += DolLogs.readLogs(channel, session, EC_AID, CardProtocol.T_UNION, 0xDF4D, 0xDF4F, cityCode = epCityCode)
        }

        // The city is taken from the EP city code, not from EC data, so it is null when the EP
        // pass did not run or found no city.
        val city = session.db?.cityName("TU", epCityCode)
        val province = session.db?.provinceName("TU", epCityCode)
        val fields = mutableListOf<CardField>()
        session.addFieldIfValue(fields, "发卡机构标识", issuerIdentifier, true)
        session.addFieldIfValue(fields, "城市代码", epCityCode, true)
        session.addFieldIfValue(fields, "卡号", pan?.let(Hex::maskNumber), true)
        session.addFieldIfValue(fields, "应用生效", startDate)
        session.addFieldIfValue(fields, "应用失效", expiryDate)
        fields += CardField("芯片应用", "交通联合 · 电子现金 EC")
        val identity = CardIdentity(
            title = cardName ?: "交通联合卡（电子现金）",
            subtitle = listOfNotNull(city, cardName?.let { "交通联合" }).joinToString(" · ").ifBlank { "交通联合电子现金" },
            category = CardCategory.TRANSIT,
            number = pan,
            numberLabel = "卡号",
            numberSensitive = true,
            issuer = cardName ?: issuerIdentifier,
            city = city,
            province = province,
            validFrom = startDate,
            validTo = expiryDate,
            cardType = "交通联合卡 · 电子现金",
            status = statusFor(expiryDate),
            protocols = listOf(CardProtocol.T_UNION),
            note = "交通联合电子现金应用（EC，TLV / DOL）",
            fields = fields,
        )
        session.setTransitIdentity(identity, identity.title)
        if (balance != null) {
            // 已有交通联合钱包时标为电子现金余额，否则作为交通联合余额
            val hasEp = session.wallets.any { it.protocol == CardProtocol.T_UNION }
            val label = if (hasEp) "电子现金余额" else "交通联合余额"
            // The EP card name is preferred over the name looked up from the PAN.
            session.addWallet(WalletInfo(label, balance, "CNY", CardProtocol.T_UNION, epCardName ?: cardName, "GET DATA 9F79"))
        }

        val appName = tags[0x50]?.let { Hex.ascii(it) }?.takeIf { it.isNotBlank() } ?: "T-Union EC"
        val appFields = buildList {
            add(CardField("应用类型", "EC 电子现金"))
            if (pan != null) add(CardField("卡号", Hex.maskNumber(pan), true))
            if (ecLogs.isNotEmpty()) add(CardField("交易日志", "${ecLogs.size} 条（DOL）"))
        }
        session.addApplication(CardApplication(EC_AID, appName, CardProtocol.T_UNION, appFields))
        ecLogs.forEach(session::addTransaction)
    }

    /**
     * Reads the file from offset 0 and maps both a failed status and an empty body to null, so
     * callers only need to null-check.
     */
    private fun readFile(sfi: Int): ByteArray? {
        val response = channel.readBinary(sfi, 0, 0)
        if (!response.ok) return null
        return response.data.takeIf { it.isNotEmpty() }
    }

    /**
     * Returns null instead of throwing when the range falls outside the array or is empty.
     */
    private fun infoValue(data: ByteArray, start: Int, end: Int): ByteArray? =
        if (start in 0..data.size && end <= data.size && start < end) data.copyOfRange(start, end) else null

    // 先取 4 字节 BCD 日期（YYYYMMDD），没有时再取 3 字节 BCD 日期（YYMMDD）。
    private fun managementDate(tags: Map<Int, ByteArray>, managementTag: Int, shortTag: Int): String? {
        // The 4-byte tag must give 8 digits. Only if it is missing or malformed is the 3-byte tag
        // tried, and its 6 digits get a "20" prefix to make 8.
        tags[managementTag]?.takeIf { it.size == 4 }?.let { Hex.bcd(it) }?.takeIf { it.length == 8 }
            ?.let { return TransitParsing.formatDate(it) }
        tags[shortTag]?.takeIf { it.size == 3 }?.let { Hex.bcd(it) }?.takeIf { it.length == 6 }
            ?.let { return TransitParsing.formatDate("20$it") }
        return null
    }

    private fun tagValue(data: ByteArray, tag: Int): ByteArray? {
        // A response that is not valid TLV gives null, and the caller then falls back to the raw
        // bytes.
        val nodes = runCatching { BerTlv.parse(data) }.getOrNull() ?: return null
        return BerTlv.first(nodes, tag)
    }

    /**
     * Decodes packed BCD two nibbles per byte. The `return null` inside buildString leaves pan
     * itself, because buildString is inline.
     */
    private fun pan(data: ByteArray): String? = buildString {
        for (byte in data) {
            val high = byte.toInt().ushr(4) and 0xF
            val low = byte.toInt() and 0xF
            // A 0xFF byte is skipped as padding and reading continues, while an F in the low
            // nibble alone ends the number. For example, 12 34 5F gives "12345", which is then
            // rejected as shorter than 12 digits.
            if (high == 0xF && low == 0xF) continue
            // Any nibble above 9, other than the F cases handled here, makes the whole number
            // invalid.
            if (high > 9) return null
            append(high)
            if (low == 0xF) break
            if (low > 9) return null
            append(low)
        }
    }.takeIf { it.length >= 12 }
}
