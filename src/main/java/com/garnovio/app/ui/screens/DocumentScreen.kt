/*
 * Collects a travel document's machine-readable fields and then shows a waiting view while the
 * caller runs the chip read. DocumentScreen chooses the view only by whether pending is null, so
 * the caller owns the switch in both directions. The form keeps its own saveable field state,
 * checks the input with validate when the button is pressed, and passes a DocumentInput with
 * ISO-style dates to onStart. Date fields store raw digits only: DateMask adds the hyphens on
 * screen, while validate, parseDate and normalizeDate turn the digits into yyyy-MM-dd strings for
 * parsing and output.
 */
package com.garnovio.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Error
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.garnovio.app.model.DocumentInput
import com.garnovio.app.model.DocumentKind
import com.garnovio.app.ui.components.NfcWaves
import com.garnovio.app.ui.components.SimpleTopBar
import com.garnovio.app.ui.theme.amberSoft
import com.garnovio.app.ui.theme.hairline
import com.garnovio.app.ui.theme.ink
import com.garnovio.app.ui.theme.inkSecondary
import com.garnovio.app.ui.theme.mist
import com.garnovio.app.ui.theme.paper
import com.garnovio.app.ui.theme.pine
import com.garnovio.app.ui.theme.pineDeep
import com.garnovio.app.ui.theme.pineSoft

import java.time.LocalDate

/**
 * Holds no state of its own; the form-or-waiting choice comes entirely from pending, so onStart
 * and onCancel only take effect once the caller changes pending.
 */
@Composable
fun DocumentScreen(
    pending: DocumentInput?,
    nfcEnabled: Boolean,
    onBack: () -> Unit,
    onStart: (DocumentInput) -> Unit,
    onCancel: () -> Unit,
    onOpenNfcSettings: () -> Unit
) {
    // imePadding shrinks the column when the keyboard opens, which keeps the form's bottom button
    // above the keyboard.
    Column(Modifier.fillMaxSize().imePadding()) {
        SimpleTopBar("证件读取", onBack)
        // When pending becomes non-null, DocumentForm leaves composition and its rememberSaveable
        // values are discarded, so after cancelling, the form starts again from AUTO and empty
        // fields.
        if (pending == null) {
            DocumentForm(onStart)
        } else {
            DocumentWaiting(pending.kind, nfcEnabled, onCancel, onOpenNfcSettings)
        }
    }
}

