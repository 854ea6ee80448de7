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
    Tag(text, palette.mist, palette.inset)
}

/** 卡片协议标签，颜色按 [protocolTone] 的分组取自调色板。 */
@Composable
fun ProtocolTag(protocol: CardProtocol) {
    val p = LocalAppPalette.current
    val (fg, bg) = when (protocolTone(protocol)) {
        "transit", "city", "local" -> p.pine to p.pineSoft
        "octopus", "macau", "easycard", "tmoney", "suica", "ezlink" -> p.ferry to p.ferrySoft
        "unionpay" -> p.unionpay to p.unionpaySoft
        "visa" -> p.bankBlue to p.bankBlueSoft
        "mastercard" -> p.discover to p.discoverSoft
        "amex" -> p.amex to p.amexSoft
        "document" -> p.docFg to p.docBg
        else -> p.slate to p.slateSoft
    }
    Tag(protocol.display, fg, bg)
}

/** 有效期状态标签：有效为主色，即将到期为琥珀，已过期为警示色。 */
@Composable
fun StatusTag(status: CardStatus) {
    val p = LocalAppPalette.current
    val (fg, bg) = when (status) {
        CardStatus.ACTIVE -> p.pine to p.pineSoft
        CardStatus.EXPIRING -> p.amber to p.amberSoft
        CardStatus.EXPIRED -> p.danger to p.dangerSoft
        CardStatus.UNKNOWN -> p.slate to p.slateSoft
    }
    Tag(status.display, fg, bg)
}

@Composable
private fun Tag(text: String, fg: Color, bg: Color) {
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
