/*
 * Immutable status snapshot whose defaults describe a stopped bridge with no port, token,
 * addresses, served count or error.
 */
package com.garnovio.app.bridge

data class BridgeStatus(
    val running: Boolean = false,
    val port: Int = 0,
    val token: String = "",
    val addresses: List<String> = emptyList(),
    val waiting: Boolean = false,
    val reading: Boolean = false,
    val lastTitle: String? = null,
    val lastAt: Long = 0L,
    val served: Int = 0,
    val error: String? = null,
)