@Composable
private fun DocumentForm(onStart: (DocumentInput) -> Unit) {
    // These values are restored after configuration changes while the form stays composed; error
    // holds the message from the last press of the button, or null.
    var kind by rememberSaveable { mutableStateOf(DocumentKind.AUTO) }
    var number by rememberSaveable { mutableStateOf("") }
    var birth by rememberSaveable { mutableStateOf("") }
    var expiry by rememberSaveable { mutableStateOf("") }
    var error by rememberSaveable { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the list all the height the bottom Surface does not use, so the start
        // button stays pinned below the scrolling content.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            item {
                Text(
                    "填写证件机读区信息，用于计算用户认证密钥。身份证不需要在这里补充信息。",
                    color = inkSecondary,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            item { EyebrowCondensed("证件种类") }
            // Selection is lifted here, so the grid only reports taps and the kind state above
            // decides which chip is highlighted.
            item { DocumentKindGrid(kind, { kind = it }) }

            item {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    EyebrowCondensed("证件信息")
                    Column(Modifier.fillMaxWidth().warmCard(), verticalArrangement = Arrangement.spacedBy(0.dp)) {
                        // Each edit is uppercased, stripped to letters and digits, and cut to 9
                        // characters; for example "e12 345-678x" is stored as "E12345678".
                        DocumentField(
                            number,
                            { number = it.uppercase().filter { c -> c.isLetterOrDigit() }.take(9) },
                            "证件号码",
                            "机读区第一行",
                            KeyboardOptions(imeAction = ImeAction.Next)
                        )
                        // Only digits are stored, up to eight, so typed hyphens are dropped;
                        // "1990-01-0" is stored as "1990010" and DateMask shows it as "1990-01-0".
                        DocumentField(
                            birth,
                            { birth = it.filter { c -> c.isDigit() }.take(8) },
                            "出生日期",
                            "YYYY-MM-DD",
                            KeyboardOptions(keyboardType = KeyboardType.Number),
                            DateMask
                        )
                        // Uses the same digits-only storage and DateMask display as the birth
                        // field.
                        DocumentField(
                            expiry,
                            { expiry = it.filter { c -> c.isDigit() }.take(8) },
                            "有效期至",
                            "YYYY-MM-DD",
                            KeyboardOptions(keyboardType = KeyboardType.Number),
                            DateMask
                        )
                    }

                    // The banner is visible only while error is non-null; a later successful press
                    // clears error, and it fades out.
                    AnimatedVisibility(error != null, enter = fadeIn(), exit = fadeOut()) {
                        error?.let { text ->
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(18.dp),
                                color = Color(0xFFFFEFEA),
                                border = BorderStroke(1.dp, Color(0xFFCF6543))
                            ) {
                                Row(
                                    Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(Icons.Outlined.Error, contentDescription = null, tint = Color(0xFFB5472A))
                                    Spacer(Modifier.width(8.dp))
                                    Text(
                                        text,
                                        color = Color(0xFF7C3422),
                                        modifier = Modifier.weight(1f),
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        Surface(
            Modifier.fillMaxWidth(),
            color = paper,
            shadowElevation = 10.dp,
            border = BorderStroke(1.dp, hairline)
        ) {
            // validate runs first and its result replaces error, so every press either shows the
            // first failing rule or clears the old message and calls onStart.
            Button(
                onClick = {
                    error = validate(number, birth, expiry)
                    if (error == null) {
                        // The dates go through normalizeDate, so stored "19900101" reaches
                        // DocumentInput as "1990-01-01"; the number is already filtered and
                        // uppercase from the field.
                        onStart(
                            DocumentInput(
                                kind,
                                number.trim().uppercase(),
                                normalizeDate(birth),
                                normalizeDate(expiry)
                            )
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp).height(48.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = pineDeep,
                    contentColor = Color.White
                )
            ) {
                Text("开始读取")
            }
        }
    }
}

@Composable
internal fun DocumentKindGrid(selected: DocumentKind, onSelect: (DocumentKind) -> Unit) {
    // Fixed order of the six selectable kinds; chunked(2) below turns it into three rows of two
    // chips.
    val kinds = buildList {
        add(DocumentKind.AUTO)
        add(DocumentKind.PASSPORT)
        add(DocumentKind.HK_MACAO)
        add(DocumentKind.TAIWAN)
        add(DocumentKind.HOME_RETURN)
        add(DocumentKind.TAIWAN_COMPATRIOT)
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        kinds.chunked(2).forEach { rowItems ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowItems.forEach { item ->
                    DocumentKindChip(
                        label = item.display,
                        selected = selected == item,
                        modifier = Modifier.weight(1f),
                        onClick = { onSelect(item) }
                    )
                }
                // A lone chip in the last row would otherwise stretch to full width; with six
                // kinds every row is full, so this only applies if the list length becomes odd.
                if (rowItems.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun DocumentKindChip(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // clip comes before clickable so the press ripple stays inside the rounded corners instead of
    // filling the square bounds.
    Surface(
        modifier = modifier.height(56.dp).clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = if (selected) pineDeep else paper,
        border = BorderStroke(1.dp, if (selected) pineDeep else hairline)
    ) {
        // Labels may wrap to two lines inside the fixed 56 dp height; anything longer is cut with
        // an ellipsis.
        Box(Modifier.fillMaxSize().padding(horizontal = 8.dp), contentAlignment = Alignment.Center) {
            Text(
                label,
                color = if (selected) Color.White else ink,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
internal fun DocumentField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    keyboardOptions: KeyboardOptions,
    visualTransformation: VisualTransformation = VisualTransformation.None
) {
    // The requester links the clickable column to the text field, so a tap on the label or the
    // padding also focuses the input.
    val focusRequester = remember { FocusRequester() }
    Column(
        Modifier
            .fillMaxWidth()
            .clickable { focusRequester.requestFocus() }
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        Text(label, color = mist, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(5.dp))
        // value is the raw stored text; visualTransformation changes only what is drawn, and
        // onValueChange receives raw-text edits mapped back through the transformation.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
            singleLine = true,
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = ink),
            keyboardOptions = keyboardOptions,
            visualTransformation = visualTransformation,
            cursorBrush = SolidColor(pine),
            decorationBox = { inner ->
                Box(Modifier.fillMaxWidth().heightIn(min = 26.dp), contentAlignment = Alignment.CenterStart) {
                    // The placeholder is drawn under the inner field only while the raw value is
                    // empty, so it disappears as soon as a digit is typed.
                    if (value.isEmpty()) {
                        Text(placeholder, color = mist, style = MaterialTheme.typography.bodyLarge)
                    }
                    inner()
                }
            }
        )
        Spacer(Modifier.height(10.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(hairline))
    }
}

@Composable
private fun DocumentWaiting(
    kind: DocumentKind,
    nfcEnabled: Boolean,
    onCancel: () -> Unit,
    onOpenNfcSettings: () -> Unit
) {
    // Drives a pulse that scales between 0.94 and 1.06, taking 900 ms each way and reversing
    // without end while this view is composed.
    val transition = rememberInfiniteTransition(label = "document-wait")
    val scale by transition.animateFloat(
        0.94f,
        1.06f,
        infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "document-scale"
    )
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(16.dp))
        // graphicsLayer comes after clip and background in the chain, so the circle keeps its 148
        // dp size and only the NfcWaves content inside pulses.
        Box(
            Modifier.size(148.dp).clip(CircleShape).background(pineSoft).graphicsLayer(scaleX = scale, scaleY = scale),
            contentAlignment = Alignment.Center
        ) { NfcWaves(Modifier.size(86.dp)) }
        Spacer(Modifier.height(20.dp))
        // AUTO has no specific name, so the prompt uses the generic word for a document; every
        // other kind uses its shortDisplay.
        Text(
            "请将${if (kind == DocumentKind.AUTO) "证件" else kind.shortDisplay}贴近手机背面",
            color = ink,
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
        Spacer(Modifier.height(8.dp))
        // When a kind's short and full names match, a generic waiting line is shown; otherwise the
        // full name prefixes the timing note.
        Text(
            if (kind.shortDisplay == kind.display) {
                "正在等待电子证件芯片。读取需要 BAC 认证，通常 2–5 秒。"
            } else {
                "${kind.display} · 读取需要 BAC 认证，通常 2–5 秒。"
            },
            color = inkSecondary,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(6.dp))
        Text("请保持证件贴合，不要移动或移开。", style = MaterialTheme.typography.bodySmall, color = mist, textAlign = TextAlign.Center)
        Spacer(Modifier.height(18.dp))
        // The warning row appears only when NFC is off; its button calls onOpenNfcSettings and
        // leaves the caller to refresh nfcEnabled.
        if (!nfcEnabled) {
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = amberSoft) {
                Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("NFC 未开启", style = MaterialTheme.typography.titleSmall, color = ink, modifier = Modifier.weight(1f))
                    TextButton(onClick = onOpenNfcSettings, modifier = Modifier.heightIn(min = 44.dp)) {
                        Text("去开启")
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }
        // onCancel does not clear anything here; the form comes back only after the caller sets
        // pending to null.
        OutlinedButton(
            onClick = onCancel,
            modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
            shape = RoundedCornerShape(16.dp),
            border = BorderStroke(1.dp, hairline)
        ) { Text("返回修改") }
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Returns the message for the first failed check in this order, or null when all pass. The number
 * must have 5 to 9 letters or digits after filtering. Both dates must parse after normalizeDate.
 * The birth date may not be after today, and expiry may not be before birth. For example, birth
 * "19901301" becomes "1990-13-01", fails to parse, and returns the birth-date format message.
 */
private fun validate(number: String, birth: String, expiry: String): String? {
    val normalizedNumber = number.filter { it.isLetterOrDigit() }
    if (normalizedNumber.length < 5) return "请填写机读区中的证件号码（至少 5 位）"
    if (normalizedNumber.length > 9) return "证件号码不超过 9 位，请检查是否填入了其他内容"
    val birthDate = parseDate(birth) ?: return "出生日期格式应为 YYYY-MM-DD"
    val expiryDate = parseDate(expiry) ?: return "有效期格式应为 YYYY-MM-DD"
    if (birthDate.isAfter(LocalDate.now())) return "出生日期不能晚于今天"
    if (expiryDate.isBefore(birthDate)) return "有效期不能早于出生日期"
    return null
}

/**
 * Exactly eight digits are regrouped as yyyy-MM-dd, so "1990-01-01" and "19900101" both give
 * "1990-01-01"; any other count returns the trimmed input unchanged, so "199001" stays "199001"
 * and then fails LocalDate.parse.
 */
private fun normalizeDate(value: String): String {
    val digits = value.filter { it.isDigit() }
    return if (digits.length == 8) "${digits.substring(0, 4)}-${digits.substring(4, 6)}-${digits.substring(6, 8)}" else value.trim()
}

/**
 * runCatching turns any parse exception from an incomplete or impossible date into null, which
 * validate reports as a format error.
 */
private fun parseDate(value: String): LocalDate? = runCatching { LocalDate.parse(normalizeDate(value)) }.getOrNull()

// Shows up to eight entered digits as YYYY-MM-DD.
internal val DateMask = VisualTransformation { raw ->
    val digits = raw.text.filter { it.isDigit() }.take(8)
    // Inserts a hyphen before the fifth and seventh digit only when that digit exists, so "199001"
    // shows as "1990-01" with no trailing hyphen.
    val formatted = buildString {
        append(digits.take(4))
        if (digits.length > 4) append('-').append(digits.substring(4, minOf(6, digits.length)))
        if (digits.length > 6) append('-').append(digits.substring(6))
    }
    TransformedText(AnnotatedString(formatted), object : OffsetMapping {
        // Counts one display character for each raw digit before the cursor, plus one extra for
        // the hyphen ahead of digit indexes 4 and 6. For example, offset 6 in "19900101" gives 7,
        // just after "1990-01".
        override fun originalToTransformed(offset: Int): Int {
            var transformed = 0
            for (i in 0 until minOf(offset, digits.length)) {
                if (i == 4 || i == 6) transformed++
                transformed++
            }
            // The clamp keeps the result within the displayed text if offset exceeds the digit
            // count; for example, offset 8 in an eight-digit value gives exactly 10.
            return minOf(transformed, formatted.length)
        }

        // Walks the displayed characters up to the offset and counts only digits. For example,
        // offset 5 in "1990-01" passes "1990-" and maps back to raw offset 4.
        override fun transformedToOriginal(offset: Int): Int {
            var original = 0
            var transformed = 0
            for (ch in formatted) {
                if (transformed >= offset) break
                if (ch.isDigit()) original++
                transformed++
            }
            // Offsets landing just after a hyphen map to the same raw position as just before it,
            // because hyphens add nothing to original.
            return original
        }
    })
}
