/*
 * Holds a response's data bytes together with its integer status.
 */
package com.garnovio.app.protocol

data class SecureResponse(val data: ByteArray, val status: Int)
