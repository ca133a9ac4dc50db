/*
 * Provides the reusable visual pieces that screens are built from. Every piece draws with
 * LevelColors and LevelType, so a palette or type change reaches all screens. Callers pass values
 * and callbacks and keep the state themselves; apart from Backdrop's remembered interaction
 * source, no component remembers anything of its own. Enabled and selected states are shown by
 * swapping colours and by clickable's enabled flag, not by separate components. LevelTheme passes
 * the same palette to Material components such as Switch.
 */
package lat.level.vpn.ui.theme

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import lat.level.vpn.R

/** Dark Material theme in the Level palette. */
@Composable
fun LevelTheme(content: @Composable () -> Unit) {
    // Only these roles are overridden, and the rest keep darkColorScheme defaults. surface uses
    // the background colour so that Material surfaces match the screen.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = LevelColors.accentStrong,
            background = LevelColors.background,
            surface = LevelColors.background,
            onSurface = LevelColors.text,
            error = LevelColors.error,
        ),
        content = content,
    )
}

/** A short message at the top of the screen; nothing while [message] is null. */
@Composable
fun LevelToast(message: String?) {
    // The early return emits nothing, so a null message takes no space in the layout.
    if (message == null) return
    // Modifier order matters here. The first padding, before clip and background, is a margin
    // outside the rounded box; the last padding, after border, is space inside it.
    Text(
        message,
        modifier = Modifier
            .padding(16.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(LevelColors.sheet)
            .border(1.dp, LevelColors.lineStrong, RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        color = LevelColors.text,
        style = LevelType.small,
    )
}

/** Wordmark for the top bars: the mark and the app's name. */
@Composable
fun LevelBrand() {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        LevelLogo(LevelColors.lime, Modifier.size(18.dp, 21.dp))
        Text(stringResource(R.string.app_name), color = LevelColors.text, style = LevelType.brand)
    }
}

/** Placeholder mark: one solid rounded shape. */
@Composable
fun LevelLogo(color: Color, modifier: Modifier = Modifier) {
    // A percent corner is taken from the shorter side. At the brand's 18×21 dp, that is 30% of 18
    // dp, or 5.4 dp.
    Box(modifier.background(color, RoundedCornerShape(percent = 30)))
}

/** Placeholder for the auto-choice icon: one solid diamond. */
@Composable
fun BoltIcon(color: Color) {
    Box(Modifier.size(14.dp).clip(RoundedCornerShape(3.dp)).background(color))
}

@Composable
fun CircleButton(
    text: String,
    onClick: () -> Unit,
    color: Color = LevelColors.text,
    contentDescription: String? = null,
) {
    // The semantics block sets a description only when one is given; with null, nothing is added
    // here.
    Box(
        Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(LevelColors.field)
            .border(1.dp, LevelColors.line, CircleShape)
            .clickable(onClick = onClick)
            .semantics { contentDescription?.let { this.contentDescription = it } },
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = color, style = LevelType.title)
    }
}

/** Main action; dimmed and not clickable while disabled or [loading]. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    loading: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // A tap needs enabled and not loading. The colours follow enabled alone, so a loading but
    // enabled button keeps the accent colour, while a disabled one is grey with muted text
    // whatever loading is.
    val active = enabled && !loading
    Box(
        modifier
            .fillMaxWidth()
            .height(56.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(if (enabled) LevelColors.accentStrong else LevelColors.lineStrong)
            .alpha(if (loading) 0.6f else 1f)
            .clickable(enabled = active, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (enabled) Color.White else LevelColors.muted, style = LevelType.button)
    }
}

@Composable
fun LinkText(
    text: String,
    onClick: () -> Unit,
    style: TextStyle = LevelType.small,
    underline: Boolean = false,
) {
    // clickable sits on the Text itself, so only the text's own bounds respond to taps.
    Text(
        text,
        modifier = Modifier.clickable(onClick = onClick),
        color = LevelColors.accent,
        style = if (underline) style.copy(textDecoration = TextDecoration.Underline) else style,
    )
}

@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier = modifier, color = LevelColors.muted, style = LevelType.label)
}

/**
 * Labelled text field. [error] replaces [supportingText] under it; [action] is a link under the
 * field; [trailing] sits at its end.
 */
