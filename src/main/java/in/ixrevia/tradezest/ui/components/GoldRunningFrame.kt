/*
 * Wraps content in a centered Box and, while active, strokes a revolving gold arc around its edge
 * on top of the content. An infinite transition turns an angle from 0 to 360 every 1,100 ms at
 * constant speed. The angle is handed to goldSweepBorder, which rotates a sweep-gradient shader by
 * it and strokes a circle or rounded rectangle with it.
 */
package `in`.ixrevia.tradezest.ui.components

import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import `in`.ixrevia.tradezest.ui.theme.TradeZestColors

/**
 * Centered box with an optional running-edge border: a single gold arc revolving around the
 * edge (circle or rounded rectangle) while [active] is true.
 */
@Composable
fun GoldRunningFrame(
    modifier: Modifier = Modifier,
    active: Boolean = true,
    circle: Boolean = false,
    stroke: Dp = 2.dp,
    cornerRadius: Dp = 8.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    // The transition is created even when active is false, so the angle keeps animating either
    // way.
    val transition = rememberInfiniteTransition(label = "gold-frame")
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 1_100, easing = LinearEasing)),
        label = "gold-angle",
    )
    // Because the angle is read here, each animation frame builds a new border modifier with the
    // current angle. When inactive, an empty Modifier is added and no border is drawn.
    val borderModifier = if (active) Modifier.goldSweepBorder(angle, circle, stroke, cornerRadius) else Modifier
    Box(modifier = modifier.then(borderModifier), contentAlignment = Alignment.Center) { content() }
}

private fun Modifier.goldSweepBorder(angle: Float, circle: Boolean, stroke: Dp, cornerRadius: Dp): Modifier =
    drawWithCache {
        // These are resolved in the cache block, outside the per-draw lambda.
        val gold = TradeZestColors.SignalGold.toArgb()
        val clear = Color.Transparent.toArgb()
        val strokePx = stroke.toPx()
        val radiusPx = cornerRadius.toPx()
        onDrawWithContent {
            // The content is drawn first so the border paints over it.
            drawContent()
            val canvas = drawContext.canvas.nativeCanvas
            val cx = size.width / 2f
            val cy = size.height / 2f
            // The arc fades in from 0.55, peaks at 0.70 and fades out by 0.85 of a turn. That
            // gives about 108 degrees of visible arc, peaking at 252 degrees clockwise from the 3
            // o'clock direction.
            val sweep = SweepGradient(
                cx,
                cy,
                // Transparent everywhere except a narrow gold arc running around the edge.
                intArrayOf(clear, clear, gold, clear, clear),
                floatArrayOf(0f, 0.55f, 0.70f, 0.85f, 1f),
            )
            // Rotating about the center moves the peak. For example, an angle of 90 puts it at 342
            // degrees.
            sweep.setLocalMatrix(Matrix().apply { setRotate(angle, cx, cy) })
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = sweep
                style = Paint.Style.STROKE
                strokeWidth = strokePx
            }
            val inset = strokePx / 2f
            // Inset by half the stroke so the whole border stays inside the bounds.
            if (circle) {
                // For a 48px box with a 4px stroke, the radius is 22, so the stroke's outer edge
                // lands at 24, exactly half the box.
                canvas.drawCircle(cx, cy, (size.minDimension - strokePx) / 2f, paint)
            } else {
                canvas.drawRoundRect(RectF(inset, inset, size.width - inset, size.height - inset), radiusPx, radiusPx, paint)
            }
        }
    }
