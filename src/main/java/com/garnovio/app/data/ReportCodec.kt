/*
 * Converts a card read report to a JSON object and back, so a report can be stored and later
 * rebuilt. encode walks the report top-down, handing each nested record to a private encode
 * helper, and decode mirrors it with decode helpers that read the same key names. The identity and
 * field encoders are shared by the report, its variants and its applications. Enums are written by
 * constant name and read back with valueOf, so the key strings and enum names form the contract
 * between the two directions. Each decoder returns null for an entry it cannot use, and list
 * decoders drop those entries through mapNotNull.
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
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * 把 [ReadReport] 编码成 JSON 对象、并从 JSON 对象解码回来的编解码器，用 org.json 实现。
 *
 * 解码时**容忍缺失**：枚举值用 `runCatching { Enum.valueOf }.getOrDefault(...)` 防炸，
 * 无法识别时退回默认值；缺少必填键（title / label / aid / id / command）的条目被丢弃，
 * 不会连累整份报告。
 *
 * photoJpeg（ByteArray）走 Base64 编进同一份 JSON；为空时写 JSON null。
 */
internal object ReportCodec {

    /**
     * Each list is written as a JSON array of objects in the report's own order, and decode reads
     * the arrays back in that order, so entry order survives a round trip. The report identity
     * goes through encodeIdentity, the same helper used for each variant's identity.
     */
    fun encode(report: ReadReport): JSONObject = JSONObject().apply {
        put("uid", report.uid)
        put("tech", report.tech)
        put("scannedAtEpochMs", report.scannedAtEpochMs)
        put("identity", encodeIdentity(report.identity))
        put("wallets", JSONArray().apply { report.wallets.forEach { put(encodeWallet(it)) } })
        put("transactions", JSONArray().apply { report.transactions.forEach { put(encodeTransaction(it)) } })
        put("applications", JSONArray().apply { report.applications.forEach { put(encodeApplication(it)) } })
        put("variants", JSONArray().apply { report.variants.forEach { put(encodeVariant(it)) } })
        put("rawFiles", JSONArray().apply { report.rawFiles.forEach { put(encodeRawFile(it)) } })
        put("logs", JSONArray().apply { report.logs.forEach { put(encodeLog(it)) } })
        put("warnings", JSONArray(report.warnings))
        put("partial", report.partial)
        put("demo", report.demo)
        // org.json removes a key when put is given a Kotlin null, so JSONObject.NULL is written
        // instead to keep the photo key present. A non-null photo becomes a standard Base64 string
        // in the same document.
        put("photo", report.photoJpeg?.let { Base64.getEncoder().encodeToString(it) } ?: JSONObject.NULL)
    }

    /** identity 缺失或无效时回 null。 */
    fun decode(json: JSONObject): ReadReport? {
        // The identity is the only part whose failure rejects the whole report. If the object is
        // absent or its title is blank, decodeIdentity yields null and this returns null before
        // any list is read.
        val identity = json.optJSONObject("identity")?.let(::decodeIdentity) ?: return null
        // Scalars fall back to org.json defaults when their key is absent: an empty string for uid
        // and tech, 0 for scannedAtEpochMs, and false for the two flags. A photo string that the
        // Base64 decoder rejects throws IllegalArgumentException, which runCatching turns into a
        // null photo rather than a failed decode.
        return ReadReport(
            uid = json.optString("uid"),
            tech = json.optString("tech"),
            scannedAtEpochMs = json.optLong("scannedAtEpochMs"),
            identity = identity,
            wallets = json.optJSONArray("wallets").objects().mapNotNull(::decodeWallet),
            transactions = json.optJSONArray("transactions").objects().mapNotNull(::decodeTransaction),
            applications = json.optJSONArray("applications").objects().mapNotNull(::decodeApplication),
            variants = json.optJSONArray("variants").objects().mapNotNull(::decodeVariant),
            rawFiles = json.optJSONArray("rawFiles").objects().mapNotNull(::decodeRawFile),
            logs = json.optJSONArray("logs").objects().mapNotNull(::decodeLog),
            warnings = json.optJSONArray("warnings").stringList(),
            partial = json.optBoolean("partial", false),
            demo = json.optBoolean("demo", false),
            photoJpeg = json.stringOrNull("photo")?.let { encoded ->
                runCatching { Base64.getDecoder().decode(encoded) }.getOrNull()
            },
        )
    }

