package lat.level.vpn.ui.theme

import androidx.compose.ui.graphics.Color

// Level palette.
object LevelColors {
    // Background chrome
    val background = Color(0xFF05070D)
    /**
     * tileBackground repeats this RGB at alpha 0x0D (13/255, about 5%). Change both together or
     * the tile fill drifts from the text colour.
     */
    val text = Color(0xFFE9ECF5)
    val muted = Color(0xFF8A93A8)

    // Accent / actions
    val accent = Color(0xFF4C8DFF)
    val accentStrong = Color(0xFF1667FF)
    val lime = Color(0xFFD7FF3A)

    // Surfaces / lines
    val field = Color(0xFF0F1524)
    val sheet = Color(0xFF0B101C)
    val line = Color(0xFF1C2333)
    val lineStrong = Color(0xFF2A3040)
    val hover = Color(0xFF121A2B)
    val planSelected = Color(0xFF0E1A36)

    // Status
    val error = Color(0xFFFF6B5E)

    // Destructive / active-indicator surfaces
    val dangerBackground = Color(0xFF2A1416)
    /**
     * The badge background and its border are separate values, so a retint has to touch both.
     */
    val activeBadgeBackground = Color(0xFF151C0A)
    val activeBadgeBorder = Color(0xFF3A4A12)

    // Text colour at low alpha, used as a tile fill.
    val tileBackground = Color(0x0DE9ECF5)

    // Blue scale
    val blue1 = Color(0xFF5A97FF)
    val blue2 = Color(0xFF1A63F0)
    val blue3 = Color(0xFF0A2E85)
    val blue4 = Color(0xFF0A2257)
}
