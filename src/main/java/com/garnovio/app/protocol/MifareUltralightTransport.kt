/*
 * Names the CardTransport used for Ultralight and NTAG page reads.
 */
package com.garnovio.app.protocol

interface MifareUltralightTransport : CardTransport
