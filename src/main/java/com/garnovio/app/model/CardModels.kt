/*
 * Computes two values from card data: an expiry status from a date string, and a lowercase key for
 * each protocol, where SUICA and ICOCA share one key and EZLINK and NETS_FLASHPAY share another.
 */
package com.garnovio.app.model

import com.garnovio.app.protocol.Hex
import java.time.LocalDate

// Cards whose expiry falls within the next 90 days count as expiring.
fun statusFor(validTo: String?, now: LocalDate = LocalDate.now()): CardStatus {
    // When Hex.parseDate gives null, no date comparison runs and the result is UNKNOWN.
    val expiry = Hex.parseDate(validTo) ?: return CardStatus.UNKNOWN
    return when {
        expiry.isBefore(now) -> CardStatus.EXPIRED
        // An expiry of today counts as EXPIRING and one exactly 90 days ahead as ACTIVE, because
        // isBefore excludes equal dates.
        expiry.isBefore(now.plusDays(90)) -> CardStatus.EXPIRING
        else -> CardStatus.ACTIVE
    }
}

/**
 * CALYPSO, GLOBAL_TRANSIT, JCB, DISCOVER, OTHER_PAYMENT and UNKNOWN fall to the else branch and
 * get "neutral".
 */
fun protocolTone(protocol: CardProtocol): String = when (protocol) {
    CardProtocol.T_UNION -> "transit"
    CardProtocol.CITY_UNION -> "city"
    CardProtocol.OCTOPUS -> "octopus"
    CardProtocol.MACAU_PASS -> "macau"
    CardProtocol.EASYCARD -> "easycard"
    CardProtocol.T_MONEY -> "tmoney"
    CardProtocol.SUICA, CardProtocol.ICOCA -> "suica"
    CardProtocol.EZLINK, CardProtocol.NETS_FLASHPAY -> "ezlink"
    CardProtocol.LOCAL_TRANSIT -> "local"
    CardProtocol.UNIONPAY -> "unionpay"
    CardProtocol.VISA -> "visa"
    CardProtocol.MASTERCARD -> "mastercard"
    CardProtocol.AMEX -> "amex"
    CardProtocol.EMRTD -> "document"
    else -> "neutral"
}
