/*
 * Draws a dancing figure on a Compose Canvas from an avatar, a costume name, a time in seconds, a
 * tempo and a movement name. Dancer fits a 360x640 design space into the canvas, then drawDancer
 * turns time and bpm into a beat phase. It derives sway, bounce and head-turn offsets from that
 * phase and paints layers from back to front: shadow, back hair, legs, feet, torso, skirt, vest,
 * drape, arms, hands, face and jewellery. drawDancerLimb strokes the jointed polylines for legs,
 * arms and sleeves. Nothing is kept between calls, so animation comes only from the caller passing
 * a changing time.
 */
package com.zenretec.magicaldance

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

@Composable
fun Dancer(
    avatar: Avatar,
    costume: String,
    time: Float = 0f,
    bpm: Int = 88,
    movement: String = "sway",
    modifier: Modifier = Modifier
) = Canvas(modifier) {
    // Fit the 360x640 design space into the canvas, centred.
    val scale = min(size.width / 360f, size.height / 640f)
    // The size and the canvas state are saved here and put back in the finally block, so the
    // translate and scale do not carry over to later drawing even if drawDancer throws.
    val originalSize = drawContext.size
    drawContext.canvas.save()
    try {
        with(drawContext.transform) {
            // Example: on a 720x1920 canvas, scale = min(2, 3) = 2, so the design fills 720x1280
            // and is offset by (0, 320) to centre it vertically.
            translate((size.width - 360f * scale) / 2f, (size.height - 640f * scale) / 2f)
            scale(scale, scale, pivot = Offset.Zero)
        }
        drawDancer(avatar, costume, time, bpm, movement)
    } finally {
        drawContext.canvas.restore()
        drawContext.size = originalSize
    }
}

