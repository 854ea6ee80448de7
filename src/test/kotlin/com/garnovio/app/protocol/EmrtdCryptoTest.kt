/*
 * Checks EmrtdCrypto's BAC helpers against fixed expected bytes. mrzInformation builds the key
 * string from number and dates, deriveBacKeys turns that string into kenc and kmac, and
 * deriveSessionKeys combines two 16-byte inputs into session keys.
 */
package com.garnovio.app.protocol

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** BAC key derivation against the worked example of ICAO Doc 9303 part 11 (appendix D). */
@RunWith(RobolectricTestRunner::class)
class EmrtdCryptoTest {
    @Test
    fun bacKeysFromTheWorkedExample() {
        val mrzInfo = EmrtdCrypto.mrzInformation("L898902C", LocalDate.of(1969, 8, 6), LocalDate.of(1994, 6, 23))
        // The number is padded with '<' to nine characters and followed by its check digit, then
        // birth YYMMDD and expiry YYMMDD each take a check digit, giving 24 characters.
        assertEquals("L898902C<369080619406236", mrzInfo)

        // K_seed 239AB9CB282DAF66231DC5A4DF6BFBAE gives these two with counters 1 and 2.
        val keys = EmrtdCrypto.deriveBacKeys(mrzInfo)
        assertEquals("AB94FDECF2674FDFB9B391F85D7F76F2", Hex.string(keys.kenc))
        assertEquals("7962D9ECE03D1ACD4C76089DCE131543", Hex.string(keys.kmac))
    }

    @Test
    fun sessionKeysFromTheWorkedExample() {
        val keys = EmrtdCrypto.deriveSessionKeys(
            Hex.bytes("0B795240CB7049B01C19B33E32804F0B"),
            Hex.bytes("0B4F80323EB3191CB04970CB4052790B"),
        )
        assertEquals("979EC13B1CBFE9DCD01AB0FED307EAE5", Hex.string(keys.kenc))
        assertEquals("F1CB1F1FB5ADF208806B89DC579DC1F8", Hex.string(keys.kmac))
    }
}
