package lat.level.vpn.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import lat.level.vpn.R

/**
 * The app's bundled font families.
 *
 *  - [Inter]   — Inter at regular, medium and semibold.
 *  - [Display] — Space Grotesk at medium.
 *  - [Mono]    — JetBrains Mono at medium.
 *
 * Each entry is a single static file matched to its weight, so `FontWeight.Normal/Medium/…`
 * resolves to that file.
 */
object LevelFonts {
    val Inter = FontFamily(
        Font(R.font.inter_regular, FontWeight.Normal),
        Font(R.font.inter_medium, FontWeight.Medium),
        Font(R.font.inter_semibold, FontWeight.SemiBold),
    )

    /**
     * Only a Medium file is bundled here and in Mono. Any other weight falls back to this file,
     * possibly with synthetic emboldening.
     */
    val Display = FontFamily(
        Font(R.font.space_grotesk_medium, FontWeight.Medium),
    )

    val Mono = FontFamily(
        Font(R.font.jetbrains_mono_medium, FontWeight.Medium),
    )
}
