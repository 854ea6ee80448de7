/*
 * Adds the card's IDm, which FelicaChannel puts into each command.
 */
package com.garnovio.app.protocol

interface FelicaTransport : CardTransport {
    fun idm(): ByteArray
}
