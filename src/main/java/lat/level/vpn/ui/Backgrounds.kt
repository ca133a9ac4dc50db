/*
 * Paints soft elliptical glows behind screens and reports the app's own traffic speed. EllipseGlow
 * stretches a circular radial gradient vertically around its centre on a canvas, and the three
 * public glows only pass it fixed fractions, alpha and colour stops. rememberTrafficSpeed polls
 * per-UID byte counters once a second inside an effect keyed by `active`. It writes the result
 * into remembered state, so callers recompose on each new sample.
 */
package lat.level.vpn.ui

import android.net.TrafficStats
import android.os.Process
import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.delay
import lat.level.vpn.ui.theme.LevelColors

/**
 * Эллиптическое свечение: круговой radial-gradient, растянутый по Y вокруг
 * центра эллипса. Радиус задаётся долей ширины, вертикальный размер — долей
 * высоты (`factor`).
 */
@Composable
private fun EllipseGlow(
    cxFraction: Float,
    cyFraction: Float,
    horizontalRadius: Float,
    factor: Float,
    alpha: Float,
    vararg stops: Pair<Float, Color>,
) {
    Canvas(Modifier.fillMaxSize()) {
        val cx = size.width * cxFraction
        val cy = size.height * cyFraction
        val center = Offset(cx, cy)
        val radius = size.width * horizontalRadius
        // Растяжение по Y вокруг центра эллипса.
        val scaleY = size.height * factor / radius
        val previousSize = drawContext.size
        drawContext.canvas.save()
        // The finally block restores the canvas state and size even if drawing throws, so the
        // scale never leaks into later drawing.
        try {
            drawContext.transform.scale(1f, scaleY, center)
            val brush = Brush.radialGradient(
                colorStops = *stops,
                center = center,
                radius = radius,
            )
            // После трансформации высота считается `size.height / scaleY`, что
            // даёт bounds: `cy - cy/scaleY .. cy + (size.height - cy)/scaleY`.
            val trueY = cy - cy / scaleY
            val trueHeight = size.height / scaleY
            drawRect(
                brush = brush,
                topLeft = Offset(0f, trueY),
                size = Size(size.width, trueHeight),
                alpha = alpha,
            )
        } finally {
            drawContext.canvas.restore()
            drawContext.size = previousSize
        }
    }
}

/**
 * Мягкое свечение центра экрана
 * (ellipse(0.9×0.55) @ (0.5,0.42), opacity 0.55).
 */
@Composable
fun IdleGlow() {
    EllipseGlow(
        cxFraction = 0.5f,
        cyFraction = 0.42f,
        horizontalRadius = 0.9f,
        factor = 0.55f,
        alpha = 0.55f,
        stops = *arrayOf(
            0f to LevelColors.blue2,
            0.38f to LevelColors.blue3,
            0.78f to LevelColors.background,
        ),
    )
}

/**
 * Усиленное свечение для подключённого состояния
 * (ellipse(0.9×0.5) @ (0.5,0.46), opacity 0.9).
 */
@Composable
fun ConnectedGlow() {
    EllipseGlow(
        cxFraction = 0.5f,
        cyFraction = 0.46f,
        horizontalRadius = 0.9f,
        factor = 0.5f,
        alpha = 0.9f,
        stops = *arrayOf(
            0f to LevelColors.blue3,
            0.72f to LevelColors.background,
        ),
    )
}

/** Свечение paywall-экрана (верх экрана, ellipse(1.2×0.45) @ (0.5,0.0)). */
@Composable
fun PaywallGlow() {
    // With cyFraction 0, the centre sits on the top edge and only the lower half of the ellipse is
    // visible.
    EllipseGlow(
        cxFraction = 0.5f,
        cyFraction = 0.0f,
        horizontalRadius = 1.2f,
        factor = 0.45f,
        alpha = 1f,
        stops = *arrayOf(
            0f to LevelColors.blue3,
            0.7f to LevelColors.background,
        ),
    )
}

/**
 * Скорость трафика приложения (в Мбит/с) по дельте байтов UID раз в секунду.
 * `null`, пока счётчик неактивен, `TrafficStats` не поддерживается или
 * первый замер ещё не сделан.
 */
@Composable
fun rememberTrafficSpeed(active: Boolean): TrafficSpeed? {
    val speed = remember { mutableStateOf<TrafficSpeed?>(null) }
    // Changing `active` cancels the running loop and restarts the effect. Going inactive clears
    // the value to null.
    LaunchedEffect(active) {
        if (!active) {
            speed.value = null
            return@LaunchedEffect
        }
        val uid = Process.myUid()
        // The baseline is read before the first delay, so the value stays null for the first
        // second and each sample covers one interval.
        var lastRx = TrafficStats.getUidRxBytes(uid)
        var lastTx = TrafficStats.getUidTxBytes(uid)
        var lastMillis = SystemClock.elapsedRealtime()
        if (lastRx == TrafficStats.UNSUPPORTED.toLong() || lastTx == TrafficStats.UNSUPPORTED.toLong()) {
            speed.value = null
            return@LaunchedEffect
        }
        while (true) {
            delay(1_000)
            val nowRx = TrafficStats.getUidRxBytes(uid)
            val nowTx = TrafficStats.getUidTxBytes(uid)
            val nowMillis = SystemClock.elapsedRealtime()
            // The elapsed time is measured rather than assumed to be one second, because the delay
            // can overrun. The 1 ms floor prevents division by zero.
            val dt = ((nowMillis - lastMillis) / 1_000.0).coerceAtLeast(0.001)
            // Example: 2,500,000 received bytes over 1.0 s gives 2.5e6·8/1e6 = 20 Mbps. Negative
            // deltas are clamped to zero.
            speed.value = TrafficSpeed(
                downloadMbps = (nowRx - lastRx).coerceAtLeast(0L) * 8 / 1_000_000.0 / dt,
                uploadMbps = (nowTx - lastTx).coerceAtLeast(0L) * 8 / 1_000_000.0 / dt,
            )
            lastRx = nowRx
            lastTx = nowTx
            lastMillis = nowMillis
        }
    }
    // Reading the state here subscribes the caller to every update.
    return speed.value
}
