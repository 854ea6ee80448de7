/*
 * Draws three scalable line-art marks on a Compose Canvas. Every coordinate, size and stroke width
 * is a fraction of the canvas width, height or smaller side, so each picture follows whatever size
 * its modifier gives it. Shapes are painted in order, so later shapes cover earlier ones. Depth
 * comes from alpha-tinted copies of the passed colors. The three composables share no state and
 * can be used independently.
 */
package com.garnovio.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import com.garnovio.app.ui.theme.bankBlue
import com.garnovio.app.ui.theme.pine
import com.garnovio.app.ui.theme.pineSoft

/**
 * Vector line-art illustrations drawn with Compose, crisp at any size.
 */

/** An NFC "contactless payment" mark: three stacked bank cards at different tilts,
 *  with radiating NFC waves to the right of the cards. */
@Composable
fun NfcCardMark(
    modifier: Modifier = Modifier,
    color: Color = pine,
    fill: Color = pineSoft,
) {
    Canvas(modifier) {
        val s = size.minDimension
        val stroke = s * 0.024f
        val cardW = size.width * 0.52f
        // Card height follows card width, not canvas height. On a 200×200 canvas cardW is 104 and
        // cardH is about 64.5, so the front card spans y 68 to about 132.5.
        val cardH = cardW * 0.62f
        val corner = CornerRadius(cardH * 0.13f)

        // ---- Three stacked cards ----
        // Draw the BACK card first so the FRONT card renders on top of it.
        val backLeft = size.width * 0.36f
        val backTop = size.height * 0.06f
        // Compose treats positive degrees as clockwise, so -11 tilts the back card
        // counter-clockwise.
        val tilt = -11f

        // Back card (offset up-right, lower alpha + stroke for depth)
        rotate(tilt, Offset(size.width * 0.60f, size.height * 0.34f)) {
            drawRoundRect(
                fill.copy(alpha = 0.55f),
                topLeft = Offset(backLeft, backTop),
                size = Size(cardW, cardH),
                cornerRadius = corner,
            )
            // The outline is drawn after the fill so the stroke sits on top, centred on the card
            // edge.
            drawRoundRect(
                color.copy(alpha = 0.30f),
                topLeft = Offset(backLeft, backTop),
                size = Size(cardW, cardH),
                cornerRadius = corner,
                style = Stroke(stroke * 0.8f),
            )
        }

        // Mid card — a step between back and front.
        val midLeft = size.width * 0.22f
        val midTop = size.height * 0.20f
        // The mid card is fill-only at 8% alpha, with no outline, so it reads as a faint shadow
        // between the other two cards.
        rotate(-2f, Offset(size.width * 0.48f, size.height * 0.5f)) {
            drawRoundRect(
                color.copy(alpha = 0.08f),
                topLeft = Offset(midLeft, midTop),
                size = Size(cardW, cardH),
                cornerRadius = corner,
            )
        }

        // Front card (solid, stroked)
        val frontLeft = size.width * 0.05f
        val frontTop = size.height * 0.34f
        // The pivot is the front card's own centre, so the card turns 5° in place. Every detail
        // drawn inside this block turns with it.
        rotate(5f, Offset(frontLeft + cardW / 2, frontTop + cardH / 2)) {
            // Card body
            drawRoundRect(
                Color.White,
                topLeft = Offset(frontLeft, frontTop),
                size = Size(cardW, cardH),
                cornerRadius = corner,
            )
            drawRoundRect(
                color,
                topLeft = Offset(frontLeft, frontTop),
                size = Size(cardW, cardH),
                cornerRadius = corner,
                style = Stroke(stroke),
            )
            // Heading bar near the top
            drawRoundRect(
                color,
                topLeft = Offset(frontLeft + stroke * 1.6f, frontTop + stroke * 1.6f),
                size = Size(cardW * 0.34f, cardH * 0.09f),
                cornerRadius = CornerRadius(cardH * 0.045f),
            )
            // EMV chip (rounded rect + inner contact line)
            val chipW = cardW * 0.17f
            // Both chip sides use the same 0.17 factor on card width and height, so the chip keeps
            // the card's aspect ratio rather than being square.
            val chipH = cardH * 0.17f
            val chipX = frontLeft + cardW * 0.12f
            val chipY = frontTop + cardH * 0.32f
            drawRoundRect(
                fill,
                topLeft = Offset(chipX, chipY),
                size = Size(chipW, chipH),
                cornerRadius = CornerRadius(chipH * 0.25f),
            )
            drawRoundRect(
                color,
                topLeft = Offset(chipX, chipY),
                size = Size(chipW, chipH),
                cornerRadius = CornerRadius(chipH * 0.25f),
                style = Stroke(stroke * 0.7f),
            )
            // chip contact (horizontal line through the chip)
            drawLine(
                color,
                start = Offset(chipX, chipY + chipH * 0.5f),
                end = Offset(chipX + chipW, chipY + chipH * 0.5f),
                strokeWidth = stroke * 0.5f,
            )
            // Card-number placeholder lines (low)
            val lineY = frontTop + cardH * 0.74f
            // The second placeholder line sits lower, runs longer (to 62% of card width) and is
            // fainter than the first.
            drawLine(
                color.copy(alpha = 0.35f),
                start = Offset(frontLeft + cardW * 0.12f, lineY),
                end = Offset(frontLeft + cardW * 0.44f, lineY),
                strokeWidth = stroke * 0.7f,
                cap = StrokeCap.Round,
            )
            drawLine(
                color.copy(alpha = 0.2f),
                start = Offset(frontLeft + cardW * 0.12f, lineY + cardH * 0.10f),
                end = Offset(frontLeft + cardW * 0.62f, lineY + cardH * 0.10f),
                strokeWidth = stroke * 0.7f,
                cap = StrokeCap.Round,
            )
        }

        // ---- NFC / contactless waves to the right of the cards ----
        val waveCx = size.width * 0.70f
        val waveCy = size.height * 0.52f
        // Radii are 0.12, 0.23 and 0.34 of s, and alphas are 0.85, 0.63 and 0.41. For s = 200 the
        // radii are 24, 46 and 68.
        for (i in 0 until 3) {
            val r = s * (0.12f + i * 0.11f)
            // The bounding box is r by r, so r acts as a diameter. Its left edge sits 0.35r left
            // of waveCx, which puts each arc centre 0.15r right of it, so larger arcs drift
            // rightward. A -46° start with a 92° sweep is symmetric about the 3 o'clock direction.
            drawArc(
                color.copy(alpha = 0.85f - i * 0.22f),
                startAngle = -46f, sweepAngle = 92f, useCenter = false,
                topLeft = Offset(waveCx - r * 0.35f, waveCy - r / 2),
                size = Size(r, r),
                style = Stroke(stroke * 0.9f, cap = StrokeCap.Round),
            )
        }
    }
}