    /**
     * Required text is written with put and optional text with putNullable. Category, status and
     * protocols are stored as constant names, so renaming a constant makes previously saved
     * reports decode to the fallback value.
     */
    private fun encodeIdentity(identity: CardIdentity): JSONObject = JSONObject().apply {
        put("title", identity.title)
        putNullable("subtitle", identity.subtitle)
        put("category", identity.category.name)
        putNullable("number", identity.number)
        put("numberLabel", identity.numberLabel)
        put("numberSensitive", identity.numberSensitive)
        putNullable("issuer", identity.issuer)
        putNullable("city", identity.city)
        putNullable("province", identity.province)
        putNullable("validFrom", identity.validFrom)
        putNullable("validTo", identity.validTo)
        putNullable("cardType", identity.cardType)
        put("status", identity.status.name)
        put("protocols", JSONArray(identity.protocols.map { it.name }))
        putNullable("country", identity.country)
        putNullable("bin", identity.bin)
        putNullable("note", identity.note)
        put("fields", JSONArray().apply { identity.fields.forEach { put(encodeField(it)) } })
    }

    /**
     * Called for the report identity and for each variant's identity. Enum lookups go through
     * runCatching because valueOf throws on an unknown or empty name; a stored category that
     * matches no constant becomes CardCategory.UNKNOWN. Unlike the single protocol fields
     * elsewhere, the protocols list drops unrecognised names instead of replacing them, so
     * ["UNKNOWN", "XYZ"] decodes to just [CardProtocol.UNKNOWN].
     */
    private fun decodeIdentity(json: JSONObject): CardIdentity? {
        // The return inside ifBlank exits the whole function, so an empty or whitespace-only title
        // makes the identity null. The same pattern guards the required key in every decoder
        // below.
        val title = json.optString("title").ifBlank { return null }
        return CardIdentity(
            title = title,
            subtitle = json.stringOrNull("subtitle"),
            category = runCatching { CardCategory.valueOf(json.optString("category")) }
                .getOrDefault(CardCategory.UNKNOWN),
            number = json.stringOrNull("number"),
            numberLabel = json.optString("numberLabel", "卡号"),
            numberSensitive = json.optBoolean("numberSensitive", false),
            issuer = json.stringOrNull("issuer"),
            city = json.stringOrNull("city"),
            province = json.stringOrNull("province"),
            validFrom = json.stringOrNull("validFrom"),
            validTo = json.stringOrNull("validTo"),
            cardType = json.stringOrNull("cardType"),
            status = runCatching { CardStatus.valueOf(json.optString("status")) }
                .getOrDefault(CardStatus.UNKNOWN),
            protocols = json.optJSONArray("protocols").stringList().mapNotNull { name ->
                runCatching { CardProtocol.valueOf(name) }.getOrNull()
            },
            country = json.stringOrNull("country"),
            bin = json.stringOrNull("bin"),
            note = json.stringOrNull("note"),
            fields = json.optJSONArray("fields").objects().mapNotNull(::decodeField),
        )
    }

    /**
     * Shared by identities and applications, so changing these keys affects both.
     */
    private fun encodeField(field: CardField): JSONObject = JSONObject().apply {
        put("label", field.label)
        put("value", field.value)
        put("mono", field.mono)
        put("sensitive", field.sensitive)
    }

    private fun decodeField(json: JSONObject): CardField? {
        // A field without a label is dropped. When absent, value falls back to an empty string and
        // both flags fall back to false.
        val label = json.optString("label").ifBlank { return null }
        return CardField(
            label = label,
            value = json.optString("value"),
            mono = json.optBoolean("mono", false),
            sensitive = json.optBoolean("sensitive", false),
        )
    }