@Composable
fun LevelField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    error: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false,
    supportingText: String? = null,
    action: Pair<String, () -> Unit>? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val shape = RoundedCornerShape(16.dp)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionLabel(label)
        Row(
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(LevelColors.field)
                .border(1.dp, if (error != null) LevelColors.error else LevelColors.line, shape)
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // PasswordVisualTransformation masks only what is drawn. onValueChange still receives
            // the real characters.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.weight(1f).semantics { contentDescription = label },
                textStyle = LevelType.input.copy(color = LevelColors.text),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
                cursorBrush = SolidColor(LevelColors.accent),
                decorationBox = { inner ->
                    if (value.isEmpty()) Text(placeholder, color = LevelColors.muted, style = LevelType.input)
                    inner()
                },
            )
            trailing?.invoke()
        }
        when {
            error != null -> Text(error, color = LevelColors.error, style = LevelType.hint)
            supportingText != null -> Text(supportingText, color = LevelColors.muted, style = LevelType.hint)
        }
        action?.let { (text, onClick) -> LinkText(text, onClick) }
    }
}

/** Segmented control: the [selected] option is filled. */
@Composable
fun Segmented(options: List<String>, selected: Int, onSelect: (Int) -> Unit, enabled: Boolean = true) {
    val shape = RoundedCornerShape(14.dp)
    Row(
        Modifier.fillMaxWidth().clip(shape).background(LevelColors.field).border(1.dp, LevelColors.line, shape).padding(4.dp),
    ) {
        // Each option gets an equal share of the width. An index outside the list, such as -1,
        // leaves every option unfilled.
        options.forEachIndexed { i, option ->
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (i == selected) LevelColors.accentStrong else Color.Transparent)
                    .clickable(enabled = enabled) { onSelect(i) }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(option, color = if (i == selected) Color.White else LevelColors.muted, style = LevelType.buttonSmall)
            }
        }
    }
}

@Composable
fun LevelSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = LevelColors.accentStrong,
            uncheckedThumbColor = LevelColors.muted,
            uncheckedTrackColor = LevelColors.field,
            uncheckedBorderColor = LevelColors.lineStrong,
        ),
    )
}

/** Radio circle in [color] with a [dotColor] dot when [selected]. */
@Composable
fun RadioMark(selected: Boolean, color: Color, dotColor: Color) {
    Box(Modifier.size(22.dp).border(2.dp, color, CircleShape), contentAlignment = Alignment.Center) {
        if (selected) Box(Modifier.size(10.dp).background(dotColor, CircleShape))
    }
}

/** Striped flag from [Flags]; a code it lacks gets a plain tile with the code on it. */
@Composable
fun CountryFlag(code: String?, modifier: Modifier = Modifier, corner: Dp = 6.dp) {
    // A null code skips the lookup, so it takes the fallback tile with empty text.
    val flag = code?.let { Flags.find(it) }
    val clipped = modifier.clip(RoundedCornerShape(corner))
    if (flag == null) {
        Box(clipped.background(LevelColors.lineStrong), contentAlignment = Alignment.Center) {
            // The fallback shows the code upper-cased, so "xx" is drawn as "XX".
            Text(code?.uppercase().orEmpty(), color = LevelColors.text, style = LevelType.badge)
        }
    } else if (flag.vertical) {
        // Each colour gets weight 1f, so three colours become three equal bands. Here they stand
        // side by side; in the else branch they are stacked.
        Row(clipped) { flag.colors.forEach { Box(Modifier.weight(1f).fillMaxHeight().background(it)) } }
    } else {
        Column(clipped) { flag.colors.forEach { Box(Modifier.weight(1f).fillMaxWidth().background(it)) } }
    }
}

/** Dimmed layer behind a sheet; a tap on it closes the sheet. */
@Composable
fun Backdrop(visible: Boolean, onClose: () -> Unit) {
    AnimatedVisibility(visible = visible, enter = fadeIn(), exit = fadeOut()) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.6f))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClose),
        )
    }
}
