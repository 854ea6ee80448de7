/*
 * Carries photo bytes and format plus an error message, each of which may be null.
 */
package com.garnovio.app.protocol

internal data class PhotoResult(val bytes: ByteArray?, val format: String?, val error: String?)
