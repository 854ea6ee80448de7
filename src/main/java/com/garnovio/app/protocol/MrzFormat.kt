/*
 * Lists the supported MRZ layouts, each with a display label, the expected number of lines and the
 * characters per line.
 */
package com.garnovio.app.protocol

enum class MrzFormat(val display: String, val lineCount: Int, val lineLength: Int) {
    TD1("TD1", 3, 30),
    TD2("TD2", 2, 36),
    TD3("TD3", 2, 44),
    // 以下中国通行证格式均为三行×30 字符。
    CN_CARD("中国通行证机读码", 3, 30),
    CN_HOME_RETURN("港澳居民来往内地通行证机读码", 3, 30),
    CN_TAIWAN("台湾居民来往大陆通行证机读码", 3, 30),
}