/** Four radiating NFC Wi-Fi-style waves from a small origin dot. */
@Composable
fun NfcWaves(
    modifier: Modifier = Modifier,
    color: Color = pine,
    accent: Color = pine,
) {
    Canvas(modifier) {
        val s = size.minDimension
        val stroke = s * 0.055f
        val cx = size.width * 0.30f
        val cy = size.height / 2f
        // Radii are 0.13, 0.235, 0.34 and 0.445 of s, and alphas fall from 1 to 0.46 in steps of
        // 0.18. Each box is centred on (cx, cy), so the arcs are concentric and open to the right.
        // On a square canvas the outer arc reaches 0.745 of the width.
        for (i in 0 until 4) {
            val r = s * (0.13f + i * 0.105f)
            val alpha = 1f - i * 0.18f
            drawArc(
                color.copy(alpha = alpha),
                startAngle = -55f, sweepAngle = 110f, useCenter = false,
                topLeft = Offset(cx - r, cy - r),
                size = Size(r * 2, r * 2),
                style = Stroke(stroke, cap = StrokeCap.Round),
            )
        }
        // The dot is drawn after the arcs, and its radius is tied to the stroke width, not to the
        // canvas size.
        drawCircle(accent, radius = stroke * 0.95f, center = Offset(cx, cy))
    }
}

/** A bank card glyph. */
@Composable
fun BankCardMark(
    modifier: Modifier = Modifier,
    color: Color = bankBlue,
) {
    Canvas(modifier) {
        val stroke = size.minDimension * 0.045f
        val w = size.width * 0.68f
        val h = size.height * 0.46f
        // The card is centred horizontally. For a 100×100 canvas, w is 68, so left is 16.
        val left = (size.width - w) / 2f
        // Top is fixed at 18% of height and h is 46%, so the card bottom lands at 64%.
        val top = size.height * 0.18f
        drawRoundRect(
            color.copy(alpha = 0.10f),
            Offset(left, top), Size(w, h), CornerRadius(h * 0.12f),
        )
        // The same rectangle is drawn twice: a 10% alpha fill, then a full-colour outline on top.
        drawRoundRect(
            color,
            Offset(left, top), Size(w, h), CornerRadius(h * 0.12f),
            style = Stroke(stroke),
        )
        // magnetic stripe
        drawRect(color, Offset(left, top + h * 0.28f), Size(w, h * 0.13f))
        // chip
        drawCircle(color, radius = h * 0.12f, center = Offset(left + w * 0.22f, top + h * 0.66f))
        // This bar sits at the chip's centre height and runs from 42% to 78% of the card width, to
        // the right of the chip.
        drawLine(
            color,
            Offset(left + w * 0.42f, top + h * 0.66f),
            Offset(left + w * 0.78f, top + h * 0.66f),
            strokeWidth = stroke,
        )
    }
}
