/*
 * Builds fixed, in-memory sample ReadReport values, one per DemoCard constant, so the result
 * screens can be filled without a physical card. create dispatches to one private builder per
 * constant. Each builder assembles an identity, wallets, transactions, applications, raw files and
 * an APDU log from literals, then stamps the report with the current time. The builders share only
 * the two warning constants. Every report is marked demo = true and partial = false and has
 * DEMO_WARNING as its last warning. Nothing is cached, so each call returns newly built objects.
 */
package com.garnovio.app.data

import com.garnovio.app.model.ApduLogEntry
import com.garnovio.app.model.CardApplication
import com.garnovio.app.model.CardCategory
import com.garnovio.app.model.CardField
import com.garnovio.app.model.CardIdentity
import com.garnovio.app.model.CardProtocol
import com.garnovio.app.model.CardStatus
import com.garnovio.app.model.CardVariant
import com.garnovio.app.model.RawFile
import com.garnovio.app.model.ReadReport
import com.garnovio.app.model.TransactionDirection
import com.garnovio.app.model.TransactionInfo
import com.garnovio.app.model.TransactionMode
import com.garnovio.app.model.WalletInfo

/**
 * Added only by the three bank-category builders, always ahead of DEMO_WARNING; the transit sample
 * omits it. The text says that balances, full statements and the issuer name are not on the chip,
 * and that the BIN result comes from the built-in offline table and is for reference only.
 */
private const val BANK_WARNING = "银行卡的账户余额、完整账单和发卡行名称不会存储在芯片中；BIN 识别结果来自内置离线库，仅供参考。"

/**
 * Every sample report ends its warnings list with this string.
 */
private const val DEMO_WARNING = "演示数据：用于展示界面与读取结果，不是真实卡片。"

/** 内置演示样张：用于展示界面与读取结果。 */
object DemoCards {

    /**
     * The when has no else branch, so it must stay exhaustive: adding a DemoCard constant fails to
     * compile until it is mapped here. Each call rebuilds the report, giving the same literals
     * with a new timestamp.
     */
    fun create(card: DemoCard): ReadReport = when (card) {
        DemoCard.TRANSIT -> transit()
        // BANK maps to the debit sample; the other two bank constants map to the credit samples.
        DemoCard.BANK -> visaDebit()
        DemoCard.DUAL_VISA -> dualVisa()
        DemoCard.PBOC_CREDIT -> pbocCredit()
    }

