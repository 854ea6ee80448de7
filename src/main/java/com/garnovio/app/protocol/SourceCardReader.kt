package com.garnovio.app.protocol

import android.nfc.Tag
import android.nfc.tech.Ndef
import com.garnovio.app.model.CardCategory
import com.garnovio.app.model.CardField
import com.garnovio.app.model.CardIdentity
import com.garnovio.app.model.CardProtocol
import com.garnovio.app.model.CardStatus
import com.garnovio.app.model.RawFile
import com.garnovio.app.model.ReadReport

/**
 * Source-data reader for access-control / campus / membership cards and NFC tags.
 *
 * Reads UID plus public NDEF only. Protected MIFARE Classic or DESFire sectors
 * are never read, and no keys are attempted.
 */
object SourceCardReader {
    private const val MAX_PAYLOAD_BYTES = 512
    // File id under which NDEF records are stored as raw files: ASCII "ND".
    const val NDEF_SFI = 0x4E44

    /** noteSuffix 追加在说明文字末尾 */
    fun buildIdentity(
        uid: String?,
        tech: String,
        records: List<NdefRecordInfo>,
        noteSuffix: String? = null
    ): CardIdentity {
        val techText = tech.ifBlank { "NFC" }
        val fields = buildList {
            if (!uid.isNullOrBlank()) add(CardField("UID", uid, mono = true))
            add(CardField("射频技术", techText))
            add(
                CardField(
                    "NDEF",
                    if (records.isEmpty()) "未发现或不可读" else "${records.size} 条记录"
                )
            )
            records.forEachIndexed { index, record ->
                add(
                    CardField(
                        "NDEF #${index + 1}",
                        "${record.summary} · ${record.payloadPreview}",
                        mono = true
                    )
                )
            }
            add(CardField("读取范围", "UID / NDEF / 公开技术参数；受保护扇区不读取"))
        }

        return CardIdentity(
            title = "门禁 / 校园 / 会员卡",
            subtitle = "仅源数据 · 不读取受保护扇区",
            category = CardCategory.SOURCE,
            number = uid,
            numberLabel = "UID",
            numberSensitive = false,
            issuer = null,
            city = null,
            cardType = "非接触卡 · 仅源数据",
            status = CardStatus.UNKNOWN,
            protocols = emptyList(),
            bin = null,
            note = "这类卡常见于门禁、校园卡、会员卡与 NFC 标签。本应用只显示 UID 与 NDEF 原文，不解析业务含义；MIFARE Classic / DESFire 的受保护扇区需要密钥，本应用不做密钥破解，也不写卡或克隆。${noteSuffix.orEmpty()}",
            fields = fields
        )
    }

    /**
     * The clock is injectable so scannedAtEpochMs can be fixed when testing.
     */
    fun buildReport(tag: Tag, clock: () -> Long = System::currentTimeMillis): ReadReport {
        // A tag without an id gives an empty UID, which buildIdentity then leaves out of the field
        // list.
        val uid = tag.id?.let { Hex.string(it) }.orEmpty()
        // Keeps only the simple class name, so "android.nfc.tech.NfcA" becomes "NfcA".
        val techList = tag.techList.map { it.substringAfterLast('.') }
        val tech = techList.joinToString(" / ")
        val records = readNdef(tag)

        val identity = buildIdentity(uid, tech, records)

        // record is zero-based, while the note numbers records from 1.
        val rawFiles = records.mapIndexed { index, record ->
            RawFile(
                aid = "NDEF",
                protocol = CardProtocol.UNKNOWN,
                sfi = NDEF_SFI,
                record = index,
                hex = record.payloadHex,
                note = "NDEF #${index + 1} ${record.summary}"
            )
        }

        return ReadReport(
            uid = uid,
            tech = tech,
            scannedAtEpochMs = clock(),
            identity = identity,
            rawFiles = rawFiles,
            warnings = listOf("仅读取 UID / NDEF 等公开源数据；未尝试密钥、写卡或克隆。")
        )
    }

    fun readNdef(tag: Tag?): List<NdefRecordInfo> {
        // Ndef.get returns null for tags without NDEF support. A null tag or a throwing lookup
        // also yields an empty list, so callers never see null.
        val ndef = tag?.let { runCatching { Ndef.get(it) }.getOrNull() } ?: return emptyList()
        // Any failure during connect or read collapses to an empty list instead of propagating.
        // Blank NDEF is then shown as "未发现或不可读".
        return runCatching {
            ndef.connect()
            ndef.ndefMessage?.records.orEmpty().map { record ->
                val payload = record.payload ?: ByteArray(0)
                val type = record.type ?: ByteArray(0)
                // Only the first MAX_PAYLOAD_BYTES of the payload are kept
                val stored = payload.copyOfRange(0, minOf(payload.size, MAX_PAYLOAD_BYTES))
                // payloadSize keeps the full length while payloadHex holds the capped copy. For
                // example, a 700-byte payload stores 512 bytes with truncated true.
                NdefRecordInfo(
                    tnf = record.tnf.toInt(),
                    typeHex = Hex.string(type),
                    payloadSize = payload.size,
                    payloadHex = Hex.string(stored),
                    truncated = payload.size > stored.size
                )
            }
        }.getOrDefault(emptyList()).also {
            // Close runs after both success and failure, and its own exception is swallowed so it
            // cannot mask the result.
            runCatching { ndef.close() }
        }
    }
}
