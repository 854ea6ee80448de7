package com.garnovio.app.model

/**
 * One decoded card transaction, transit or payment. Amounts are in whole cents.
 */
data class TransactionInfo(
    val id: String,
    val date: String,
    val time: String,
    val epochMillis: Long? = null,
    val amountCents: Long = 0,
    val currency: String = "CNY",
    val direction: TransactionDirection = TransactionDirection.OTHER,
    val mode: TransactionMode = TransactionMode.OTHER,
    val title: String,
    val subtitle: String? = null,
    val city: String? = null,
    val line: String? = null,
    val station: String? = null,
    val terminal: String? = null,
    val balanceAfterCents: Long? = null,
    val protocol: CardProtocol = CardProtocol.UNKNOWN,
    val rawHex: String? = null,
    val flags: List<TransactionFlag> = emptyList(),
    val note: String? = null,
    val archived: Boolean = false,
) {
    /**
     * Plain string concatenation, so sorting is lexical. It matches chronological order only when
     * date and time both use fixed-width, most-significant-first formats.
     */
    val sortKey: String get() = date + time

    /**
     * Only SPEND and TOP_UP count as fares. Every other direction gives false, even when
     * amountCents is nonzero.
     */
    val hasFare: Boolean
        get() = direction == TransactionDirection.SPEND || direction == TransactionDirection.TOP_UP

    /**
     * Identity string built from protocol, date, time, amount, direction, place and title.
     */
    fun fingerprint(): String = listOf(
        protocol.name,
        date,
        time,
        amountCents.toString(),
        direction.name,
        terminal.orEmpty(),
        station.orEmpty(),
        line.orEmpty(),
        city.orEmpty(),
        title,
    ).joinToString("|") +
        // Records with neither date nor time get the id appended to keep them distinct.
        (if (date.isBlank() && time.isBlank()) "|$id" else "")
}
