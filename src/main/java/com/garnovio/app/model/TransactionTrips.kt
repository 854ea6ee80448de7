/*
 * Collapses transit transactions into combined trips and returns them newest first. The first pass
 * folds exit and other records into the nearest same-ride spend within ten minutes. The second
 * pass folds entry records into a same-ride non-entry record within six hours. sameRide,
 * withinSeconds and secondGap decide which records match, and combineTrips builds the merged
 * record.
 */
package com.garnovio.app.model

private const val ENTRY_TO_TRIP_SECONDS = 6 * 60 * 60
private const val JOURNEY_TO_FARE_SECONDS = 10 * 60

fun mergeTrips(transactions: List<TransactionInfo>): List<TransactionInfo> {
    // Lists of zero or one element come back as given, without the newest-first sort at the end.
    if (transactions.size < 2) return transactions
    val out = transactions.toMutableList()

    // Fold exit/other records into the closest matching fare of the same ride.
    out.filter { it.direction == TransactionDirection.EXIT || it.direction == TransactionDirection.OTHER }
        .sortedBy { it.sortKey }
        .forEach { exit ->
            val exitIndex = out.indexOfFirst { it === exit }
            if (exitIndex < 0) return@forEach
            val fareIndex = out.indices
                .filter { index ->
                    val candidate = out[index]
                    candidate.direction == TransactionDirection.SPEND &&
                        sameRide(candidate, exit) &&
                        withinSeconds(exit, candidate, JOURNEY_TO_FARE_SECONDS)
                }
                .minByOrNull { index -> secondGap(out[index], exit) }
                ?: return@forEach
            // The fare is replaced before the exit is removed, so both indices are still valid,
            // and they differ because the directions differ.
            out[fareIndex] = combineTrips(out[fareIndex], exit)
            out.removeAt(exitIndex)
        }

    // Fold entry records into a matching trip, preferring fares, then the smallest time gap.
    out.filter { it.direction == TransactionDirection.ENTRY }
        .sortedBy { it.sortKey }
        .forEach { entry ->
            val entryIndex = out.indexOfFirst { it === entry }
            if (entryIndex < 0) return@forEach
            val targetIndex = out.indices
                .filter { index ->
                    val candidate = out[index]
                    candidate.direction != TransactionDirection.ENTRY &&
                        sameRide(candidate, entry) &&
                        withinSeconds(entry, candidate, ENTRY_TO_TRIP_SECONDS)
                }
                .sortedWith(
                    compareBy<Int> { index ->
                        (out[index].direction != TransactionDirection.SPEND).compareTo(false)
                    }
                        .thenBy { index -> secondGap(out[index], entry) }
                )
                .firstOrNull()
                ?: return@forEach
            out[targetIndex] = combineTrips(out[targetIndex], entry)
            out.removeAt(entryIndex)
        }

    // The key is date and time joined as one string and compared as text, and ties put larger
    // amounts first.
    return out.sortedWith(
        compareByDescending<TransactionInfo> { it.date + it.time }
            .thenByDescending { it.amountCents }
    )
}

/**
 * Int.MAX_VALUE means no match: it is returned when a time is unparsable or both dates are set and
 * differ, while a blank date counts as compatible. For example, 08:15 against 08:05 gives |29700 -
 * 29100| = 600.
 */
private fun secondGap(a: TransactionInfo, b: TransactionInfo): Int {
    val ta = secondsOfDay(a.time) ?: return Int.MAX_VALUE
    val tb = secondsOfDay(b.time) ?: return Int.MAX_VALUE
    if (a.date.isNotBlank() && b.date.isNotBlank() && a.date != b.date) {
        return Int.MAX_VALUE
    }
    return kotlin.math.abs(ta - tb)
}

private fun withinSeconds(a: TransactionInfo, b: TransactionInfo, limit: Int): Boolean {
    val gap = secondGap(a, b)
    if (gap == Int.MAX_VALUE) return false
    val first = secondsOfDay(a.time) ?: return false
    val second = secondsOfDay(b.time) ?: return false
    // On the same date, including both blank, an entry must not be later than its trip, so entry
    // 09:00 against spend 08:55 fails despite its 300-second gap, while exits have no such
    // ordering.
    if (a.date == b.date && a.direction == TransactionDirection.ENTRY) {
        return first <= second && gap <= limit
    }
    return gap <= limit
}

private fun sameRide(a: TransactionInfo, b: TransactionInfo): Boolean {
    if (a.date.isNotBlank() && b.date.isNotBlank() && a.date != b.date) {
        return false
    }
    val terminalA = a.terminal.normalized()
    val lineA = a.line.normalized()
    val stationA = a.station.normalized()
    val cityA = a.city.normalized()
    // Checks run in order and the first shared non-blank value decides; amount counts only when
    // positive, and city also needs an equal mode.
    return when {
        terminalA.isNotBlank() && terminalA == b.terminal.normalized() -> true
        lineA.isNotBlank() && lineA == b.line.normalized() -> true
        stationA.isNotBlank() && stationA == b.station.normalized() -> true
        a.amountCents > 0 && a.amountCents == b.amountCents -> true
        cityA.isNotBlank() && cityA == b.city.normalized() && a.mode == b.mode -> true
        else -> false
    }
}

private fun combineTrips(base: TransactionInfo, extra: TransactionInfo): TransactionInfo {
    // Only the entry pass passes an ENTRY record here, so fare and exit merges keep base.title.
    val entry = when {
        base.direction == TransactionDirection.ENTRY -> base
        extra.direction == TransactionDirection.ENTRY -> extra
        else -> null
    }
    val entryStation = entry?.station.normalized()
    val baseStation = base.station.normalized()
    // For example, entry station " A " and base station "B" give the title "A → B".
    val title = if (entryStation.isNotBlank() && baseStation.isNotBlank() && entryStation != baseStation) {
        "$entryStation → $baseStation"
    } else {
        base.title
    }
    val flags = (base.flags + extra.flags).distinct()
    // Base values win when non-blank or non-null and extra fills the gaps, while direction, date,
    // time and amount stay those of base.
    return base.copy(
        mode = if (base.mode != TransactionMode.OTHER) base.mode else extra.mode,
        title = title,
        subtitle = base.subtitle?.takeIf { it.isNotBlank() } ?: extra.subtitle,
        city = base.city?.takeIf { it.isNotBlank() } ?: extra.city,
        line = base.line?.takeIf { it.isNotBlank() } ?: extra.line,
        station = base.station?.takeIf { it.isNotBlank() } ?: extra.station,
        terminal = base.terminal?.takeIf { it.isNotBlank() } ?: extra.terminal,
        balanceAfterCents = base.balanceAfterCents ?: extra.balanceAfterCents,
        rawHex = base.rawHex ?: extra.rawHex,
        flags = flags,
        note = base.note?.takeIf { it.isNotBlank() } ?: extra.note,
        archived = base.archived || extra.archived
    )
}

private fun String?.normalized(): String = this?.trim().orEmpty()

/**
 * Reads hour and minute only and ignores seconds: "7:05:30" gives 25500, while "24:00" or "7"
 * gives null.
 */
private fun secondsOfDay(time: String): Int? {
    val parts = time.split(":")
    if (parts.size < 2) return null
    val hour = parts[0].toIntOrNull() ?: return null
    val minute = parts[1].toIntOrNull() ?: return null
    if (hour !in 0..23 || minute !in 0..59) return null
    return hour * 3600 + minute * 60
}