    /**
     * Transit-card sample with one wallet, four trip and top-up records, one application, two raw
     * files and three APDU exchanges; it is the only builder without BANK_WARNING.
     */
    private fun transit(): ReadReport {
        // `scannedAtEpochMs` is the moment the sample is built, so every call returns a new timestamp.
        // Validity dates and transaction dates stay fixed strings.
        val now = System.currentTimeMillis()
        // number is the 应用序列号 field value with its three leading zeros dropped, and validFrom and
        // validTo repeat the 应用生效 and 应用失效 field strings, so a change to one must be mirrored in
        // the other.
        val idInfo = CardIdentity(
            title = "黄山交通联合卡",
            subtitle = "黄山 · 交通联合",
            category = CardCategory.TRANSIT,
            number = "31049914000123456",
            numberLabel = "应用序列号",
            numberSensitive = true,
            issuer = "黄山市公共交通有限公司",
            city = "黄山",
            province = "安徽",
            validFrom = "2024-01-01",
            validTo = "2034-12-31",
            cardType = "交通联合卡 · 卡种 0x02",
            status = CardStatus.ACTIVE,
            protocols = listOf(CardProtocol.T_UNION),
            note = "交通联合电子钱包应用（EP）；演示数据。",
            fields = listOf(
                CardField("发卡机构标识", "0355421000000000", true),
                CardField("城市代码", "3710", true),
                CardField("省级代码", "0034", true),
                CardField("国际代码", "00000156", true),
                CardField("互通卡种", "0001", true),
                CardField("卡种代码", "0x02", true),
                CardField("应用类型", "0x01", true),
                CardField("应用版本", "0x01", true),
                CardField("应用序列号", "00031049914000123456", true),
                CardField("应用生效", "2024-01-01"),
                CardField("应用失效", "2034-12-31"),
                CardField("芯片应用", "交通联合 · 电子钱包 EP"),
                CardField("制卡时间", "芯片未公开（可参考应用生效日期）"),
            ),
        )
        // The balanceAfterCents values form a chain that can be traced: the top-up of 5000 leaves
        // 4960, the next spend of 200 leaves 4960 − 200 = 4760, and the later spend of 200 leaves
        // 4760 − 200 = 4560. The entry record carries no balance. The list keeps its literal order
        // and is not sorted by time here. Amounts are in fen, so 200 is ¥2.00.
        val transactions = listOf(
            TransactionInfo(
                id = "demo-tu-1",
                date = "2026-10-20", time = "08:31:00",
                amountCents = 200L,
                direction = TransactionDirection.SPEND, mode = TransactionMode.BUS,
                title = "屯溪老街",
                subtitle = "公交 1路 · 黄山",
                city = "黄山", line = "1路", station = "屯溪老街",
                terminal = "371000123456", balanceAfterCents = 4560L,
                protocol = CardProtocol.T_UNION,
                rawHex = "000100000037100012345600120000000000000000C80000303920261020083000371000000000000000",
            ),
            TransactionInfo(
                id = "demo-tu-2",
                date = "2026-10-19", time = "18:42:00",
                amountCents = 200L,
                direction = TransactionDirection.SPEND, mode = TransactionMode.BUS,
                title = "黄山北站",
                subtitle = "公交 21路 · 黄山",
                city = "黄山", line = "21路", station = "黄山北站",
                terminal = "371000654321", balanceAfterCents = 4760L,
                protocol = CardProtocol.T_UNION,
            ),
            TransactionInfo(
                id = "demo-tu-3",
                date = "2026-10-18", time = "09:10:00",
                amountCents = 5000L,
                direction = TransactionDirection.TOP_UP, mode = TransactionMode.TOP_UP,
                title = "充值",
                subtitle = "黄山 · 电子钱包充值",
                city = "黄山",
                terminal = "371000112233", balanceAfterCents = 4960L,
                protocol = CardProtocol.T_UNION,
            ),
            // 上车记录：金额为 0，不带交易后余额。
            TransactionInfo(
                id = "demo-tu-4",
                date = "2026-10-20", time = "08:02:00",
                amountCents = 0L,
                direction = TransactionDirection.ENTRY, mode = TransactionMode.BUS,
                title = "屯溪老街",
                subtitle = "公交 1路 · 黄山 · 上车",
                city = "黄山", line = "1路", station = "屯溪老街",
                terminal = "371000123456",
                protocol = CardProtocol.T_UNION,
            ),
        )
        // Each logged response is the matching raw file's hex with 9000 appended. The SFI 0x15
        // read returns the 发卡信息 record. The 805C000204 command, which is the spaced 余额命令 value in
        // the application fields, returns the 电子钱包余额 file. Keep rawFiles, logs and those fields in
        // step when editing any one of them.
        return ReadReport(
            uid = "04A1B2C3D4E5F6",
            tech = "IsoDep / NfcA",
            scannedAtEpochMs = now,
            identity = idInfo,
            wallets = listOf(
                WalletInfo(
                    label = "交通联合余额", balanceCents = 4760L,
                    protocol = CardProtocol.T_UNION,
                    note = "以卡内电子钱包为准",
                    source = "BALANCE CHECK 80 5C",
                ),
            ),
            transactions = transactions,
            applications = listOf(
                CardApplication(
                    aid = "A000000632010105", label = "TUEP",
                    protocol = CardProtocol.T_UNION,
                    fields = listOf(
                        CardField("应用类型", "EP 电子钱包"),
                        CardField("余额命令", "80 5C 00 02 04", true),
                    ),
                ),
            ),
            rawFiles = listOf(
                RawFile("A000000632010105", CardProtocol.T_UNION, sfi = 0x15, record = 0x00,
                    hex = "035542100000000001010003104991400012345620240101203412310000", note = "发卡信息"),
                RawFile("A000000632010105", CardProtocol.T_UNION, sfi = 0x00, record = 0x00,
                    hex = "00003039", note = "电子钱包余额"),
            ),
            logs = listOf(
                ApduLogEntry(
                    command = "00A4040008A00000063201010500",
                    response = "6F118407A000000632010105A5065004545545509000",
                    note = "选择应用 A000000632010105",
                ),
                ApduLogEntry(
                    command = "00B0950000",
                    response = "0355421000000000010100031049914000123456202401012034123100009000",
                    note = "读二进制文件 SFI 0x15",
                ),
                ApduLogEntry(
                    command = "805C000204",
                    response = "000030399000",
                    note = "查询电子钱包余额",
                ),
            ),
            warnings = listOf(DEMO_WARNING),
            partial = false,
            demo = true,
        )
    }

