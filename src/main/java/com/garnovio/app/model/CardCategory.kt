/*
 * Names each kind of card together with its Chinese display text.
 */
package com.garnovio.app.model

/** 卡片类别 */
enum class CardCategory(val display: String) {
    TRANSIT("交通卡"),
    BANK("银行卡"),
    DUAL("双标卡"),
    DOCUMENT("电子证件"),
    SOURCE("源数据卡"),
    UNKNOWN("未知卡"),
}
