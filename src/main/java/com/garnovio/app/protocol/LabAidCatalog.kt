/*
 * Holds the fixed lookup tables for lab probing: application identifiers with display labels, file
 * identifiers to try, and FeliCa service codes with labels. Each table is a read-only list built
 * once, when the object is first used. LabFelicaProbe walks FELICA_SERVICES in declaration order,
 * so the order of this list sets the order of its output lines. The size of the list is also the
 * denominator in the probe's statistics line.
 */
package com.garnovio.app.protocol

/**
 * Lab 测试字典：AID、文件标识和 FeliCa 服务码。
 */
object LabAidCatalog {

    /**
     * hex holds the identifier as an uppercase hex string rather than bytes, so a caller must
     * convert it before sending it. Lengths differ between entries, from 12 to 32 hex digits here.
     * label is the name shown next to it.
     */
    data class Aid(val hex: String, val label: String)

    /** 公开 AID 目录。 */
    val ISO_AIDS: List<Aid> = listOf(
        Aid("315041592E5359532E4444463031", "PSE"),
        Aid("325041592E5359532E4444463031", "PPSE"),
        Aid("A000000632010105", "交通联合/城市应用 0105"),
        Aid("A000000632010106", "交通联合/城市应用 0106"),
        Aid("A00000000386980701", "城市一卡通公共应用"),
        Aid("5041592E41505059", "岭南通 YCT1"),
        Aid("5041592E5449434C", "岭南通 YCT2"),
        Aid("5041592E535A54", "深圳通 PAY.SZT"),
        Aid("D156000015B9ABB9B2D3A6D3C3", "天府通"),
        Aid("535A504B5F5A5959", "苏州通 SZPK_ZYY"),
        Aid("91560000144D4F542E424D4143303031", "北京一卡通 MOT.BMAC001"),
        Aid("4150312E5748435443", "武汉通 AP1.WHCTC"),
        Aid("535558494E2E4444463031", "苏州市民卡 SUXIN.DDF01"),
        Aid("315449432E494341", "Calypso 1TIC.ICA"),
        Aid("334D54522E494341", "Calypso 3MTR.ICA"),
        Aid("A000000333010101", "PBOC 借记"),
        Aid("A000000333010102", "PBOC 贷记"),
        Aid("A000000333010103", "PBOC 准贷记"),
        Aid("A000000333010104", "PBOC 电子现金"),
        Aid("A000000333010106", "PBOC 扩展"),
        Aid("A0000000031010", "Visa"),
        Aid("A000000003101001", "Visa 扩展"),
        Aid("A0000000032010", "Visa Electron"),
        Aid("A0000000033010", "Visa Interlink"),
        Aid("A0000000041010", "Mastercard"),
        Aid("A0000000043060", "Maestro"),
        Aid("A0000000046000", "Mastercard Cirrus"),
        Aid("A0000000651010", "JCB"),
        Aid("A0000001523010", "Discover"),
        Aid("A0000001524010", "Discover 扩展"),
        Aid("A0000002771010", "UnionPay 测试"),
        Aid("A0000003241010", "American Express"),
        Aid("A00000002501", "American Express 旧版"),
        Aid("A0000002471001", "eMRTD"),
        Aid("B0C4C3C5CDA8C7AEB0FC", "澳门通"),
        Aid("414D544A41564143415244", "AMTJAVACARD 中转应用"),
        Aid("D4100000030001", "T-money")
    )

    /** 探测用的文件标识。 */
    val FILE_IDS: List<String> = listOf(
        "3F00", "2F00", "2FE2", "4000", "4001", "4100", "4200", "4300",
        "4400", "5000", "5100", "5200", "5300"
    )

    /**
     * code holds a 16-bit service code in an Int. The probe prints it with %04X, so 0x0117 appears
     * as "0117". The list below has 11 entries, so the probe's statistics line always ends in "/
     * 11".
     */
    data class FelicaService(val code: Int, val label: String)

    /** 常见 FeliCa service code 及其标签。 */
    val FELICA_SERVICES: List<FelicaService> = listOf(
        FelicaService(0x0117, "八达通余额"),
        FelicaService(0x008B, "日本交通 IC 属性"),
        FelicaService(0x090F, "日本交通 IC 历史"),
        FelicaService(0x110B, "Edy 卡号"),
        FelicaService(0x1317, "Edy 余额"),
        FelicaService(0x170F, "Edy 使用记录"),
        FelicaService(0x300B, "KMT 卡号"),
        FelicaService(0x1017, "KMT 余额"),
        FelicaService(0x200F, "KMT 使用记录"),
        FelicaService(0x100B, "MRTJ 卡号"),
        FelicaService(0x10D7, "MRTJ 余额")
    )
}