    /**
     * Debit-card sample for DemoCard.BANK, with one chip electronic-cash wallet, one transaction
     * and a three-step APDU log.
     */
    private fun visaDebit(): ReadReport {
        val now = System.currentTimeMillis()
        // title joins the issuer name, the 卡产品名 field and the 卡等级 field with " · ". The 卡 BIN
        // field 400221 is the first six digits of number, so editing number means updating that
        // field, the masked number in the application fields, and the raw record, whose hex
        // contains the same digits.
        val idInfo = CardIdentity(
            title = "中国银行 · 长城跨境通（VISA） · 金卡",
            subtitle = "VISA DEBIT",
            category = CardCategory.BANK,
            number = "4002211234567890",
            numberLabel = "卡号",
            numberSensitive = true,
            issuer = "中国银行（BIN 推断）",
            validFrom = "2024-01-01",
            validTo = "2030-12-31",
            cardType = "储蓄卡",
            status = CardStatus.ACTIVE,
            protocols = listOf(CardProtocol.VISA),
            country = "中国",
            note = "银行卡芯片只公开卡片与应用信息；账户余额和账单不在芯片内。卡产品名与卡等级来自公开号段整理，仅供参考。演示数据。",
            fields = listOf(
                CardField("应用标识 AID", "A0000000031010", true),
                CardField("卡组织", "Visa"),
                CardField("卡种（BIN）", "储蓄卡"),
                CardField("卡产品名", "长城跨境通（VISA）"),
                CardField("卡等级", "金卡"),
                CardField("卡 BIN", "400221", true),
                CardField("应用标签", "VISA DEBIT"),
                CardField("应用货币", "CNY (156)"),
                CardField("发卡国家代码", "0156", true),
                CardField("发卡国家", "中国"),
                CardField("有效期", "2030-12-31"),
                CardField("应用生效", "2024-01-01"),
                CardField("PAN 序列号", "1"),
                CardField("AIP", "1980", true),
                CardField("AFL", "08010100", true),
                CardField("芯片能力", "EMV / PBOC 非接触"),
                CardField("制卡时间", "芯片未公开（可参考应用生效日期）"),
            ),
        )
        // 1250 is ¥12.50; the same value appears as the application's 电子现金余额 field and as the
        // transaction's balanceAfterCents. The note keeps this balance apart from the bank account
        // balance, which the warning says the chip does not hold.
        val wallet = WalletInfo(
            label = "电子现金余额",
            balanceCents = 1250L,
            protocol = CardProtocol.VISA,
            note = "CNY · 仅芯片电子现金余额，不等于银行账户余额",
            source = "GET DATA 9F79",
        )
        // One spend of 350 (¥3.50) that leaves 1250, so the balance before it was 1250 + 350 =
        // 1600.
        val txList = listOf(
            TransactionInfo(
                id = "demo-visa-1",
                date = "2026-10-15", time = "12:20:00",
                amountCents = 350L,
                direction = TransactionDirection.SPEND, mode = TransactionMode.RETAIL,
                title = "便利店消费",
                subtitle = "电子现金 · 上海",
                city = "上海",
                balanceAfterCents = 1250L,
                protocol = CardProtocol.VISA,
            ),
        )
        // The masked number keeps the first six and last four digits of number, with four
        // asterisks in between: 4002211234567890 becomes 400221 **** 7890.
        val apps = listOf(
            CardApplication(
                aid = "A0000000031010", label = "VISA DEBIT",
                protocol = CardProtocol.VISA,
                fields = listOf(
                    CardField("类型", "储蓄卡"),
                    CardField("卡号", "400221 **** 7890", true),
                    CardField("有效期", "2030-12-31"),
                    CardField("电子现金余额", "¥12.50"),
                ),
            ),
        )
        val rawFiles = listOf(
            RawFile("A0000000031010", CardProtocol.VISA, sfi = 0x01, record = 0x01,
                hex = "70325A0840022112345678905F2403301231", note = "银行卡记录"),
        )
        // The second command carries the application AID A0000000031010 used by apps and rawFiles.
        // The response strings are plain literals and are not derived from other values here.
        val apduLog = listOf(
            ApduLogEntry("00A404000E325041592E5359532E444446303100", "6F293CF63FFF8E0C5A2916650691CD42942615B0B04B949D5F6F7C23850C54EAD168261B7FE95C", "选择 PPSE"),
            ApduLogEntry("00A4040007A000000003101000", "6F7E027CD52285611A79A2F55A243E82206DCDB5136ECB75C8CF86", "选择支付应用"),
            ApduLogEntry("80A800000683043600000000", "770A820219809404080101009000", "GPO"),
        )
        // warnings list BANK_WARNING before DEMO_WARNING, and no variants argument is passed,
        // unlike dualVisa.
        return ReadReport(
            uid = "0477AABBCCDDEE",
            tech = "IsoDep / NfcA",
            scannedAtEpochMs = now,
            identity = idInfo,
            wallets = listOf(wallet),
            transactions = txList,
            applications = apps,
            rawFiles = rawFiles,
            logs = apduLog,
            warnings = listOf(
                BANK_WARNING,
                DEMO_WARNING,
            ),
            partial = false,
            demo = true,
        )
    }

