/*
 * Sector-based MIFARE Classic access: a sector is authenticated with key A or B before its blocks
 * are read, and writes throw unless an implementation overrides writeBlock.
 */
package com.garnovio.app.protocol

/** Block/sector MIFARE Classic operations. */
interface MifareBlockTransport : CardTransport {
    val typeLabel: String
    val sectorCount: Int
    val atqa: Int? get() = null
    val sak: Int? get() = null

    fun authenticateSector(sector: Int, key: ByteArray, keyA: Boolean = true): Boolean
    fun readBlock(block: Int): ByteArray
    fun writeBlock(block: Int, data: ByteArray): Unit = throw UnsupportedOperationException("该传输不支持写入")
}
