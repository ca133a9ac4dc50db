/*
 * Renders a full-screen notice that the installed build is below minVersion and offers one way
 * forward, a button that calls openStore to open this app's store listing. A Box stacks the
 * background glow under a padded Column holding the brand, title, message and button.
 */
package lat.level.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import lat.level.vpn.ui.theme.LevelBrand
import lat.level.vpn.ui.theme.LevelColors
import lat.level.vpn.ui.theme.LevelType
import lat.level.vpn.ui.theme.PrimaryButton

/** Shown when this build is too old to continue. No navigation away — the
 *  only action is updating from the store. */
@Composable
fun UpdateRequiredScreen(minVersion: String) {
    // Read here because composition locals can only be read in composable scope, not inside the
    // click lambda that later needs the context for openStore.
    val context = LocalContext.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LevelColors.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn first inside the Box, so it sits behind the Column.
        IdleGlow()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(start = 24.dp, top = 28.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            LevelBrand()
            // spacedBy(10.dp) also spaces around spacers, so brand-to-title gap is 10 + 34 + 10 =
            // 54dp.
            Spacer(Modifier.height(34.dp))
            Text("Обновите приложение", style = LevelType.display, color = LevelColors.text)
            Text(
                "Эта версия больше не поддерживается. Установите версию $minVersion " +
                    "или новее, чтобы продолжить.",
                style = LevelType.body,
                color = LevelColors.muted,
            )
            // Weighted spacer takes all leftover height, pinning the button to the bottom.
            Spacer(Modifier.weight(1f))
            // The Boolean from openStore is discarded, so the screen stays as is whether or not a
            // store or browser opened.
            PrimaryButton("Обновить", { openStore(context) })
        }
    }
}
