/*
 * Expiry states returned by statusFor, each with a Chinese display label.
 */
package com.garnovio.app.model

enum class CardStatus(val display: String) {
    ACTIVE("有效"), EXPIRING("即将到期"), EXPIRED("已过期"), UNKNOWN("有效期未知")
}