    /**
     * Amounts are stored as whole cents in a long, so no floating-point rounding enters the JSON.
     */
    private fun encodeWallet(wallet: WalletInfo): JSONObject = JSONObject().apply {
        put("label", wallet.label)
        put("balanceCents", wallet.balanceCents)
        put("currency", wallet.currency)
        put("protocol", wallet.protocol.name)
        putNullable("note", wallet.note)
        putNullable("source", wallet.source)
    }

    private fun decodeWallet(json: JSONObject): WalletInfo? {
        // A missing balanceCents reads as 0 and a missing currency as CNY. An unknown protocol
        // name becomes CardProtocol.UNKNOWN rather than dropping the wallet.
        val label = json.optString("label").ifBlank { return null }
        return WalletInfo(
            label = label,
            balanceCents = json.optLong("balanceCents"),
            currency = json.optString("currency", "CNY"),
            protocol = runCatching { CardProtocol.valueOf(json.optString("protocol")) }
                .getOrDefault(CardProtocol.UNKNOWN),
            note = json.stringOrNull("note"),
            source = json.stringOrNull("source"),
        )
    }

    private fun encodeApplication(application: CardApplication): JSONObject = JSONObject().apply {
        put("aid", application.aid)
        put("label", application.label)
        put("protocol", application.protocol.name)
        put("fields", JSONArray().apply { application.fields.forEach { put(encodeField(it)) } })
        putNullable("note", application.note)
    }

    private fun decodeApplication(json: JSONObject): CardApplication? {
        // When the label key is absent, the aid doubles as the label, so an entry holding only aid
        // "A0" decodes with label "A0".
        val aid = json.optString("aid").ifBlank { return null }
        return CardApplication(
            aid = aid,
            label = json.optString("label", aid),
            protocol = runCatching { CardProtocol.valueOf(json.optString("protocol")) }
                .getOrDefault(CardProtocol.UNKNOWN),
            fields = json.optJSONArray("fields").objects().mapNotNull(::decodeField),
            note = json.stringOrNull("note"),
        )
    }

    /**
     * The variant's wallets and transactions reuse the report-level encoders, so both levels share
     * one key layout.
     */
    private fun encodeVariant(variant: CardVariant): JSONObject = JSONObject().apply {
        put("id", variant.id)
        put("protocol", variant.protocol.name)
        put("label", variant.label)
        put("identity", encodeIdentity(variant.identity))
        put("wallets", JSONArray().apply { variant.wallets.forEach { put(encodeWallet(it)) } })
        put("transactions", JSONArray().apply { variant.transactions.forEach { put(encodeTransaction(it)) } })
        putNullable("applicationAid", variant.applicationAid)
    }

    private fun decodeVariant(json: JSONObject): CardVariant? {
        // Both the nested identity and the id are required. The identity is checked first, then
        // the id, and failing either drops only this variant from the report.
        val identity = json.optJSONObject("identity")?.let(::decodeIdentity) ?: return null
        val id = json.optString("id").ifBlank { return null }
        return CardVariant(
            id = id,
            protocol = runCatching { CardProtocol.valueOf(json.optString("protocol")) }
                .getOrDefault(CardProtocol.UNKNOWN),
            label = json.optString("label"),
            identity = identity,
            wallets = json.optJSONArray("wallets").objects().mapNotNull(::decodeWallet),
            transactions = json.optJSONArray("transactions").objects().mapNotNull(::decodeTransaction),
            applicationAid = json.stringOrNull("applicationAid"),
        )
    }

