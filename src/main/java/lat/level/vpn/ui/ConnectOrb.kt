/*
 * Draws a circular connect button whose look follows an OrbMode: idle, connecting or connected.
 * ConnectOrb shrinks the whole 236dp box while it is pressed, draws one of three private orb
 * composables, and lays a transparent circular click target over it. The click target and the
 * press scale share one interaction source. Each orb paints layered circles on a Canvas from back
 * to front with the glow, halo and body helpers, then places the logo on top. Only the connecting
 * orb runs endless animations.
 */
package lat.level.vpn.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import lat.level.vpn.ui.theme.LevelColors
import lat.level.vpn.ui.theme.LevelLogo

@Composable
fun ConnectOrb(
    mode: OrbMode,
    onClick: () -> Unit,
    enabled: Boolean = true,
    contentDescription: String,
) {
    // Remembered so press state survives recomposition; the same source is passed to clickable
    // below, which is what lets collectIsPressedAsState see presses.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Animates to 0.94 over 180 ms while pressed and back to 1 on release.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.94f else 1f,
        animationSpec = tween(180),
        label = "orbPress",
    )
    // The graphicsLayer scale shrinks the drawing without changing the 236dp layout size, so
    // neighbouring views do not shift during a press.
    Box(
        modifier = Modifier
            .size(236.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale },
        contentAlignment = Alignment.Center,
    ) {
        when (mode) {
            OrbMode.IDLE -> IdleOrb()
            OrbMode.CONNECTING -> ConnectingOrb()
            OrbMode.CONNECTED -> ConnectedOrb()
        }
        // Declared after the orb so it sits on top. Clipping to CircleShape keeps corner touches
        // from counting. With indication null, the scale is the only press feedback.
        Box(
            Modifier
                .fillMaxSize()
                .clip(CircleShape)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                    onClickLabel = contentDescription,
                    role = Role.Button,
                    onClick = onClick,
                ),
        )
    }
}

// ---------- Helpers ----------

private fun DrawScope.halo(color: Color, extra: Float) {
    // Draws a flat disc `extra` pixels wider in radius than the orb. For example, a 236dp box with
    // extra 14dp gives a radius of 132dp. Because the body is drawn later, only the ring outside
    // the orb stays visible.
    drawCircle(color, radius = size.minDimension / 2 + extra)
}

/**
 * Draws a radial gradient disc of radius r + blur, shifted down by dy. It fades to 40% of the
 * colour's alpha at 55% of its radius and to transparent at the edge, so it reads as a soft
 * shadow.
 */
private fun DrawScope.glow(color: Color, blur: Float, dy: Float) {
    val r = size.minDimension / 2
    drawCircle(
        brush = Brush.radialGradient(
            colorStops = arrayOf(
                0f to color,
                0.55f to color.copy(alpha = color.alpha * 0.4f),
                1f to Color.Transparent,
            ),
            center = this.center + Offset(0f, dy),
            radius = r + blur,
        ),
        radius = r + blur,
        center = this.center + Offset(0f, dy),
    )
}

/**
 * Places the gradient centre at the upper left (32%, 28%) for a lit highlight. With radius 0.99 of
 * the width, the far lower-right edge comes close to the last stop. drawCircle with no radius or
 * centre fills the box.
 */
private fun DrawScope.body(vararg stops: Pair<Float, Color>) {
    drawCircle(
        brush = Brush.radialGradient(
            colorStops = stops,
            center = Offset(size.width * 0.32f, size.height * 0.28f),
            radius = size.width * 0.99f,
        ),
    )
}

// ---------- Idle ----------

@Composable
private fun IdleOrb() {
    // Draws from back to front: the glow, the wide faint halo, the tighter stronger halo, then the
    // body that covers their inner parts.
    Canvas(Modifier.fillMaxSize()) {
        glow(LevelColors.accentStrong.copy(alpha = 0.35f), 80.dp.toPx(), 30.dp.toPx())
        halo(LevelColors.accentStrong.copy(alpha = 0.06f), 30.dp.toPx())
        halo(LevelColors.accentStrong.copy(alpha = 0.12f), 14.dp.toPx())
        body(
            0f to LevelColors.blue1,
            0.38f to LevelColors.blue2,
            0.78f to LevelColors.blue3,
            1f to LevelColors.blue4,
        )
    }
    LevelLogo(
        color = LevelColors.text,
        modifier = Modifier.size(width = 96.dp, height = 110.dp),
    )
}

// ---------- Connecting ----------

