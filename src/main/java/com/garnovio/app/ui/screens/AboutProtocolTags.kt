/*
 * Renders one ProtocolTag per listed card protocol, in a fixed order, as the content of the
 * wrapping FlowRow at the bottom of the about panel.
 */
package com.garnovio.app.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.garnovio.app.model.CardProtocol
import com.garnovio.app.ui.components.ProtocolTag

/**
 * The list order sets the tag order on screen. A CardProtocol value missing from this list gets no
 * tag, so a protocol appears here only once it is added.
 */
internal object AboutProtocolTags {
    // Tags for every supported card protocol
    @OptIn(ExperimentalLayoutApi::class)
    val content: @Composable FlowRowScope.() -> Unit = {
        listOf(
            CardProtocol.T_UNION,
            CardProtocol.CITY_UNION,
            CardProtocol.OCTOPUS,
            CardProtocol.MACAU_PASS,
            CardProtocol.EASYCARD,
            CardProtocol.T_MONEY,
            CardProtocol.SUICA,
            CardProtocol.ICOCA,
            CardProtocol.EZLINK,
            CardProtocol.NETS_FLASHPAY,
            CardProtocol.LOCAL_TRANSIT,
            CardProtocol.CALYPSO,
            CardProtocol.GLOBAL_TRANSIT,
            CardProtocol.UNIONPAY,
            CardProtocol.VISA,
            CardProtocol.MASTERCARD,
            CardProtocol.AMEX,
            CardProtocol.JCB
        ).forEach { ProtocolTag(it) }
    }
}
