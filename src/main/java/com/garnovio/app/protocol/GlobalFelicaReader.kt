/*
 * Identifies a FeliCa transit card by its public system codes and records what was read into the
 * shared ReadSession. The FelicaChannel requests the system codes, and GlobalCardCatalog matches
 * them to a card definition. The method then reads block 0 of each service in that definition and
 * stores every block it gets as raw hex. Finally it builds a CardIdentity and a CardApplication on
 * the session from the definition and the counts. No authentication or write commands are issued
 * here.
 */
package com.garnovio.app.protocol

import com.garnovio.app.model.CardApplication
import com.garnovio.app.model.CardCategory
import com.garnovio.app.model.CardField
import com.garnovio.app.model.CardIdentity
import com.garnovio.app.model.CardProtocol
import com.garnovio.app.model.CardStatus

/** Metrodroid 公开 FeliCa 系统码识别；仅读公开命令，不写入、不未授权认证。 */
class GlobalFelicaReader(
    private val transport: FelicaTransport,
    private val session: ReadSession
) {
    /**
     * Returns false when the card reports no system codes or the catalog finds no match, before
     * this method adds anything to the session. Once matched it returns true even if no service
     * block could be read.
     */
    fun read(): Boolean {
        val channel = FelicaChannel(transport, session.extraLogs)
        val systemCodes = channel.readSystemCodes()
        if (systemCodes.isEmpty()) {
            return false
        }

        // 识别只使用公开 System Code。
        val definition = GlobalCardCatalog.matchFelica(systemCodes.toSet()) ?: return false
        // Each code becomes four uppercase hex digits with no separator, so codes 0x0003 and
        // 0xFE00 give "0003FE00". The sfi slot carries the request-system-code command constant
        // instead of a service.
        session.addRawHex(
            aid = "FELICA",
            protocol = CardProtocol.GLOBAL_TRANSIT,
            sfi = FelicaFrames.CMD_REQUEST_SYSTEM_CODE,
            record = 0,
            hex = systemCodes.joinToString("") { "%04X".format(it) },
            note = "Request System Code"
        )
        session.markTransit()

        // A service is counted only when requestService succeeds and block 0 comes back non-null.
        // A service that fails either step is skipped without a field or a log here.
        var readServices = 0
        definition.services.forEach { service ->
            if (channel.requestService(service.code)) {
                val block = channel.readBlock(service.code, block = 0)
                if (block != null) {
                    readServices += 1
                    session.addRawHex(
                        aid = "FELICA",
                        protocol = CardProtocol.GLOBAL_TRANSIT,
                        sfi = service.code,
                        record = 0,
                        hex = Hex.string(block),
                        note = "${definition.card.title} ${service.label}"
                    )
                }
            }
        }

        val fields = buildList {
            add(CardField("FeliCa 系统码", systemCodes.joinToString(" / ") { "%04X".format(it) }, true))
            add(CardField("识别依据", "Metrodroid 公开系统码", true))
            // When the definition lists no services, the summary and per-service fields are left
            // out entirely.
            if (definition.services.isNotEmpty()) {
                add(
                    CardField(
                        "公开服务",
                        if (readServices == 0) "未读取到公开块" else "$readServices / ${definition.services.size} 项"
                    )
                )
                // Lists every catalog service by code and label, whether or not its block was
                // read.
                definition.services.forEach { service ->
                    add(CardField("服务 ${"%04X".format(service.code)}", service.label))
                }
            }
            add(CardField("读取范围", "系统码 / 公开服务块；未认证、未写卡"))
            add(CardField("解析状态", "已识别卡种；余额与交易解析待后续版本"))
        }
        val identity = CardIdentity(
            title = definition.card.title,
            subtitle = definition.card.subtitle,
            category = CardCategory.TRANSIT,
            number = transport.uidHex,
            numberLabel = "FeliCa IDm",
            numberSensitive = false,
            issuer = definition.card.issuer,
            city = definition.card.city,
            cardType = definition.card.cardType,
            status = CardStatus.UNKNOWN,
            protocols = listOf(CardProtocol.GLOBAL_TRANSIT),
            country = definition.card.country,
            note = definition.card.note,
            fields = fields
        )
        session.setTransitIdentity(identity, identity.title)
        session.addApplication(
            CardApplication(
                aid = definition.systemCodes.joinToString("/") { "%04X".format(it) },
                label = definition.card.title,
                protocol = CardProtocol.GLOBAL_TRANSIT,
                fields = listOf(
                    CardField("标准", "FeliCa", true),
                    CardField("系统码", systemCodes.joinToString(" / ") { "%04X".format(it) }, true),
                    CardField("读取方式", "公开命令；未认证", true)
                ),
                note = "Metrodroid FeliCa 系统码兼容"
            )
        )
        session.warnOnce("已按 Metrodroid 公开 FeliCa 系统码识别 ${definition.card.title}；本版本只读取公开服务块，未解析余额与交易。")
        return true
    }
}