private fun DrawScope.drawDancer(
    avatar: Avatar,
    costume: String,
    time: Float,
    bpm: Int,
    movement: String
) {
    // Beats elapsed times π, so sin(step) completes one cycle every two beats; at 88 bpm and 1 s,
    // step = 1.4667·π ≈ 4.61 rad.
    val step = (bpm * time / 60f) * PI.toFloat()
    // A time of exactly zero uses a fixed phase of 0.6 rather than 0, so the still pose is
    // off-centre (sin 0.6 ≈ 0.565, a sway of about 5.6) instead of neutral.
    val effectiveStep = if (time == 0f) 0.6f else step
    val sway = sin(effectiveStep) * if (movement == "step-touch") 19f else 10f
    // The bounce is never positive, so the figure only rises, by up to 4 units, twice per sway
    // cycle.
    val bounce = -kotlin.math.abs(sin(effectiveStep)) * 4f
    // Only "turn" produces a head turn, at half the beat frequency and at most ±0.12, which
    // becomes a face shift of up to ±4.2 further down.
    val turn = if (movement == "turn") sin(effectiveStep * 0.5f) * 0.12f else 0f
    // Shoulders and head follow centerX, while hips and legs use bodyX, which drifts back by 30%
    // of the sway, so the upper body leans over the hips.
    val centerX = 180f + sway

    // Palette
    val skin = Color(avatar.skin)
    val accent = Color(avatar.accent)
    val cream = Color(0xFFE8C68B)
    val ink = Color(0xFF20151B)
    val hair = Color(0xFF20181D)
    val black = Color(0xFF000000)

    // hipHalf is half the shoulder width used by the torso, vest, drape and arm joints; any
    // unlisted build gets 29.
    val hipHalf = when (avatar.build) { "Petite" -> 27f; "Athletic" -> 35f; else -> 29f }
    // Two avatar ids move the shoulders, hips and head down or up, but the feet stay at fixed y
    // values, so their legs get shorter or longer.
    val yOffset = when (avatar.id) { "aanya" -> 13f; "ishani" -> -7f; else -> 0f }
    val shoulderY = 229f + yOffset + bounce
    val hipY = 333f + yOffset + bounce
    val headY = 170f + yOffset + bounce
    val bodyDrift = sway * 0.3f
    val bodyX = centerX - bodyDrift
    val stepTouchOffset = if (movement == "step-touch") sin(effectiveStep) * 15f else sin(effectiveStep) * 5f

    // Ground shadow
    drawOval(Color(0xFF17121A), Offset(89f, 571f), Size(182f, 17f))

    // Back hair, plus a bun or braid depending on the hair style.
    val backHair = Path().apply {
        moveTo(centerX - 36f, headY - 18f)
        cubicTo(centerX - 62f, headY + 35f, centerX - 48f, shoulderY + 78f, centerX - 39f, shoulderY + 106f)
        // Hair style 3 ends the right side 38 units lower than the other styles.
        quadraticTo(centerX + 10f, shoulderY + 130f, centerX + 42f, shoulderY + if (avatar.hair == 3) 95f else 57f)
        cubicTo(centerX + 60f, shoulderY + 12f, centerX + 44f, headY - 58f, centerX - 5f, headY - 45f)
        close()
    }
    drawPath(backHair, hair)
    if (avatar.hair == 2) drawCircle(hair, 25f, Offset(centerX + 23f, headY - 40f))
    // Style 4 draws a braid of nine circles spaced 11 apart, with the radius shrinking from 12 to
    // 8 and a small sideways wobble.
    if (avatar.hair == 4) repeat(9) { i -> drawCircle(hair, 12f - i * 0.5f, Offset(centerX + 39f + sin(i.toFloat()) * 3f, shoulderY + i * 11f)) }

    // Foot and knee positions.
    val footLeft = Offset(bodyX - 19f + stepTouchOffset, 554f)
    // The right foot lifts by up to 7 units, and only while sin is positive; max keeps it from
    // sinking below its base.
    val footRight = Offset(bodyX + 21f + stepTouchOffset * 0.3f, 556f - max(0f, sin(effectiveStep)) * 7f)
    val hipLeftX = bodyX - 23f
    val kneeLeft = Offset(hipLeftX - sin(effectiveStep) * 9f, 455f)
    val kneeRight = Offset(bodyX + 27f - sin(effectiveStep) * 6f, 456f)

    // Legs bent at the knee.
    val legSkin = when (costume) {
        "western" -> Color(0xFF354C6C)
        "suit" -> accent.copy(alpha = 0.85f)
        else -> skin
    }
    // Each leg is a hip-knee-foot stroke; western and suit costumes replace the skin colour with a
    // trouser colour.
    drawDancerLimb(listOf(Offset(bodyX - 18f, hipY + 30f), kneeLeft, footLeft), legSkin, 28f)
    drawDancerLimb(listOf(Offset(bodyX + 18f, hipY + 30f), kneeRight, footRight), legSkin, 28f)

    // Feet with a strap across each one.
    drawOval(skin, Offset(footLeft.x - 22f, footLeft.y + 2f), Size(31f, 15f))
    drawOval(skin, Offset(footRight.x - 11f, footRight.y + 2f), Size(33f, 15f))
    drawLine(cream, footLeft - Offset(9f, 0f), footLeft + Offset(9f, 0f), 3f, StrokeCap.Round)
    drawLine(cream, footRight - Offset(9f, 0f), footRight + Offset(9f, 0f), 3f, StrokeCap.Round)

    // Rounded torso.
    val torso = Path().apply {
        // The shoulder corners follow centerX and the hip corners follow bodyX, so the torso
        // shears with the drift.
        moveTo(centerX - hipHalf, shoulderY)
        quadraticTo(centerX - hipHalf - 3f, shoulderY + 30f, bodyX - 24f, hipY)
        quadraticTo(bodyX, hipY + 13f, bodyX + 24f, hipY)
        quadraticTo(centerX + hipHalf + 3f, shoulderY + 30f, centerX + hipHalf, shoulderY)
        close()
    }
    drawPath(torso, skin)

    // Lehenga and saree skirts are drawn over the torso.
    if (costume == "lehenga" || costume == "saree") {
        // The hem is ±104 wide for lehenga and ±60 for saree; the flare lags the sway by 0.5 rad
        // and moves the whole hem by up to ±13.
        val hemHalf = if (costume == "lehenga") 104f else 60f
        val flare = sin(effectiveStep - 0.5f) * 13f
        val skirt = Path().apply {
            moveTo(bodyX - 26f, hipY - 3f)
            lineTo(bodyX + 26f, hipY - 3f)
            // The hem sits at a fixed y of 552 whatever the avatar's vertical offset.
            cubicTo(bodyX + 34f, hipY + 65f, bodyX + hemHalf + flare, 552f - 28f, bodyX + hemHalf + flare, 552f)
            quadraticTo(bodyX + flare, 552f + 22f, bodyX - hemHalf + flare, 552f)
            cubicTo(bodyX - hemHalf + flare, 552f - 25f, bodyX - 37f, hipY + 60f, bodyX - 26f, hipY - 3f)
            close()
        }
        drawPath(skirt, accent)

        // Pleat stripes that follow the skirt's flare.
        for (i in -3..3) {
            val p = Path().apply {
                moveTo(bodyX + i * 6f, hipY + 8f)
                quadraticTo(bodyX + i * 13f + flare * 0.3f, 448f, bodyX + flare + i * hemHalf * 0.27f, 552f + 5f)
            }
            // For i in -3..3, the even values (-2, 0, 2) give thin light strokes and the odd
            // values give wide dark ones; at the hem, i = 3 lands 0.81·hemHalf from the centre,
            // inside the skirt edge.
            drawPath(p, if (i % 2 == 0) Color.White.copy(alpha = .12f) else black.copy(alpha = .15f), style = Stroke(width = if (i % 2 == 0) 4f else 9f))
        }

        // Two-tone hem line.
        val hem = Path().apply {
            moveTo(bodyX - hemHalf + flare + 2f, 552f - 7f)
            quadraticTo(bodyX + flare, 552f + 13f, bodyX + hemHalf + flare - 2f, 552f - 7f)
        }
        // The cream band is drawn first, so the thin brown line stays visible on top of it.
        drawPath(hem, cream, style = Stroke(width = 7f))
        drawPath(hem, Color(0xFF6E4430), style = Stroke(width = 1.5f))

        if (costume == "lehenga") {
            // Small mirror-like dots along the skirt.
            repeat(9) { i -> drawCircle(cream.copy(alpha = .8f), 2.2f, Offset(bodyX + (i - 4) * 18f + flare, 509f + cos((i - 4).toFloat()) * 4f)) }
        }
    }

    // Vest fitted to the body width, with a V neckline.
    val vestBottomY = when (costume) {
        "suit" -> 431f
        "western" -> hipY + 11f
        else -> hipY - 23f
    }
    val leftLapel = centerX - 13f
    val rightLapel = centerX + 13f
    // The vest ends at 431 for suit, 11 below the hips for western and 23 above the hips
    // otherwise; a suit also widens its lower edge from ±26 to ±42.
    val vest = Path().apply {
        moveTo(centerX - hipHalf, shoulderY)
        lineTo(leftLapel, shoulderY - 4f)
        quadraticTo(centerX, shoulderY + 16f, rightLapel, shoulderY - 4f)
        lineTo(centerX + hipHalf, shoulderY)
        quadraticTo(centerX + hipHalf + 2f, shoulderY + 40f, bodyX + if (costume == "suit") 42f else 26f, vestBottomY)
        quadraticTo(bodyX, vestBottomY + 8f, bodyX - if (costume == "suit") 42f else 26f, vestBottomY)
        quadraticTo(centerX - hipHalf - 2f, shoulderY + 40f, centerX - hipHalf, shoulderY)
        close()
    }
    drawPath(vest, if (costume == "western") Color(0xFFE0CDC1) else accent)

    // Neckline trim and buttons.
    if (costume != "western") {
        // A cream V trim plus four buttons spaced 14 apart down the centre line.
        drawPath(Path().apply {
            moveTo(centerX - 15f, shoulderY - 2f)
            quadraticTo(centerX, shoulderY + 19f, centerX + 15f, shoulderY - 2f)
        }, cream, style = Stroke(width = 3f))
        repeat(4) { i -> drawCircle(cream.copy(alpha = .8f), 1.8f, Offset(centerX, shoulderY + 24f + i * 14f)) }
    }

    if (costume == "saree") {
        val drape = Path().apply {
            moveTo(centerX + hipHalf, shoulderY - 5f)
            lineTo(centerX + hipHalf + 12f, shoulderY + 3f)
            quadraticTo(centerX + 2f, shoulderY + 73f, bodyX - 23f, hipY + 15f)
            lineTo(bodyX - 37f, hipY)
            quadraticTo(centerX + 5f, shoulderY + 43f, centerX + hipHalf, shoulderY - 5f)
        }
        // The drape runs from the right shoulder to the left hip in the accent colour, with the
        // red channel cut to 70%; coerceIn keeps it within 0..1.
        drawPath(drape, accent.copy(red = (accent.red * 0.7f).coerceIn(0f, 1f)))
        // The cream edge follows only the drape's lower curve.
        drawPath(Path().apply { moveTo(centerX + hipHalf + 10f, shoulderY + 3f); quadraticTo(centerX + 2f, shoulderY + 73f, bodyX - 23f, hipY + 15f) }, cream, style = Stroke(width = 4f))
    }

    // Arms, with sleeves unless the costume is western.
    val openness = when (movement) { "arm-wave" -> 45f; else -> 19f }
    // The openness set above (45 for arm-wave, otherwise 19) is how far the hands travel
    // vertically over a beat.
    val leftShoulder = Offset(centerX - hipHalf, shoulderY + 9f)
    val rightShoulder = Offset(centerX + hipHalf, shoulderY + 9f)
    val leftElbow = Offset(centerX - hipHalf - 31f, shoulderY + 40f + sin(effectiveStep - 0.5f) * 12f)
    val rightElbow = Offset(centerX + hipHalf + 32f, shoulderY + 24f - sin(effectiveStep) * 17f)
    val leftHand = Offset(centerX - hipHalf - 59f - sin(effectiveStep) * 8f, shoulderY + 12f + sin(effectiveStep) * openness)
    // The two hands use phases offset by 0.5 rad and opposite signs, so the arms never rise and
    // fall together.
    val rightHand = Offset(centerX + hipHalf + 58f + cos(effectiveStep) * 9f, shoulderY - 18f - sin(effectiveStep - 0.5f) * openness)
    drawDancerLimb(listOf(leftShoulder, leftElbow, leftHand), skin, 16f)
    drawDancerLimb(listOf(rightShoulder, rightElbow, rightHand), skin, 16f)
    // The sleeves are short 21-wide strokes over the 16-wide upper arms, so the skin underneath is
    // covered.
    if (costume != "western") {
        drawDancerLimb(listOf(leftShoulder, leftShoulder + Offset(-16f, 16f)), accent, 21f)
        drawDancerLimb(listOf(rightShoulder, rightShoulder + Offset(17f, 7f)), accent, 21f)
    }

    // Hands with fingers and a bangle line.
    listOf(leftHand to -1f, rightHand to 1f).forEach { (hand, direction) ->
        drawOval(skin, hand + Offset(-8f, -18f), Size(16f, 23f))
        repeat(4) { i ->
            val fx = (i - 1.5f) * 3.1f
            // Fingers fan from -4.65 to 4.65, with tips at -19, -21, -19 and -17 for i = 0..3,
            // slanted outward by direction·3.
            drawLine(skin, hand + Offset(fx, -5f), hand + Offset((i - 1.5f) * 4.2f + direction * 3f, -17f - 2 * (2 - kotlin.math.abs(i - 1))), 2.5f, StrokeCap.Round)
        }
        drawLine(cream, hand + Offset(-8f, 6f), hand + Offset(8f, 6f), 4f, StrokeCap.Round)
    }

    // Neck, face and a soft side shadow.
    drawRoundRect(skin, Offset(centerX - 10f, headY + 30f), Size(20f, shoulderY - headY - 28f), CornerRadius(7f))
    // The neck above is shoulderY - headY - 28 = 31 units tall in every pose, because bounce and
    // the vertical offset move both ends equally.
    drawOval(skin, Offset(centerX - 31f, headY - 39f), Size(62f, 81f))
    drawOval(black.copy(alpha = 0.07f), Offset(centerX + 11f, headY - 26f), Size(19f, 58f))

    // Hair framing the face.
    val head = Path().apply {
        moveTo(centerX - 33f, headY + 4f)
        cubicTo(centerX - 47f, headY - 44f, centerX - 6f, headY - 56f, centerX + 19f, headY - 38f)
        cubicTo(centerX + 39f, headY - 32f, centerX + 35f, headY - 6f, centerX + 33f, headY + 7f)
        quadraticTo(centerX + 24f, headY - 17f, centerX + 4f, headY - 28f)
        quadraticTo(centerX - 12f, headY - 8f, centerX - 33f, headY + 4f)
        close()
    }
    drawPath(head, hair)
    // Hair style 1 adds six curls of radius 11 down the left side of the face.
    if (avatar.hair == 1) repeat(6) { i -> drawCircle(hair, 11f, Offset(centerX - 34f - sin(i.toFloat()) * 5f, headY - 13f + i * 13f)) }
    val headShift = turn * 35f
    // Brows and eyes, shifted sideways when turning.
    val eyeY = headY + 1f
    drawLine(ink, Offset(centerX - 19f + headShift, eyeY), Offset(centerX - 8f + headShift, eyeY), 2.4f, StrokeCap.Round)
    drawLine(ink, Offset(centerX + 8f + headShift, eyeY), Offset(centerX + 19f + headShift, eyeY), 2.4f, StrokeCap.Round)
    // The eye highlights sit at centerX ∓ 13, the same x as the lapels, plus the head shift.
    drawCircle(Color(0xFFFAEAD2), 1.3f, Offset(leftLapel + headShift, eyeY))
    drawCircle(Color(0xFFFAEAD2), 1.3f, Offset(rightLapel + headShift, eyeY))

    // Nose, lips, bindi and earrings.
    val profileNose = Offset(centerX + headShift, headY + 7f)
    drawLine(ink.copy(alpha = 0.25f), profileNose, Offset(centerX - 2f + headShift, headY + 15f), 1.7f, StrokeCap.Round)
    drawPath(Path().apply {
        moveTo(centerX - 7f + headShift, headY + 24f)
        quadraticTo(centerX + headShift, headY + 29f, centerX + 7f + headShift, headY + 24f)
    }, Color(0xFF874449), style = Stroke(width = 2.5f, cap = StrokeCap.Round))
    // The bindi does not use headShift, so it stays on centerX while the eyes and lips shift.
    drawCircle(Color(0xFF9E3D4B), 2.3f, Offset(centerX, headY - 10f))
    drawCircle(cream, 4f, Offset(centerX - 31f, headY + 15f))
    drawCircle(cream, 4f, Offset(centerX + 31f, headY + 15f))
    drawCircle(cream, 3f, Offset(centerX - 31f, headY + 22f))
    drawCircle(cream, 3f, Offset(centerX + 31f, headY + 22f))

    // Necklace.
    drawLine(cream, Offset(centerX - 10f, shoulderY - 5f), Offset(centerX, shoulderY + 2f), 2f)
    // Two short strokes meet 2 units below the shoulder line to form a V necklace.
    drawLine(cream, Offset(centerX, shoulderY + 2f), Offset(centerX + 10f, shoulderY - 5f), 2f)
}

/**
 * Strokes a polyline with round caps; points must hold at least one entry, and a single point
 * yields a path with only a moveTo.
 */
private fun DrawScope.drawDancerLimb(points: List<Offset>, color: Color, width: Float) {
    val path = Path().apply {
        moveTo(points[0].x, points[0].y)
        points.drop(1).forEach { lineTo(it.x, it.y) }
    }
    drawPath(path, color, style = Stroke(width = width, cap = StrokeCap.Round))
}
