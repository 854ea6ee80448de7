/*
 * Small one-line labels with coloured backgrounds. The public tags differ only in how they choose
 * a foreground and background pair from the current LocalAppPalette. All of them then draw through
 * the private Tag, so every label has the same shape, padding and text style.
 */
package com.garnovio.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garnovio.app.model.CardProtocol
import com.garnovio.app.model.CardStatus
import com.garnovio.app.model.protocolTone
import com.garnovio.app.ui.theme.LocalAppPalette

/** 中性小标签，用于版本、数据来源等附加信息。 */
@Composable
fun MetaTag(text: String) {
    val palette = LocalAppPalette.current
    // Meta tags always use the palette's mist text on the inset background.
    Tag(text, palette.mist, palette.inset)
}

/** 卡片协议标签，颜色按 [protocolTone] 的分组取自调色板。 */
@Composable
fun ProtocolTag(protocol: CardProtocol) {
    val palette = LocalAppPalette.current
    // protocolTone returns a group name as a string. Any name not listed here, including one a new
    // protocol might return, falls to the slate pair. For example, "visa" gets bankBlue and
    // "mastercard" gets the discover colours.
    val (fg, bg) = when (protocolTone(protocol)) {
        "transit", "city", "local" -> palette.pine to palette.pineSoft
        "octopus", "macau", "easycard", "tmoney", "suica", "ezlink" -> palette.ferry to palette.ferrySoft
        "unionpay" -> palette.unionpay to palette.unionpaySoft
        "visa" -> palette.bankBlue to palette.bankBlueSoft
        "mastercard" -> palette.discover to palette.discoverSoft
        "amex" -> palette.amex to palette.amexSoft
        "document" -> palette.docFg to palette.docBg
        else -> palette.slate to palette.slateSoft
    }
    Tag(protocol.display, fg, bg)
}

/** 有效期状态标签：有效为主色，即将到期为琥珀，已过期为警示色。 */
@Composable
fun StatusTag(status: CardStatus) {
    val palette = LocalAppPalette.current
    // This when has no else branch, so it must name every CardStatus. Adding a status means adding
    // its colour pair here before the code compiles.
    val (fg, bg) = when (status) {
        CardStatus.ACTIVE -> palette.pine to palette.pineSoft
        CardStatus.EXPIRING -> palette.amber to palette.amberSoft
        CardStatus.EXPIRED -> palette.danger to palette.dangerSoft
        CardStatus.UNKNOWN -> palette.slate to palette.slateSoft
    }
    Tag(status.display, fg, bg)
}

@Composable
private fun Tag(text: String, fg: Color, bg: Color) {
    // The clip comes before the background so the fill is rounded. The padding comes after the
    // background so the colour extends around the text. maxLines = 1 keeps a long label to one
    // line.
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(bg)
            .padding(horizontal = 7.dp, vertical = 2.dp),
        color = fg,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
    )
}