    /**
     * epochMillis and balanceAfterCents are nullable numbers. They are written as JSONObject.NULL
     * so the key survives, and decodeTransaction reads them back with longOrNull.
     */
    private fun encodeTransaction(transaction: TransactionInfo): JSONObject = JSONObject().apply {
        put("id", transaction.id)
        put("date", transaction.date)
        put("time", transaction.time)
        put("epochMillis", transaction.epochMillis ?: JSONObject.NULL)
        put("amountCents", transaction.amountCents)
        put("currency", transaction.currency)
        put("direction", transaction.direction.name)
        put("mode", transaction.mode.name)
        put("title", transaction.title)
        putNullable("subtitle", transaction.subtitle)
        putNullable("city", transaction.city)
        putNullable("line", transaction.line)
        putNullable("station", transaction.station)
        putNullable("terminal", transaction.terminal)
        put("balanceAfterCents", transaction.balanceAfterCents ?: JSONObject.NULL)
        put("protocol", transaction.protocol.name)
        putNullable("rawHex", transaction.rawHex)
        putNullable("note", transaction.note)
        put("archived", transaction.archived)
    }

    private fun decodeTransaction(json: JSONObject): TransactionInfo? {
        // Title, not id, is the required key here. When the id key is absent, the title is reused
        // as the id, so two such entries with the same title end up with equal ids.
        val title = json.optString("title").ifBlank { return null }
        // Unknown direction or mode names fall back to OTHER, and an unknown protocol falls back
        // to CardProtocol.UNKNOWN, so an entry is never dropped for an enum mismatch. amountCents
        // reads as 0 when missing.
        return TransactionInfo(
            id = json.optString("id", title),
            date = json.optString("date"),
            time = json.optString("time"),
            epochMillis = json.longOrNull("epochMillis"),
            amountCents = json.optLong("amountCents"),
            currency = json.optString("currency", "CNY"),
            direction = runCatching { TransactionDirection.valueOf(json.optString("direction")) }
                .getOrDefault(TransactionDirection.OTHER),
            mode = runCatching { TransactionMode.valueOf(json.optString("mode")) }
                .getOrDefault(TransactionMode.OTHER),
            title = title,
            subtitle = json.stringOrNull("subtitle"),
            city = json.stringOrNull("city"),
            line = json.stringOrNull("line"),
            station = json.stringOrNull("station"),
            terminal = json.stringOrNull("terminal"),
            balanceAfterCents = json.longOrNull("balanceAfterCents"),
            protocol = runCatching { CardProtocol.valueOf(json.optString("protocol")) }
                .getOrDefault(CardProtocol.UNKNOWN),
            rawHex = json.stringOrNull("rawHex"),
            note = json.stringOrNull("note"),
            archived = json.optBoolean("archived", false),
        )
    }

    private fun encodeRawFile(raw: RawFile): JSONObject = JSONObject().apply {
        put("aid", raw.aid)
        put("protocol", raw.protocol.name)
        put("sfi", raw.sfi)
        put("record", raw.record)
        put("hex", raw.hex)
        putNullable("note", raw.note)
    }

    private fun decodeRawFile(json: JSONObject): RawFile? {
        // Only aid is required. A missing sfi or record reads as 0 and a missing hex as an empty
        // string, so a kept entry may carry no data.
        val aid = json.optString("aid").ifBlank { return null }
        return RawFile(
            aid = aid,
            protocol = runCatching { CardProtocol.valueOf(json.optString("protocol")) }
                .getOrDefault(CardProtocol.UNKNOWN),
            sfi = json.optInt("sfi"),
            record = json.optInt("record"),
            hex = json.optString("hex"),
            note = json.stringOrNull("note"),
        )
    }

    private fun encodeLog(log: ApduLogEntry): JSONObject = JSONObject().apply {
        put("command", log.command)
        put("response", log.response)
        putNullable("note", log.note)
        put("elapsedMs", log.elapsedMs)
    }

    private fun decodeLog(json: JSONObject): ApduLogEntry? {
        // A log entry needs a non-blank command. A missing response becomes an empty string and a
        // missing elapsedMs becomes 0.
        val command = json.optString("command").ifBlank { return null }
        return ApduLogEntry(
            command = command,
            response = json.optString("response"),
            note = json.stringOrNull("note"),
            elapsedMs = json.optLong("elapsedMs"),
        )
    }
}
