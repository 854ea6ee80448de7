/*
 * Exception for eMRTD protocol errors, with a message and optional cause.
 */
package com.garnovio.app.protocol

open class EmrtdException(message: String, cause: Throwable? = null) : Exception(message, cause)