@Composable
private fun ConnectingOrb() {
    // All three values run on this single transition for as long as the connecting orb is shown.
    val infinite = rememberInfiniteTransition(label = "connecting")

    // Climbs linearly from 0 to 1 every 1600 ms, then jumps back to 0.
    val pulse by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1600, easing = LinearEasing)),
        label = "pulse",
    )
    val spin by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing)),
        label = "spin",
    )
    // Eases 0→1→0, 600 ms each way, because of RepeatMode.Reverse.
    val breath by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(600),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "breath",
    )

    // Each wave grows from radius r−1dp at alpha 0.6 (p = 0) to 1.5r at alpha 0 (p = 1). The
    // second wave is half a cycle behind: pulse 0.7 gives p = 0.2.
    Canvas(Modifier.fillMaxSize()) {
        val r = size.minDimension / 2
        glow(LevelColors.accentStrong.copy(alpha = 0.30f), 80.dp.toPx(), 30.dp.toPx())
        halo(LevelColors.accentStrong.copy(alpha = 0.10f), 14.dp.toPx())
        body(
            0f to Color(0xFF2F6FE0),
            0.4f to Color(0xFF1250C8),
            0.8f to LevelColors.blue3,
            1f to LevelColors.blue4,
        )
        // Radiating waves (two waves half a cycle apart)
        listOf(pulse, (pulse + 0.5f) % 1f).forEach { p ->
            drawCircle(
                color = LevelColors.accent.copy(alpha = (1f - p) * 0.6f),
                radius = r * (1f + 0.5f * p) - 1.dp.toPx(),
                style = Stroke(width = 2.dp.toPx()),
            )
        }
        // Spinner
        val ringInset = -10.dp.toPx()
        // A negative inset puts the spinner outside the orb. tl = −10 + 1.5 = −8.5dp and the arc
        // size is the width + 20dp − 3dp. Since the stroke is centred on that path, its outer edge
        // lands 10dp beyond the box.
        val stroke = 3.dp.toPx()
        val tl = ringInset + stroke / 2
        val arcSize = Size(size.width - 2 * ringInset - stroke, size.height - 2 * ringInset - stroke)
        // Transparent from 0° to 200°, then ramping to accent at 340° and to text colour at 360°,
        // which gives a bright head with a fading tail.
        val sweep = Brush.sweepGradient(
            colorStops = arrayOf(
                0f to Color.Transparent,
                200f / 360f to Color.Transparent,
                340f / 360f to LevelColors.accent,
                1f to LevelColors.text,
            ),
            center = center,
        )
        // The arc covers the full 360°, so rotating the canvas by spin is the only thing that
        // moves the bright head, one turn every 1100 ms.
        withTransform({ rotate(spin, center) }) {
            drawArc(
                brush = sweep,
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(tl, tl),
                size = arcSize,
                style = Stroke(stroke),
            )
        }
    }
    LevelLogo(
        color = LevelColors.text,
        modifier = Modifier
            .size(width = 96.dp, height = 110.dp)
            .graphicsLayer {
                // Alpha ranges from 0.45 to 1 and scale from 0.96 to 1, so the logo pulses in step
                // with breath.
                alpha = 0.45f + 0.55f * breath
                scaleX = 0.96f + 0.04f * breath
                scaleY = 0.96f + 0.04f * breath
            },
    )
}

// ---------- Connected ----------

@Composable
private fun ConnectedOrb() {
    // Static: nothing animates, and the glow sits centred with dy 0.
    Canvas(Modifier.fillMaxSize()) {
        glow(LevelColors.lime.copy(alpha = 0.28f), 90.dp.toPx(), 0f)
        halo(LevelColors.lime.copy(alpha = 0.08f), 14.dp.toPx())
        body(
            0f to Color(0xFF1A2D5C),
            0.6f to Color(0xFF0A1430),
            1f to LevelColors.background,
        )
        // Radius r + 0.75dp with a 1.5dp stroke puts the ring's inner edge exactly at the orb's
        // rim.
        drawCircle(
            color = LevelColors.lime,
            radius = size.minDimension / 2 + 0.75.dp.toPx(),
            style = Stroke(width = 1.5.dp.toPx()),
        )
        // A 70dp lime glow centred behind the logo, fading to transparent.
        drawCircle(
            brush = Brush.radialGradient(
                colorStops = arrayOf(
                    0f to LevelColors.lime.copy(alpha = 0.35f),
                    1f to Color.Transparent,
                ),
                center = center,
                radius = 70.dp.toPx(),
            ),
            radius = 70.dp.toPx(),
        )
    }
    // Lime here, where the other modes use the text colour.
    LevelLogo(
        color = LevelColors.lime,
        modifier = Modifier.size(width = 96.dp, height = 110.dp),
    )
}
