package com.garnovio.app.protocol

/** 八达通余额。 */
data class OctopusBalance(
    val cents: Long,
    val offset: Int,
    val legacyFallback: Boolean,
)
