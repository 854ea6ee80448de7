/*
 * Draws the app's brand mark: a square of the requested size, clipped to rounded corners and
 * filled with the palette's deep pine colour, with one centred character on top.
 */
package com.garnovio.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garnovio.app.ui.theme.LocalAppPalette

/** 品牌标记：圆角方块中的“阅”字。 */
@Composable
fun BrandMark(size: Dp = 42.dp, modifier: Modifier = Modifier) {
    val palette = LocalAppPalette.current
    // The caller's modifier comes first, so its padding or placement sits outside the square. clip
    // comes before background so the fill follows the 13 dp corners, which stay fixed whatever
    // size is passed.
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(13.dp))
            .background(palette.pineDeep),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "阅",
            color = palette.onPine,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
