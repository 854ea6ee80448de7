/*
 * Renders, as one lazy-list item, a panel where the user can import card keys from a file, paste
 * one, see each stored key masked, remove one, or clear them all. The composable keeps no state of
 * its own. It launches the caller's file picker, sets caller-owned MutableState flags to ask for
 * the paste and clear dialogs, and reports removals by list index.
 */
package com.garnovio.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garnovio.app.protocol.CardKeyStore
import com.garnovio.app.ui.components.Panel
import com.garnovio.app.ui.components.SectionHeader

/** Panel listing the locally stored card keys, with import, paste and clear actions. */
@Composable
internal fun LazyItemScope.MifareKeysItem(
    keyFilePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    cardKeys: List<CardKeyStore.Entry>,
    showKeyPaste: MutableState<Boolean>,
    onRemoveCardKey: (Int) -> Unit,
    showClearKeys: MutableState<Boolean>,
) {
    Panel {
        SectionHeader("本机密钥", "只用来读自己的校园卡、门禁卡与会员卡")
        Spacer(Modifier.height(6.dp))
        SettingRow(
            "从文件导入",
            "txt / csv 均可，每行一把 12 位十六进制密钥，可带标签",
            { keyFilePicker.launch(arrayOf("*/*")) },
            "选择",
        )
        Divider()
        SettingRow(
            "粘贴密钥",
            "例如 A0A1A2A3A4A5 宿舍门禁",
            { showKeyPaste.value = true },
            "粘贴",
        )
        cardKeys.forEachIndexed { index, key ->
            Divider()
            // The index is the key's position in cardKeys at composition time, and only the masked
            // form of the hex is shown.
            KeyRow(key.label, maskKey(key.hex), { onRemoveCardKey(index) })
        }
        // The clear row appears only when at least one key exists, and the count is shown against
        // a fixed 32 in the text.
        if (cardKeys.isNotEmpty()) {
            Divider()
            SettingRow(
                "清空密钥库",
                "已导入 ${cardKeys.size} / 32 把，删除后本机不再保留",
                { showClearKeys.value = true },
                "清空",
            )
        }
    }
}
