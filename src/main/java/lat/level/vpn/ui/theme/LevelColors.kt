package lat.level.vpn.ui.theme

import androidx.compose.ui.graphics.Color

// Level palette.
object LevelColors {
    // Background chrome
    val Background = Color(0xFF05070D)
    /**
     * TileBackground repeats this RGB at alpha 0x0D (13/255, about 5%). Change both together or
     * the tile fill drifts from the text colour.
     */
    val Text = Color(0xFFE9ECF5)
    val Muted = Color(0xFF8A93A8)

    // Accent / actions
    val Accent = Color(0xFF4C8DFF)
    val AccentStrong = Color(0xFF1667FF)
    val Lime = Color(0xFFD7FF3A)

    // Surfaces / lines
    val Field = Color(0xFF0F1524)
    val Sheet = Color(0xFF0B101C)
    val Line = Color(0xFF1C2333)
    val LineStrong = Color(0xFF2A3040)
    val Hover = Color(0xFF121A2B)
    val PlanSelected = Color(0xFF0E1A36)

    // Status
    val Error = Color(0xFFFF6B5E)

    // Destructive / active-indicator surfaces
    val DangerBackground = Color(0xFF2A1416)
    /**
     * The badge background and its border are separate values, so a retint has to touch both.
     */
    val ActiveBadgeBackground = Color(0xFF151C0A)
    val ActiveBadgeBorder = Color(0xFF3A4A12)

    // Text colour at low alpha, used as a tile fill.
    val TileBackground = Color(0x0DE9ECF5)

    // Blue scale
    val Blue1 = Color(0xFF5A97FF)
    val Blue2 = Color(0xFF1A63F0)
    val Blue3 = Color(0xFF0A2E85)
    val Blue4 = Color(0xFF0A2257)
}
