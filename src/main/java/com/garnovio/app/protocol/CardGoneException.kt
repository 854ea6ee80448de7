package com.garnovio.app.protocol

import java.io.IOException

/** The card left the field mid-read. */
class CardGoneException(message: String, cause: Throwable? = null) : IOException(message, cause)
