/*
 * Lists the card applications the model distinguishes, each with a long display name, a short name
 * and a badge code, and sorts them into groups by kind. The transit, bank and document groups
 * never overlap, and UNKNOWN belongs to none of them, so all three flags are false for it.
 */
package com.garnovio.app.model

enum class CardProtocol(val display: String, val short: String, val badge: String) {
    T_UNION("交通联合", "T-Union", "TU"),
    CITY_UNION("城市一卡通", "CityUnion", "CU"),
    OCTOPUS("八达通", "Octopus", "OP"),
    MACAU_PASS("澳门通", "Macau Pass", "MP"),
    EASYCARD("悠游卡", "EasyCard", "EC"),
    T_MONEY("T-money", "T-money", "TM"),
    SUICA("Suica / PASMO", "Suica/PASMO", "SU"),
    ICOCA("ICOCA", "ICOCA", "IC"),
    EZLINK("EZ-Link", "EZ-Link", "EZ"),
    NETS_FLASHPAY("NETS FlashPay", "NETS", "NF"),
    LOCAL_TRANSIT("地方交通卡", "Local", "LT"),
    CALYPSO("Calypso 交通卡", "Calypso", "CY"),
    GLOBAL_TRANSIT("全球交通卡", "Global", "GT"),
    UNIONPAY("银联 PBOC", "UnionPay", "UP"),
    VISA("Visa", "Visa", "VI"),
    MASTERCARD("万事达", "Mastercard", "MC"),
    AMEX("美国运通", "Amex", "AX"),
    JCB("JCB", "JCB", "JC"),
    DISCOVER("Discover", "Discover", "DS"),
    OTHER_PAYMENT("EMV 支付应用", "EMV", "EMV"),
    EMRTD("电子证件", "eMRTD", "ID"),
    UNKNOWN("未知应用", "Unknown", "?");

    /**
     * Thirteen constants, including CALYPSO and GLOBAL_TRANSIT, which protocolTone still maps to
     * "neutral".
     */
    val isTransit: Boolean
        get() = this in setOf(
            T_UNION, CITY_UNION, OCTOPUS, MACAU_PASS, EASYCARD, T_MONEY, SUICA, ICOCA, EZLINK,
            NETS_FLASHPAY, LOCAL_TRANSIT, CALYPSO, GLOBAL_TRANSIT
        )

    /**
     * Seven constants, OTHER_PAYMENT included.
     */
    val isBank: Boolean
        get() = this in setOf(UNIONPAY, VISA, MASTERCARD, AMEX, JCB, DISCOVER, OTHER_PAYMENT)

    val isDocument: Boolean
        get() = this == EMRTD
}