    /**
     * Dual-application credit sample that presents one physical card as two CardVariant entries.
     * The top-level identity, wallets and transactions are taken from the VISA variant, so the
     * report's default content matches visaVariant.
     */
    private fun dualVisa(): ReadReport {
        val now = System.currentTimeMillis()
        // Shared by both identities, their fields and both application entries, so the expiry
        // string stays identical across those places.
        val validTo = "2031-08-31"
        // Reused as the number of both identities. The masked form 476173 **** 1004 in the
        // application fields is typed separately and must match this number's first six and last
        // four digits.
        val pan = "4761738854321004"
        // Passed both as the report identity and as visaVariant's identity, and upCard is derived
        // from it by copy.
        val baseCard = CardIdentity(
            title = "Visa 信用卡",
            subtitle = "Visa · 信用卡",
            category = CardCategory.BANK,
            number = pan,
            numberLabel = "卡号",
            numberSensitive = true,
            validFrom = "2024-09-01",
            validTo = validTo,
            cardType = "信用卡",
            status = CardStatus.ACTIVE,
            protocols = listOf(CardProtocol.VISA),
            country = "中国",
            note = "双标卡：默认展示 Visa 应用，可切换到银联 PBOC 应用。演示数据。",
            fields = listOf(
                CardField("应用标识 AID", "A0000000031010", true),
                CardField("应用标签", "VISA CREDIT"),
                CardField("应用货币", "CNY (156)"),
                CardField("有效期", validTo),
                CardField("应用生效", "2024-09-01"),
                CardField("PAN 序列号", "1"),
                CardField("AIP", "1980", true),
                CardField("AFL", "08010100", true),
                CardField("双标卡", "另含银联 PBOC 应用，可在结果页切换"),
                CardField("制卡时间", "芯片未公开（可参考应用生效日期）"),
            ),
        )
        // `copy` keeps number, validity, category, status, country and card type from `baseCard`.
        // Only title, subtitle, protocols, fields and note differ, so both variants
        // describe one physical card.
        val upCard = baseCard.copy(
            title = "银联信用卡",
            subtitle = "银联 PBOC · 信用卡",
            protocols = listOf(CardProtocol.UNIONPAY),
            fields = listOf(
                CardField("应用标识 AID", "A000000333010102", true),
                CardField("应用标签", "UnionPay Credit"),
                CardField("应用货币", "CNY (156)"),
                CardField("有效期", validTo),
                CardField("应用生效", "2024-09-01"),
                CardField("PAN 序列号", "1"),
                CardField("卡种", "信用卡"),
                CardField("AIP", "1980", true),
                CardField("AFL", "08010100", true),
                CardField("双标卡", "另含 Visa 应用，可在结果页切换"),
                CardField("制卡时间", "芯片未公开（可参考应用生效日期）"),
            ),
            note = "双标卡的银联 PBOC 应用；演示数据。",
        )
        // 8800 fen is ¥88.00, the value shown in the Visa application field and the
        // `balanceAfterCents` of the only transaction.
        val wallet = WalletInfo(
            label = "电子现金余额",
            balanceCents = 8800L,
            protocol = CardProtocol.VISA,
            note = "仅芯片电子现金余额，不等于银行账户余额",
            source = "GET DATA 9F79",
        )
        // The single spend of 1200 leaves 8800, so the balance before it was 8800 + 1200 = 10000.
        val visaTxs = listOf(
            TransactionInfo(
                id = "demo-visa-dual-1",
                date = "2026-10-21", time = "19:05:00",
                amountCents = 1200L,
                direction = TransactionDirection.SPEND, mode = TransactionMode.RETAIL,
                title = "便利店消费",
                subtitle = "电子现金 · 上海",
                city = "上海",
                balanceAfterCents = 8800L,
                protocol = CardProtocol.VISA,
            ),
        )
        // copy keeps amount, date, time, title and balanceAfterCents and changes only the id and
        // the protocol, so both variants list the same purchase under distinct ids.
        val upTxs = visaTxs.map { it.copy(id = "demo-up-1", protocol = CardProtocol.UNIONPAY) }
        // The variant id and `applicationAid` both equal the Visa AID, the same value used
        // in `applications` and `rawFiles`.
        val visaVariant = CardVariant(
            id = "A0000000031010",
            protocol = CardProtocol.VISA,
            label = "Visa · 信用卡",
            identity = baseCard,
            wallets = listOf(wallet),
            transactions = visaTxs,
            applicationAid = "A0000000031010",
        )
        // The wallet copy keeps `balanceCents` 8800 and changes only protocol and source. Both
        // variants therefore show the same electronic-cash balance.
        val upVariant = CardVariant(
            id = "A000000333010102",
            protocol = CardProtocol.UNIONPAY,
            label = "银联 PBOC · 信用卡",
            identity = upCard,
            wallets = listOf(wallet.copy(protocol = CardProtocol.UNIONPAY, source = "标签 9F79")),
            transactions = upTxs,
            applicationAid = "A000000333010102",
        )
        // identity, wallets and transactions reuse the exact objects given to visaVariant, and the
        // variants list puts visaVariant first. The two raw files carry identical hex under
        // different AIDs. The middle warning explains the two payment applications and comes
        // before DEMO_WARNING.
        return ReadReport(
            uid = "04C1D2E3F4A5B6",
            tech = "IsoDep / NfcA",
            scannedAtEpochMs = now,
            identity = baseCard,
            wallets = listOf(wallet),
            transactions = visaTxs,
            applications = listOf(
                CardApplication(
                    aid = "A0000000031010", label = "VISA CREDIT",
                    protocol = CardProtocol.VISA,
                    fields = listOf(
                        CardField("类型", "信用卡"),
                        CardField("卡号", "476173 **** 1004", true),
                        CardField("有效期", validTo),
                        CardField("电子现金余额", "¥88.00"),
                    ),
                    note = "Visa 信用应用（默认）",
                ),
                CardApplication(
                    aid = "A000000333010102", label = "UnionPay Credit",
                    protocol = CardProtocol.UNIONPAY,
                    fields = listOf(
                        CardField("类型", "信用卡"),
                        CardField("卡号", "476173 **** 1004", true),
                        CardField("有效期", validTo),
                        CardField("卡种", "信用卡"),
                    ),
                    note = "银联 PBOC 应用",
                ),
            ),
            variants = listOf(visaVariant, upVariant),
            rawFiles = listOf(
                RawFile("A0000000031010", CardProtocol.VISA, sfi = 0x01, record = 0x01,
                    hex = "70325A0847617388543210045F2403310831", note = "Visa 记录"),
                RawFile("A000000333010102", CardProtocol.UNIONPAY, sfi = 0x01, record = 0x01,
                    hex = "70325A0847617388543210045F2403310831", note = "银联记录"),
            ),
            logs = listOf(
                ApduLogEntry("00A404000E325041592E5359532E444446303100", "6F293CF63FFF8E0C5A2916650691CD42942615B0B04B949D5F6F7C23850C54EAD168261B7FE95C", "选择 PPSE"),
                ApduLogEntry("00A4040007A000000003101000", "6F7E027CD52285611A79A2F55A243E82206DCDB5136ECB75C8CF86", "选择 Visa 应用"),
                ApduLogEntry("00A4040007A00000033301010200", "6F108407A000000333010102A50550035550439000", "选择银联应用"),
            ),
            warnings = listOf(
                BANK_WARNING,
                "这张卡包含 Visa 与银联两个支付应用，默认展示 Visa 应用。",
                DEMO_WARNING,
            ),
            partial = false,
            demo = true,
        )
    }

