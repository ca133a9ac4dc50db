package lat.level.vpn.ui

import androidx.compose.ui.graphics.Color

/** Label + accent colors. */
private data class Quad(
    val label: String,
    val textColor: Color,
    val fill: Color,
    val edge: Color,
)
