package com.garnovio.app.protocol

/** Result of a BAC mutual authentication: the ICC key material and whether the response MAC verified. */
data class BacResponse(val kIcc: ByteArray, val macVerified: Boolean)
