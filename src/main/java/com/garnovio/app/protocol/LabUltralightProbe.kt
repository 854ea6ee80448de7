/*
 * Runs a read-only probe of a MIFARE Ultralight or NTAG tag and turns the results into a
 * LabSection of label and value lines. It connects, sends GET_VERSION to learn the chip details
 * and page count, and dumps pages using READ commands that each return four pages. It then
 * re-reads page 4 to check for the NDEF capability container and closes the tag. Problems are
 * appended to the caller's shared warnings list instead of being thrown, so a partial dump still
 * comes back.
 */
package com.garnovio.app.protocol

import android.nfc.tech.MifareUltralight

/**
 * 只读 GET_VERSION + 读页，含页注释与结束说明。
 */
class LabUltralightProbe(
    private val ultralight: MifareUltralight,
    private val warnings: MutableList<String>,
) {
    fun run(): LabSection {
        val lines = mutableListOf<LabLine>()
        // connect and setTimeout share one runCatching, so a failure in either one is reported as
        // a failed connection.
        val connected = runCatching {
            ultralight.connect()
            ultralight.setTimeout(2500)
        }.isSuccess
        lines.add(LabLine("连接", if (connected) "成功" else "失败"))
        if (!connected) {
            warnings.add("Ultralight/NTAG 连接失败，未读取页面")
            return LabSection("Ultralight / NTAG", lines)
        }
        try {
            // GET_VERSION (0x60)
            val versionRaw = runCatching {
                ultralight.transceive(byteArrayOf(0x60))
            }.getOrNull()
            // version is non-null only when a response arrived and parseVersion accepted it, which
            // is why versionRaw!! below cannot hit null.
            val version = versionRaw?.let { MifareUltralightReader.parseVersion(it) }
            if (version != null) {
                lines.add(LabLine("芯片厂商", version.vendor))
                lines.add(LabLine("产品类型", version.productType))
                lines.add(LabLine("产品型号", version.productName.ifBlank { "—" }))
                lines.add(LabLine("产品子类型", version.productSubtype))
                lines.add(LabLine("版本", version.productVersion))
                lines.add(LabLine("容量", version.storageLabel))
                lines.add(LabLine("GET_VERSION", Hex.string(versionRaw!!, true)))
            } else {
                lines.add(
                    LabLine(
                        "GET_VERSION",
                        versionRaw?.takeIf { it.isNotEmpty() }?.let { Hex.string(it, true) } ?: "无响应",
                    ),
                )
                warnings.add("GET_VERSION 无有效响应（部分早期 Ultralight 不支持），改用直接读页")
            }
            // The reported page count is trusted only within 4..256. If GET_VERSION gave nothing
            // usable, the probe falls back to 16 pages, which is pages 0 to 0x0F.
            val pageCount = version?.pageCount?.takeIf { it in 4..256 } ?: 16
            lines.add(LabLine("", "—— 页 0–${pageCount - 1} 原始数据 ——"))
            var page = 0
            var pagesRead = 0
            // The page index advances by 4 per READ. For example, with pageCount 45 the reads
            // start at 0, 4, and so on up to 44, and the last block contributes only page 44.
            while (page < pageCount) {
                // READ (0x30) returns four pages at once
                val block = runCatching {
                    ultralight.transceive(
                        byteArrayOf(0x30, (page and 0xFF).toByte()),
                    )
                }.getOrNull()
                // A failed or short response ends the dump, so pagesRead counts only the pages
                // actually listed.
                if (block == null || block.size < 16) {
                    warnings.add(String.format("Ultralight 读取在页 0x%02X 中断", page))
                    break
                }
                for (index in 0 until 4) {
                    val target = page + index
                    if (target >= pageCount) break
                    val pageBytes = block.copyOfRange(index * 4, index * 4 + 4)
                    lines.add(
                        LabLine(
                            String.format("页 %02X", target),
                            Hex.string(pageBytes, true) + pageNote(target, pageBytes),
                        ),
                    )
                    pagesRead++
                }
                page += 4
            }
            lines.add(LabLine("读取统计", "$pagesRead 页 · 未尝试 PWD_AUTH、写页或克隆"))
            lines.add(LabLine("", "—— 关键页说明 ——"))
            lines.add(LabLine("锁定字节", "页 2 记录块 0–2 的锁定位；页 3 为 OTP 与锁定高位"))
            // Page 4 is read again here, so the capability-container line is still produced when
            // the main loop stopped before reaching it.
            val cc = runCatching {
                ultralight.transceive(byteArrayOf(0x30, 4))
            }.getOrNull()
            if (cc != null && cc.size >= 4) {
                // Bytes are masked to unsigned values before comparing. E1 followed by 10 is the
                // Type 2 Tag NDEF magic and version.
                val magic =
                    (cc[0].toInt() and 0xFF) == 0xE1 && (cc[1].toInt() and 0xFF) == 0x10
                lines.add(
                    LabLine(
                        "NDEF 能力容器",
                        if (magic) {
                            "存在（E1 10，Type 2 Tag）· ${Hex.string(cc.copyOfRange(0, 4), true)}"
                        } else {
                            "未发现 E1 10 签名 · 页 4 原始 ${Hex.string(cc.copyOfRange(0, 4), true)}"
                        },
                    ),
                )
            } else {
                lines.add(LabLine("NDEF 能力容器", "页 4 不可读"))
            }
        } finally {
            // Errors from close are swallowed so the finally block never replaces the section
            // being returned.
            runCatching { ultralight.close() }
        }
        return LabSection("Ultralight / NTAG", lines)
    }

    /**
     * Returns a suffix for the page line. Page 4 gets the NDEF label only when its first two bytes
     * are E1 10.
     */
    private fun pageNote(page: Int, data: ByteArray): String = when (page) {
        0, 1 -> " · UID"
        2 -> " · 锁定字节"
        3 -> " · OTP / 锁定高位"
        4 -> if (data.size >= 2 && (data[0].toInt() and 0xFF) == 0xE1 && (data[1].toInt() and 0xFF) == 0x10) {
            " · NDEF 能力容器"
        } else {
            " · 能力容器"
        }
        else -> ""
    }
}
