/*
 * Builds one monochrome vector icon per transaction mode from SVG-style path strings and returns
 * them by mode. Each icon is created once, when the file's top-level values initialise, so every
 * call returns the same shared ImageVector.
 */
package com.garnovio.app.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp
import com.garnovio.app.model.TransactionMode

/**
 * Parses the path string with PathParser into nodes and uses them as the only path of a 24 by 24
 * vector filled in solid black. Viewport and default size match, so one path unit is one dp at the
 * default size.
 */
private fun vector(name: String, pathData: String): ImageVector {
    return ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).addPath(
        pathData = PathParser().parsePathString(pathData).toNodes(),
        fill = SolidColor(Color.Black),
    ).build()
}

// Each path is drawn in the 24-unit viewport with nonzero fill; inner shapes wind the other way,
// so windows, wheels and the plus sign come out as holes.
private val MetroIcon = vector(
    "Metro",
    "M7 3h10a3 3 0 0 1 3 3v9a3 3 0 0 1-3 3H7a3 3 0 0 1-3-3V6a3 3 0 0 1 3-3zm0 3v4h10V6H7z" +
        "m1.5 7a1.5 1.5 0 1 0 0 3 1.5 1.5 0 0 0 0-3zm7 0a1.5 1.5 0 1 0 0 3 1.5 1.5 0 0 0 0-3z" +
        "M8 19h2l-2 3H6l2-3zm6 0h2l2 3h-2l-2-3z",
)

private val BusIcon = vector(
    "Bus",
    "M6 2h12a2 2 0 0 1 2 2v13a2 2 0 0 1-2 2v2h-3v-2H9v2H6v-2a2 2 0 0 1-2-2V4a2 2 0 0 1 2-2z" +
        "m0 3v6h12V5H6zm1.5 8.5a1.5 1.5 0 1 0 0 3 1.5 1.5 0 0 0 0-3zm9 0a1.5 1.5 0 1 0 0 3 1.5 1.5 0 0 0 0-3z",
)

private val FerryIcon = vector(
    "Ferry",
    "M3 13h18l-2.5 6h-13L3 13zm4-5h10v4H7V8zm4-4h2v3h-2V4zM2 20.5h20V22H2z",
)

private val TaxiIcon = vector(
    "Taxi",
    "M10 2h4v2h-4zM7 5h10l2 5h1a1 1 0 0 1 1 1v6h-2v2h-3v-2H8v2H5v-2H3v-6a1 1 0 0 1 1-1h1l2-5z" +
        "m1 2-1.2 3h10.4L16 7H8zm-1 6a1.5 1.5 0 1 0 0 3 1.5 1.5 0 0 0 0-3zm10 0a1.5 1.5 0 1 0 0 3 1.5 1.5 0 0 0 0-3z",
)

private val RetailIcon = vector(
    "Retail",
    "M6 7h12l1 14H5L6 7zm3 0V6a3 3 0 0 1 6 0v1h-2V6a1 1 0 0 0-2 0v1H9z",
)

private val TopUpIcon = vector(
    "TopUp",
    "M12 2a10 10 0 1 1 0 20 10 10 0 0 1 0-20zm-1 5v4H7v2h4v4h2v-4h4v-2h-4V7h-2z",
)

private val OtherModeIcon = vector(
    "OtherMode",
    "M12 7a5 5 0 1 1 0 10 5 5 0 0 1 0-10z",
)

/** The icon for a transaction's [TransactionMode], drawn in black for the caller to tint. */
fun transportIcon(mode: TransactionMode): ImageVector = when (mode) {
    // The when has no else branch and is used as an expression, so a new TransactionMode constant
    // will not compile until it is mapped here.
    TransactionMode.METRO -> MetroIcon
    TransactionMode.BUS -> BusIcon
    TransactionMode.FERRY -> FerryIcon
    TransactionMode.TAXI -> TaxiIcon
    TransactionMode.RETAIL -> RetailIcon
    TransactionMode.TOP_UP -> TopUpIcon
    TransactionMode.OTHER -> OtherModeIcon
}
