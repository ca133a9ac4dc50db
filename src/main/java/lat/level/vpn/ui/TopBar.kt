/*
 * Draws a screen's top row: a 44 dp circular back button and the title, spaced 14 dp apart and
 * vertically centred.
 */
package lat.level.vpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import lat.level.vpn.ui.theme.CircleButton
import lat.level.vpn.ui.theme.LevelColors
import lat.level.vpn.ui.theme.LevelType

/** Back button and the screen's title. */
@Composable
fun TopBar(title: String, onBack: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = 20.dp, top = 12.dp, end = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // contentDescription gives screen readers a label for the button besides the "‹" glyph.
        CircleButton("‹", onBack, contentDescription = "Назад")
        Text(title, color = LevelColors.text, style = LevelType.title)
    }
}
