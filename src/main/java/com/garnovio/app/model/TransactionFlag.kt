/*
 * Pairs each flag with its display label and whether it is inferred; inferTransactionFlags decides
 * which flags apply.
 */
package com.garnovio.app.model

/**
 * 交通卡某笔出行可能发生的标记。除 [FREE] 外，其它标记只能根据多笔交易的
 * 时间、设备和金额做启发式推断，不等同于公交系统原生返回字段。
 */
enum class TransactionFlag(
    val display: String,
    val inferred: Boolean = false,
) {
    FREE("免费", false),
    TRANSFER("换乘", true),
    FREE_TRANSFER("免费换乘", true),
    OUT_OF_CITY("异地用卡", true),
    DAWN("清晨用卡", true),
    NIGHT("夜间用卡", true),
}
