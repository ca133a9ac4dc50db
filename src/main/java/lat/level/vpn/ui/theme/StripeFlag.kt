package lat.level.vpn.ui.theme

import androidx.compose.ui.graphics.Color

/** A flag drawn as equal stripes, horizontal or vertical, in the given colours. */
data class StripeFlag(val vertical: Boolean, val colors: List<Color>)
