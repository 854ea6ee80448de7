/*
 * One raw record as hex, located by AID, SFI and record number.
 */
package com.garnovio.app.model

data class RawFile(
    val aid: String,
    val protocol: CardProtocol,
    val sfi: Int,
    val record: Int,
    val hex: String,
    val note: String? = null
)
