package lat.level.vpn.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Each style asks only for a weight its family bundles. Inter has Normal, Medium and SemiBold;
 * Display and Mono have only Medium. Any other weight loses the matching file. Letter spacing is
 * in em, so it scales with font size. For example, Brand at -0.04em × 24sp is about -0.96sp, and
 * Status at 0.22em × 13sp is about 2.86sp. Changing a size therefore changes the absolute
 * tracking. "tnum" turns on OpenType tabular figures, so every digit takes the same width and
 * changing numbers keep their column positions; fonts without that feature ignore it. Timer sets
 * lineHeight equal to fontSize, 48sp on 48sp, so it adds no extra leading. Styles that omit
 * lineHeight or letterSpacing take whatever the surrounding or merged style supplies.
 */
object LevelType {
    // Brand wordmark: Inter SemiBold, -0.04em.
    val brand = TextStyle(
        fontSize = 24.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = LevelFonts.Inter,
        letterSpacing = (-0.04).em,
    )

    // Display — geometric display face at Medium.
    val display = TextStyle(
        fontSize = 36.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = LevelFonts.Display,
        letterSpacing = (-0.02).em,
        lineHeight = 38.sp,
    )

    // Headlines
    val headline = TextStyle(
        fontSize = 28.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = LevelFonts.Display,
        letterSpacing = (-0.01).em,
        lineHeight = 31.sp,
    )

    // Sheet titles
    val sheetTitle = TextStyle(
        fontSize = 24.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = LevelFonts.Display,
        letterSpacing = (-0.01).em,
    )

    // Card titles
    val cardTitle = TextStyle(
        fontSize = 22.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = LevelFonts.Display,
        letterSpacing = (-0.01).em,
    )

    // Timer (tabular numerals)
    val timer = TextStyle(
        fontSize = 48.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = LevelFonts.Display,
        letterSpacing = (-0.02).em,
        fontFeatureSettings = "tnum",
        lineHeight = 48.sp,
    )

    // Status label — 13sp mono, widely tracked.
    val status = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = LevelFonts.Mono,
        letterSpacing = 0.22.em,
        lineHeight = 18.sp,
    )

    // Section label / chip mono — 12sp.
    val label = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = LevelFonts.Mono,
        letterSpacing = 0.18.em,
    )

    // Badge — 10sp mono
    val badge = TextStyle(
        fontSize = 10.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = LevelFonts.Mono,
        letterSpacing = 0.12.em,
        lineHeight = 12.sp,
    )

    // Regular body / paragraph — 15sp.
    val body = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = LevelFonts.Inter,
        lineHeight = 22.sp,
    )

    // Plan card labels — 15sp
    val plan = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = LevelFonts.Inter,
        lineHeight = 20.sp,
    )

    // 17sp Inter Medium
    val title = TextStyle(
        fontSize = 17.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = LevelFonts.Inter,
        lineHeight = 22.sp,
    )

    // 17sp Inter SemiBold
    val titleStrong = TextStyle(
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = LevelFonts.Inter,
        lineHeight = 22.sp,
    )

    // 16sp Inter Medium — row labels.
    val row = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = LevelFonts.Inter,
        lineHeight = 21.sp,
    )

    // Small body text / secondary paragraph — 14sp
    val small = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = LevelFonts.Inter,
        lineHeight = 20.sp,
    )

    // Hint text — 13sp Inter regular
    val hint = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = LevelFonts.Inter,
        lineHeight = 18.sp,
    )

    // Fine-print / disclaimer — 12sp Inter regular
    val fine = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = LevelFonts.Inter,
        lineHeight = 17.sp,
    )

    // Tiny 11sp Inter
    val tiny = TextStyle(
        fontSize = 11.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = LevelFonts.Inter,
        lineHeight = 14.sp,
    )

    // Button label — 17sp Inter SemiBold
    val button = TextStyle(
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = LevelFonts.Inter,
    )

    // Compact button label — 15sp Inter SemiBold
    val buttonSmall = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = LevelFonts.Inter,
    )

    // Price — 17sp SemiBold, tabular numerals so prices align.
    val price = TextStyle(
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = LevelFonts.Inter,
        fontFeatureSettings = "tnum",
    )

    // Input text — 17sp Inter regular
    val input = TextStyle(
        fontSize = 17.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = LevelFonts.Inter,
    )
}
