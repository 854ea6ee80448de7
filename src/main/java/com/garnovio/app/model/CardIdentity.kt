/*
 * Holds what a card read yields: title, category, number and issuer details, status, protocols and
 * extra display fields. Its one method decides whether the number is shown whole or masked through
 * Hex.
 */
package com.garnovio.app.model

import com.garnovio.app.protocol.Hex

/** 卡身份 —— 读卡结果的核心 */
data class CardIdentity(
    /** 标题 */
    val title: String,
    val subtitle: String? = null,
    val category: CardCategory = CardCategory.UNKNOWN,
    /** 卡号 */
    val number: String? = null,
    val numberLabel: String = "卡号",
    val numberSensitive: Boolean = false,

    val issuer: String? = null,        // 发卡行 / 发行地
    val city: String? = null,          // 所属城市
    val province: String? = null,      // 所属省份
    val validFrom: String? = null,     // 有效期起
    val validTo: String? = null,       // 有效期止
    val cardType: String? = null,      // 卡类型
    val status: CardStatus = CardStatus.UNKNOWN,
    val protocols: List<CardProtocol> = emptyList(),

    val country: String? = null,
    val bin: String? = null,
    val note: String? = null,
    val fields: List<CardField> = emptyList(),
) {
    /** 根据开关返回用于展示的卡号 */
    fun maskedNumber(showFull: Boolean): String? {
        // A missing number yields null whatever showFull is.
        val full = number ?: return null
        // Masking happens only when the number is marked sensitive and showFull is false. For
        // example, a sensitive number with showFull false goes through Hex.maskNumber, and any
        // other combination returns it unchanged.
        return if (showFull || !numberSensitive) full else Hex.maskNumber(full)
    }
}