    /**
     * Credit-card sample with a single application. It passes empty wallet and transaction lists,
     * making it the only bank sample without an electronic-cash wallet, and its log holds just the
     * application-select exchange.
     */
    private fun pbocCredit(): ReadReport {
        val now = System.currentTimeMillis()
        // Shared by the identity, its 有效期 field and the application fields.
        val validTo = "2029-06-30"
        // The application's masked number 622588 **** 7890 is the first six and last four digits
        // of this number, written out by hand.
        val card = CardIdentity(
            title = "银联信用卡",
            subtitle = "银联 PBOC · 信用卡",
            category = CardCategory.BANK,
            number = "6225881234567890",
            numberLabel = "卡号",
            numberSensitive = true,
            validFrom = "2023-07-01",
            validTo = validTo,
            cardType = "信用卡",
            status = CardStatus.ACTIVE,
            protocols = listOf(CardProtocol.UNIONPAY),
            country = "中国",
            note = "PBOC 信用应用；芯片内不保存账单与账户余额。演示数据。",
            fields = listOf(
                CardField("应用标识 AID", "A000000333010103", true),
                CardField("应用标签", "UnionPay Credit"),
                CardField("应用货币", "CNY (156)"),
                CardField("有效期", validTo),
                CardField("应用生效", "2023-07-01"),
                CardField("PAN 序列号", "1"),
                CardField("卡种", "信用卡"),
                CardField("AIP", "1980", true),
                CardField("AFL", "08010100", true),
                CardField("芯片能力", "PBOC 非接触"),
                CardField("制卡时间", "芯片未公开（可参考应用生效日期）"),
            ),
        )
        // Same warning order as the other bank samples: BANK_WARNING, then DEMO_WARNING.
        return ReadReport(
            uid = "04D9E8F7A6B5C4",
            tech = "IsoDep / NfcA",
            scannedAtEpochMs = now,
            identity = card,
            wallets = emptyList(),
            transactions = emptyList(),
            applications = listOf(
                CardApplication(
                    aid = "A000000333010103", label = "UnionPay Credit",
                    protocol = CardProtocol.UNIONPAY,
                    fields = listOf(
                        CardField("类型", "信用卡"),
                        CardField("卡号", "622588 **** 7890", true),
                        CardField("有效期", validTo),
                    ),
                    note = "银联信用应用",
                ),
            ),
            rawFiles = listOf(
                RawFile("A000000333010103", CardProtocol.UNIONPAY, sfi = 0x01, record = 0x01,
                    hex = "70325A0862258812345678905F2403290630", note = "银行卡记录"),
            ),
            logs = listOf(
                ApduLogEntry("00A4040007A00000033301010300", "6F108407A000000333010103A50550035550439000", "选择银联应用"),
            ),
            warnings = listOf(
                BANK_WARNING,
                DEMO_WARNING,
            ),
            partial = false,
            demo = true,
        )
    }
}
