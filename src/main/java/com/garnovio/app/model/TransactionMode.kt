package com.garnovio.app.model

/** How the ride or charge happened, with its display label. */
enum class TransactionMode(val display: String) {
    /**
     * Mode is left out of TransactionInfo.fingerprint, so it never affects record identity.
     */
    METRO("地铁"),
    BUS("公交"),
    FERRY("轮渡"),
    TAXI("出租"),
    RETAIL("消费"),
    TOP_UP("充值"),
    OTHER("其他"),
}
