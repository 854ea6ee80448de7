/*
 * Holds the kenc and kmac keys as raw byte arrays.
 */
package com.garnovio.app.protocol

data class BacKeys(val kenc: ByteArray, val kmac: ByteArray)
