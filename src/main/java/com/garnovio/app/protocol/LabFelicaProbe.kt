/*
 * Runs one FeliCa probe pass and turns the results into a LabSection of display rows. It connects
 * and reports the IDm and system code, then stops if the connection failed. Otherwise it lists the
 * system codes and, for each catalog service, requests the service and reads four blocks. Card
 * calls are wrapped in runCatching, so a failure becomes a row instead of an exception. A failed
 * connection also adds a message to the caller's shared warnings list.
 */
package com.garnovio.app.protocol

/** FeliCa 探测：记录 IDm、系统码，并逐个尝试公开服务码及读块。 */
internal class LabFelicaProbe(
    private val transport: FelicaTransport,
    private val systemCode: Int,
    private val manufacturer: String?,
    private val warnings: MutableList<String>
) {
    /**
     * The section is titled "FeliCa" when the connection fails and "FeliCa 服务探测" otherwise.
     */
    fun run(): LabSection {
        val lines = mutableListOf<LabLine>()
        val connected = runCatching { transport.connect() }.isSuccess
        lines += LabLine("连接", if (connected) "成功" else "失败")
        // An empty IDm is shown as "—" rather than as an empty hex string.
        val idm = transport.idm().takeIf { it.isNotEmpty() }?.let { Hex.string(it, true) } ?: "—"
        lines += LabLine("IDm", idm)
        lines += LabLine("当前系统码", "%04Xh".format(systemCode))
        if (!manufacturer.isNullOrBlank()) lines += LabLine("Manufacturer", manufacturer)
        if (!connected) {
            warnings += "FeliCa 连接失败，未发送命令"
            return LabSection("FeliCa", lines)
        }
        try {
            val channel = FelicaChannel(transport)
            val systems = runCatching { channel.readSystemCodes() }.getOrElse { emptyList() }
            if (systems.isEmpty()) {
                lines += LabLine("系统码列表", channel.lastError ?: "未返回")
            } else {
                lines += LabLine("系统码列表", systems.joinToString(" / ") { "%04X".format(it) }, mono = true)
            }
            lines += LabLine("", "—— 公开服务码探测 ——")
            var readable = 0
            var usable = 0
            for (service in LabAidCatalog.FELICA_SERVICES) {
                // An exception counts as not accepted, the same as a false result; the reason
                // shown comes from channel.lastError.
                val accepted = runCatching { channel.requestService(service.code) }.getOrDefault(false)
                val label = "%04X %s".format(service.code, service.label)
                if (!accepted) {
                    lines += LabLine(label, "不可用（${channel.lastError ?: "状态非 0"}）")
                    continue
                }
                usable++
                val blocks = runCatching { channel.readBlocks(service.code, intArrayOf(0, 1, 2, 3)) }.getOrNull()
                // Both null (the read threw) and an empty list count as a read failure, so
                // readable counts only services that returned at least one block.
                if (blocks.isNullOrEmpty()) {
                    lines += LabLine(label, "可用 · 读取失败（${channel.lastError ?: "无数据"}）")
                } else {
                    readable++
                    blocks.forEachIndexed { index, block ->
                        lines += LabLine("$label #$index", Hex.string(block, true), mono = true)
                    }
                }
            }
            // For example, if 3 of the 11 services accept and 2 of those return blocks, this row
            // reads "可用服务 3 / 11 · 成功读块 2".
            lines += LabLine("统计", "可用服务 $usable / ${LabAidCatalog.FELICA_SERVICES.size} · 成功读块 $readable")
            lines += LabLine("说明", "服务码来自公开资料；不可用不代表卡片不支持该业务，只表示当前公开服务码未直接开放")
        } finally {
            // Errors from close are swallowed so that they cannot replace the section returned
            // below.
            runCatching { transport.close() }
        }
        return LabSection("FeliCa 服务探测", lines)
    }
}
