/*
 * Derives flags across the whole list: dated, timed spends are sorted by date then time as strings
 * and checked against the issuing city, and their metro, bus and ferry rides get time-of-day, free
 * and transfer flags. Flags gather per transaction id and are copied back in input order.
 */
package com.garnovio.app.model

/**
 * Dawn is 05:00 inclusive to 07:00 exclusive; night runs from 22:00 through 04:59, wrapping
 * midnight.
 */
private const val DAWN_START_SECONDS = 5 * 3600
private const val DAWN_END_SECONDS = 7 * 3600
private const val NIGHT_START_SECONDS = 22 * 3600
private const val TRANSFER_WINDOW_SECONDS = 90 * 60
private val RIDE_MODES = setOf(TransactionMode.METRO, TransactionMode.BUS, TransactionMode.FERRY)

/**
 * 根据整份记录集合生成交易标记。输入可无序；结果保持原顺序，并把每个交易 id
 * 映射到该交易自己的标记。换乘判断依赖与上一笔出行的时间/设备比较。
 */
fun inferTransactionFlags(
    transactions: List<TransactionInfo>,
    issuingCity: String? = null,
): List<TransactionInfo> {
    val spend = transactions
        .filter { it.direction == TransactionDirection.SPEND }
        .filter { it.date.isNotBlank() && secondsOfDay(it.time) != null }
        .sortedWith(compareBy({ it.date }, { it.time }))
    val rides = spend.filter { it.mode in RIDE_MODES }
    val flagsById = linkedMapOf<String, MutableList<TransactionFlag>>()

    val cardCity = issuingCity?.trim()?.takeIf(String::isNotBlank)
    if (cardCity != null) {
        spend.forEach { transaction ->
            val transactionCity = transaction.city?.trim()?.takeIf(String::isNotBlank)
            if (transactionCity != null && transactionCity != cardCity) {
                flagsById.getOrPut(transaction.id) { mutableListOf() }.add(TransactionFlag.OUT_OF_CITY)
            }
        }
    }

    rides.forEachIndexed { index, ride ->
        val flags = flagsById.getOrPut(ride.id) { mutableListOf() }
        val seconds = secondsOfDay(ride.time) ?: return@forEachIndexed
        if (seconds in DAWN_START_SECONDS until DAWN_END_SECONDS) {
            flags.add(TransactionFlag.DAWN)
        }
        // Example: 23:30 is 84600 seconds, at least 79200, so NIGHT; 04:59 is 17940, below 18000,
        // so NIGHT too.
        if (seconds >= NIGHT_START_SECONDS || seconds < DAWN_START_SECONDS) {
            flags.add(TransactionFlag.NIGHT)
        }

        val previous = rides.getOrNull(index - 1)
        // Compares only with the preceding ride in sorted order, on the same date, 0 to 5400
        // seconds later; e.g. bus at 08:00 (28800) then metro at 09:20 (33600) gives 4800, a
        // transfer.
        val transfer = previous != null &&
            previous.date == ride.date &&
            ((secondsOfDay(ride.time) ?: Int.MIN_VALUE) - (secondsOfDay(previous.time) ?: Int.MIN_VALUE))
                .let { it in 0..TRANSFER_WINDOW_SECONDS } &&
            (previous.mode != ride.mode || isDifferentRide(previous, ride))

        // A zero-amount ride gets FREE_TRANSFER instead of TRANSFER, never both.
        if (ride.amountCents == 0L) {
            flags.add(if (transfer) TransactionFlag.FREE_TRANSFER else TransactionFlag.FREE)
        } else if (transfer) {
            flags.add(TransactionFlag.TRANSFER)
        }
    }

    return transactions.map { transaction ->
        val flags = flagsById[transaction.id].orEmpty().distinct()
        if (flags.isEmpty()) transaction else transaction.copy(flags = flags)
    }
}

/**
 * Terminals decide when both are known; otherwise line|station strings must both be non-blank and
 * differ, so missing data means the same ride.
 */
private fun isDifferentRide(previous: TransactionInfo, ride: TransactionInfo): Boolean {
    val previousTerminal = previous.terminal?.trim().orEmpty()
    val currentTerminal = ride.terminal?.trim().orEmpty()
    if (previousTerminal.isNotBlank() && currentTerminal.isNotBlank()) {
        return previousTerminal != currentTerminal
    }
    val previousRoute = listOfNotNull(previous.line, previous.station).joinToString("|")
    val currentRoute = listOfNotNull(ride.line, ride.station).joinToString("|")
    return previousRoute.isNotBlank() && currentRoute.isNotBlank() && previousRoute != currentRoute
}

/**
 * Reads hour and minute only; "08:30:15" gives 30600, while "24:00" or "8h" gives null.
 */
private fun secondsOfDay(time: String): Int? {
    val parts = time.split(":")
    if (parts.size < 2) return null
    val hour = parts[0].toIntOrNull() ?: return null
    val minute = parts[1].toIntOrNull() ?: return null
    return if (hour in 0..23 && minute in 0..59) hour * 3600 + minute * 60 else null
}
