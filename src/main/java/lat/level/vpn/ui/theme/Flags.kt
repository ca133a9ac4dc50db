package lat.level.vpn.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Stripe flag approximations for location rows, keyed by lowercase country code.
 */
object Flags {

    // h: horizontal stripes, v: vertical stripes, listed in drawing order.
    private fun h(vararg c: Long) = StripeFlag(vertical = false, colors = c.map { Color(it) })
    /**
     * Each Long is a packed ARGB value. The leading 0xFF keeps the stripe fully opaque, and
     * dropping it would make the stripe transparent.
     */
    private fun v(vararg c: Long) = StripeFlag(vertical = true, colors = c.map { Color(it) })

    /**
     * Keys must stay lowercase: find() lowercases its input, so an uppercase key could never
     * match. A two-colour entry draws as two equal halves.
     */
    private val table: Map<String, StripeFlag> = mapOf(
        "nl" to h(0xFFAE1C28, 0xFFFFFFFF, 0xFF21468B),
        "de" to h(0xFF000000, 0xFFDD0000, 0xFFFFCE00),
        "pl" to h(0xFFFFFFFF, 0xFFDC143C),
        "ee" to h(0xFF0072CE, 0xFF000000, 0xFFFFFFFF),
        "fr" to v(0xFF0055A4, 0xFFFFFFFF, 0xFFEF4135),
        "at" to h(0xFFED2939, 0xFFFFFFFF, 0xFFED2939),
        "it" to v(0xFF009246, 0xFFFFFFFF, 0xFFCE2B37),
        "ie" to v(0xFF169B62, 0xFFFFFFFF, 0xFFFF883E),
        "ro" to v(0xFF002B7F, 0xFFFCD116, 0xFFCE1126),
        "lt" to h(0xFFFDB913, 0xFF006A44, 0xFFC1272D),
        "be" to v(0xFF000000, 0xFFFDDA24, 0xFFEF3340),
        "ru" to h(0xFFFFFFFF, 0xFF0039A6, 0xFFD52B1E),
        "ua" to h(0xFF0057B7, 0xFFFFD700),
        "lv" to h(0xFF9E3039, 0xFFFFFFFF, 0xFF9E3039),
        "hu" to h(0xFFCE2939, 0xFFFFFFFF, 0xFF477050),
        "bg" to h(0xFFFFFFFF, 0xFF00966E, 0xFFD62612),
        "lu" to h(0xFFEA141D, 0xFFFFFFFF, 0xFF51ADDA),
        "am" to h(0xFFD90012, 0xFF0033A0, 0xFFF2A800),
        "id" to h(0xFFCE1126, 0xFFFFFFFF),
        "mc" to h(0xFFCE1126, 0xFFFFFFFF),
        "ng" to v(0xFF008751, 0xFFFFFFFF, 0xFF008751),
    )

    /** Returns the stripe flag for a country code (any case), or null when unknown. */
    fun find(code: String): StripeFlag? = table[code.lowercase()]
}
