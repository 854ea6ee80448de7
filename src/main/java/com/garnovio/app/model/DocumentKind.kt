/*
 * Document types with Chinese labels; shortDisplay equals display except for two kinds.
 */
package com.garnovio.app.model

enum class DocumentKind(val display: String, val shortDisplay: String = display) {
    AUTO("自动识别"),
    PASSPORT("护照"),
    HK_MACAO("往来港澳通行证"),
    TAIWAN("往来台湾通行证"),
    HOME_RETURN("港澳居民来往内地通行证", "回乡证"),
    TAIWAN_COMPATRIOT("台湾居民来往大陆通行证", "台胞证")
}
