package com.garnovio.stubs.nfc

import android.os.Bundle

/**
 * Stands in for a contactless card: the chip's side of every frame that the phone's NFC controller
 * carries. An ISO-DEP card, a FeliCa card, a MIFARE Classic or an Ultralight card each implement this
 * one interface; [StandInTag] turns any of them into a real [android.nfc.Tag].
 */
interface SimulatedCard {
    /** The anticollision identifier the phone reports as Tag.getId(). */
    val uid: ByteArray

    /** The technologies the phone's NFC stack reports for this card, in tag order, with their extras. */
    val technologies: List<CardTechnology>

    /** Answers one frame sent through the connected [technology] (a TagTechnology code, e.g. ISO_DEP). */
    fun transceive(technology: Int, command: ByteArray): ByteArray

    /** Called when the phone (re)activates the card: selections and sessions start over, as on power-up. */
    fun reset() {}
}

/** One technology of a tag: its android.nfc.tech.TagTechnology code and the extras Android attaches to it. */
data class CardTechnology(val code: Int, val extras: Bundle = Bundle())
