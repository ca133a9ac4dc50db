/*
 * Renders the VPN main screen from VpnState flows and the account, country and payment holders on
 * App.instance. The tunnel status and the switching flag are reduced to three exclusive modes:
 * connecting, connected and idle. These modes drive the header badges, the status block, the
 * connect orb, the hints or speed tiles, and the server card. On entering composition the screen
 * runs background refreshes whose failures are swallowed, and it rechecks pending payments each
 * time the tunnel settles in STARTED or STOPPED. Tapping the card opens ServerSheet, which
 * refreshes the country list on every opening and reports a pick through onCountrySelected, where
 * null means automatic choice.
 */
package lat.level.vpn.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import java.util.Locale
import lat.level.vpn.App
import lat.level.vpn.api.ApiException
import lat.level.vpn.api.Country
import lat.level.vpn.api.userMessage
import lat.level.vpn.ui.theme.LevelColors
import lat.level.vpn.ui.theme.LevelType
import lat.level.vpn.vpn.VpnState
import lat.level.vpn.vpn.VpnStatus
import lat.level.vpn.ui.theme.CircleButton
import lat.level.vpn.ui.theme.CountryFlag
import lat.level.vpn.ui.theme.LevelBrand
import lat.level.vpn.ui.theme.LinkText
import lat.level.vpn.ui.theme.SectionLabel
import lat.level.vpn.ui.theme.BoltIcon
import lat.level.vpn.ui.theme.Backdrop

/** Код ошибки подключения: выбранная страна недоступна. */
private const val CODE_COUNTRY_UNAVAILABLE = "country_unavailable"

/**
 * Главный экран: кнопка подключения, статус и таймер, плитки скорости,
 * бейдж PRO у активной подписки, карточка сервера и шторка выбора страны.
 */
@Composable
fun MainScreen(onToggle: () -> Unit, onOpenAccount: () -> Unit, onOpenPaywall: () -> Unit, onCountrySelected: (String?) -> Unit) {
    val app = App.instance

    // Each collectAsState subscribes while MainScreen is in composition, so any emission from
    // these flows recomposes the screen.
    val status by VpnState.status.collectAsState()
    val switching by VpnState.switching.collectAsState()
    val error by VpnState.error.collectAsState()
    val errorCode by VpnState.errorCode.collectAsState()
    val nodeName by VpnState.nodeName.collectAsState()
    val vpnCountry by VpnState.country.collectAsState()
    // connectedAt is nullable; the timer treats null as zero elapsed time.
    val connectedAt by VpnState.connectedAt.collectAsState()
    val user by app.account.user.collectAsState()
    val countries by app.countries.countries.collectAsState()
    // A null selectedCode means no saved country, i.e. automatic choice.
    val selectedCode by app.countries.selected.collectAsState()

    // Held with remember, not rememberSaveable, so the sheet state survives recomposition but not
    // leaving composition. MainScreen owns it, and the back handler, close button and picks all
    // reset it.
    var sheetOpen by remember { mutableStateOf(false) }

    // Смена страны на живом туннеле считается установкой подключения.
    val connecting = status == VpnStatus.STARTING || (status == VpnStatus.STARTED && switching)
    // connected excludes switching, so the timer, PRO badge and speed tiles stop while the country
    // changes on a live tunnel.
    val connected = status == VpnStatus.STARTED && !switching
    // idle covers every status other than STARTING and STARTED, including STOPPING, because
    // STARTED always lands in either connecting or connected.
    val idle = !connecting && !connected

    // Keyed on Unit, so this runs once per entry into composition. Steps run one after another,
    // each suspending until the previous one returns. Wrapped steps swallow their failures, so one
    // failed refresh does not stop the next.
    LaunchedEffect(Unit) {
        app.payments.checkPending()
        ignoringErrors { app.countries.refresh() }
        ignoringErrors { refreshAccount(app) }
        ignoringErrors { refreshSubscription(app) }
        ignoringErrors { ensureDeviceRegistered(app) }
    }
    // Restarts on every status change but acts only on the two settled states. For example,
    // STARTING then STARTED triggers one check, and STOPPING then STOPPED triggers another.
    LaunchedEffect(status) {
        if (status == VpnStatus.STARTED || status == VpnStatus.STOPPED) {
            ignoringErrors { app.payments.checkPending() }
        }
    }
    // Тики каждую секунду — только пока связь реально активна.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The loop condition reads the value captured at launch, so the loop ends by cancellation.
    // When connected turns false, the key change cancels this effect, and the relaunch skips the
    // loop.
    LaunchedEffect(connected) {
        while (connected) {
            // Writing now is what recomposes the timer text once per second.
            now = System.currentTimeMillis()
            delay(1000)
        }
    }

    // Скорость — только в работающем туннеле.
    val speed = rememberTrafficSpeed(connected)

    // Страна карточки: единственная в списке, иначе сохранённый выбор, иначе
    // страна по умолчанию; при подключении — фактическая страна туннеля.
    val singleCountry = countries.singleOrNull()
    // auto holds only when there is no saved choice and the list does not consist of exactly one
    // country. An empty list with no selection also counts as auto.
    val auto = selectedCode == null && singleCountry == null
    val defaultCountry = countries.firstOrNull { it.isDefault }
    // Fallback chain, traced: if connected with vpnCountry "de", the code is "de". If idle with
    // list [fr], it is "fr". If idle with several countries, no selection and default "nl", it is
    // "nl". The code stays null only if every step is null.
    val code = (if (connected) vpnCountry else null) ?: singleCountry?.code ?: selectedCode ?: defaultCountry?.code
    // country is null when code is null or absent from the list. The UI below then falls back to
    // the code or to fixed text.
    val country = countries.firstOrNull { it.code == code }

    // Back is intercepted only while the sheet is open; otherwise the system handles it.
    BackHandler(enabled = sheetOpen) { sheetOpen = false }

    Box(Modifier.fillMaxSize().background(LevelColors.background)) {
        // Drawn first inside the Box, so the glow sits behind all the content.
        if (connected) ConnectedGlow() else IdleGlow()
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 24.dp, top = 22.dp, end = 24.dp).height(44.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LevelBrand()
                Spacer(Modifier.weight(1f))
                // Comparing with false and true keeps both badges hidden while user is null.
                if (user?.hasAccess == false) {
                    Surface(
                        shape = RoundedCornerShape(999.dp),
                        color = LevelColors.accentStrong,
                        contentColor = Color.White,
                        modifier = Modifier.height(36.dp),
                        onClick = onOpenPaywall,
                    ) {
                        Text(
                            "Пробный период",
                            style = LevelType.label,
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                }
                // The PRO badge requires both access and a settled connection, so it disappears
                // during a country switch.
                if (user?.hasAccess == true && connected) {
                    Text(
                        "PRO",
                        color = Color.White,
                        style = LevelType.label.copy(letterSpacing = LevelType.badge.letterSpacing),
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(LevelColors.accentStrong)
                            .padding(horizontal = 12.dp, vertical = 7.dp),
                    )
                    Spacer(Modifier.width(10.dp))
                }
                // initialOf turns the e-mail into a single uppercase letter, or "?".
                CircleButton(
                    text = initialOf(user?.email),
                    onClick = onOpenAccount,
                    contentDescription = "Аккаунт",
                )
            }

            Column(
                Modifier.weight(1f).fillMaxWidth().padding(top = 44.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The fixed 80dp height keeps the orb at the same vertical position whichever
                // status block is shown.
                Column(
                    Modifier.height(80.dp).padding(horizontal = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    if (connected) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Box(
                                Modifier
                                    .size(7.dp)
                                    .shadow(6.dp, CircleShape, ambientColor = LevelColors.lime, spotColor = LevelColors.lime)
                                    .background(LevelColors.lime, CircleShape)
                            )
                            Text("ЗАЩИЩЕНО", color = LevelColors.lime, style = LevelType.status)
                        }
                        Spacer(Modifier.height(14.dp))
                        // Elapsed whole seconds, e.g. connectedAt = now - 65000 gives 65. A null
                        // connectedAt gives 0.
                        Text(
                            formatDuration((now - (connectedAt ?: now)) / 1000),
                            color = LevelColors.text,
                            style = LevelType.timer,
                        )
                    } else if (connecting) {
                        Text("ПОДКЛЮЧЕНИЕ", color = LevelColors.accent, style = LevelType.status)
                        Spacer(Modifier.height(14.dp))
                        // While connecting, the resolved country name is shown if known; otherwise
                        // a placeholder is shown.
                        Text(
                            country?.name ?: "Подбираем сервер",
                            color = LevelColors.muted,
                            style = LevelType.title.copy(fontWeight = FontWeight.Normal, lineHeight = 24.sp),
                        )
                    } else {
                        Text("НЕ ЗАЩИЩЕНО", color = LevelColors.muted, style = LevelType.status)
                        // The error text appears only in the idle block, capped at two lines.
                        error?.let {
                            Spacer(Modifier.height(10.dp))
                            Text(
                                it,
                                color = LevelColors.error,
                                style = LevelType.hint,
                                textAlign = TextAlign.Center,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }

                Spacer(Modifier.height(28.dp))
                // The orb stays enabled while connecting without switching, so a second tap sends
                // onToggle as a cancel, matching its content description. It is disabled while
                // STOPPING or during a switch.
                ConnectOrb(
                    mode = if (connected) OrbMode.CONNECTED else if (connecting) OrbMode.CONNECTING else OrbMode.IDLE,
                    enabled = status != VpnStatus.STOPPING && !switching,
                    onClick = onToggle,
                    contentDescription = when {
                        connected -> "Отключиться"
                        connecting -> "Отменить подключение"
                        else -> "Подключиться"
                    },
                )

                if (idle) {
                    Text(
                        "Нажмите, чтобы\nподключиться",
                        modifier = Modifier.padding(top = 44.dp),
                        color = LevelColors.text,
                        style = LevelType.headline,
                        textAlign = TextAlign.Center,
                    )
                } else if (connecting) {
                    Column(
                        Modifier.padding(top = 44.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            if (switching) "Меняем страну…" else "Подключаемся…",
                            color = LevelColors.text,
                            style = LevelType.headline,
                        )
                        // The cancel hint is hidden during a switch because the orb is disabled
                        // then.
                        if (!switching) {
                            Text("Нажмите ещё раз, чтобы отменить", color = LevelColors.muted, style = LevelType.hint)
                        }
                    }
                } else {
                    // Tiles are reached only when connected. A null speed shows dashes in both
                    // tiles.
                    Row(
                        Modifier.padding(top = 40.dp).padding(horizontal = 20.dp).fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        SpeedTile("↓ Загрузка", speed?.downloadMbps, Modifier.weight(1f))
                        SpeedTile("↑ Отдача", speed?.uploadMbps, Modifier.weight(1f))
                    }
                }

                // Страна недоступна — ссылка на выбор другой, если выбирать есть из чего.
                if (idle && errorCode == CODE_COUNTRY_UNAVAILABLE && singleCountry == null) {
                    Spacer(Modifier.height(16.dp))
                    LinkText(text = "Выбрать другую страну", onClick = { sheetOpen = true })
                }
            }

            // flagFilled is false only when idle and auto, which shows the bolt icon. With a
            // single country, onClick is null, so the card is neither clickable nor shows the
            // chevron.
            ServerCard(
                modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
                flagFilled = !idle || !auto,
                code = code,
                title = if (idle && auto) "Автоматически" else country?.name ?: code?.uppercase(Locale.ROOT) ?: "Автоматически",
                subtitle = when {
                    // Empty parts are dropped before joining. Auto with nodeName n gives
                    // "Автоматически · сервер n"; with neither part, the fallback "Подключено" is
                    // shown.
                    connected -> listOfNotNull(
                        if (auto) "Автоматически" else null,
                        country?.exitIp ?: nodeName?.let { "сервер $it" },
                    ).joinToString(" · ").ifEmpty { "Подключено" }
                    connecting -> "Устанавливаем защищённый туннель…"
                    // The auto branch is checked before availability, so an auto card never reads
                    // as unavailable.
                    auto -> defaultCountry?.let { "Сейчас — " + it.name } ?: "Страну выберет сервер"
                    country?.available == false -> "Сейчас недоступна"
                    // A single-country list shows its city, or a fixed label when the city is
                    // null.
                    singleCountry != null -> country?.city ?: "Единственная локация"
                    else -> country?.city ?: "Выбрана вручную"
                },
                onClick = if (singleCountry == null) ({ sheetOpen = true }) else null,
            )
        }

        // Placed after the Column in the Box, so the sheet and its backdrop draw above the screen.
        // onPick closes the sheet before reporting the code.
        ServerSheet(
            visible = sheetOpen,
            countries = countries,
            selected = selectedCode,
            onClose = { sheetOpen = false },
            onPick = { code -> sheetOpen = false; onCountrySelected(code) }, // null — автоматический выбор
        )
    }
}

/** Выполняет [block], не пропуская наружу ничего, кроме отмены корутины. */
private suspend fun ignoringErrors(block: suspend () -> Unit) {
    // CancellationException is rethrown so that a cancelled LaunchedEffect still stops. Other
    // Exceptions are dropped, while Throwables that are not Exceptions still propagate.
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Ошибки фоновых обновлений на экран не выводятся.
    }
}

/**
 * Leading spaces are trimmed and the first character is uppercased, e.g. "  anna@…" gives "A". A
 * null, empty or blank value gives "?".
 */
fun initialOf(email: String?): String =
    email?.trim()?.firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "?"

@Composable
private fun SpeedTile(label: String, value: Double?, modifier: Modifier) {
    // One shape serves clip, background and border, so all three share the same rounded outline.
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier = modifier
            .clip(shape)
            .background(LevelColors.tileBackground)
            .border(1.dp, LevelColors.line, shape)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(label, color = LevelColors.muted, style = LevelType.hint)
        // Locale.US forces a dot as the decimal separator, e.g. 12.345 gives "12.3". The tnum
        // feature gives digits equal widths, so the number does not jitter as values change.
        Row(verticalAlignment = Alignment.Bottom) {
            // Пока данных о скорости нет, вместо числа показываем тире.
            Text(
                value?.let { "%.1f".format(Locale.US, it) } ?: "—",
                color = LevelColors.text,
                style = LevelType.title.copy(
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFeatureSettings = "tnum",
                ),
            )
            Text(" Мбит/с", color = LevelColors.text, style = LevelType.title)
        }
    }
}

/**
 * Карточка сервера. [flagFilled] — рисовать флаг страны [code],
 * иначе значок с молнией.
 */
@Composable
private fun ServerCard(
    modifier: Modifier,
    flagFilled: Boolean,
    code: String?,
    title: String,
    subtitle: String,
    onClick: (() -> Unit)?,
) {
    // Clip comes before background and clickable, so the fill and the press ripple follow the
    // rounded shape. Padding comes after clickable, so the whole card area, padding included,
    // responds to taps.
    val shape = RoundedCornerShape(22.dp)
    Row(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(LevelColors.field)
            .border(1.dp, LevelColors.line, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Without a flag, a bolt badge of the same size and corner keeps the text column aligned.
        if (flagFilled) {
            CountryFlag(code = code, modifier = Modifier.size(44.dp), corner = 14.dp)
        } else {
            Box(
                Modifier.size(44.dp).clip(RoundedCornerShape(14.dp)).background(LevelColors.accentStrong),
                contentAlignment = Alignment.Center,
            ) { BoltIcon(color = Color.White) }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                title,
                color = LevelColors.text,
                style = LevelType.title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                subtitle,
                color = LevelColors.muted,
                style = LevelType.hint,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The chevron appears exactly when the card is clickable.
        if (onClick != null) Text("›", color = LevelColors.muted, style = LevelType.cardTitle)
    }
}

/** Шторка выбора сервера; список стран обновляется при открытии. */
@Composable
private fun BoxScope.ServerSheet(
    visible: Boolean,
    countries: List<Country>,
    selected: String?,
    onClose: () -> Unit,
    onPick: (String?) -> Unit,
) {
    // ServerSheet extends BoxScope so it can align itself to the bottom of MainScreen's Box.
    val app = App.instance
    // loadError is kept across closing and reopening. It is cleared only after a later refresh
    // succeeds.
    var loadError by remember { mutableStateOf<String?>(null) }
    // Keyed on visible, so every opening triggers a fresh refresh, and closing relaunches the
    // effect only to return at once.
    LaunchedEffect(visible) {
        if (!visible) return@LaunchedEffect
        try {
            app.countries.refresh()
            loadError = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            loadError = e.userMessage()
        }
    }
    Backdrop(visible, onClose)
    // The offset lambda returns the full height, so the sheet slides in from and out past the
    // bottom edge over 320 ms.
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.align(Alignment.BottomCenter),
        enter = slideInVertically(tween(320)) { it },
        exit = slideOutVertically(tween(320)) { it },
    ) {
        val sheetShape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp)
        // The sheet takes 78% of the parent height, and the LazyColumn inside gets whatever the
        // header rows leave.
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.78f)
                .clip(sheetShape)
                .background(LevelColors.sheet)
                .border(BorderStroke(1.dp, LevelColors.line), sheetShape)
                .navigationBarsPadding()
        ) {
            // Ручка шторки.
            Box(Modifier.fillMaxWidth().padding(top = 10.dp), contentAlignment = Alignment.Center) {
                Box(
                    Modifier
                        .size(40.dp, 5.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(LevelColors.lineStrong)
                )
            }
            Row(Modifier.fillMaxWidth().padding(start = 24.dp, top = 16.dp, end = 24.dp, bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Выбор сервера", color = LevelColors.text, style = LevelType.sheetTitle, modifier = Modifier.weight(1f))
                CircleButton(text = "✕", color = LevelColors.muted, onClick = onClose, contentDescription = "Закрыть")
            }
            // The automatic row shows the same default-country hint as the server card.
            val defaultCountry = countries.firstOrNull { it.isDefault }
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = LevelColors.accentStrong,
                contentColor = Color.White,
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp).fillMaxWidth(),
                onClick = { onPick(null) },
            ) {
                Row(
                    Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    BoltIcon(color = Color.White)
                    Column(Modifier.weight(1f)) {
                        Text("Автоматически", style = LevelType.title)
                        Text(
                            defaultCountry?.let { "Сейчас — " + it.name } ?: "Страну выберет сервер",
                            style = LevelType.hint,
                        )
                    }
                    // The check mark follows selected only, even while connected to some other
                    // country.
                    if (selected == null) Text("✓", style = LevelType.title)
                }
            }
            SectionLabel(
                "ВСЕ ЛОКАЦИИ",
                Modifier.padding(start = 24.dp, top = 16.dp, end = 24.dp, bottom = 8.dp),
            )
            loadError?.let {
                Text(
                    it,
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                    color = LevelColors.error,
                    style = LevelType.hint,
                )
            }
            LazyColumn(
                Modifier.weight(1f).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Country codes serve as LazyColumn keys, so they must be unique within the list.
                items(countries, key = { it.code }) { country ->
                    CountryRow(country, country.code == selected) { onPick(country.code) }
                }
                // A trailing spacer keeps the last row clear of the sheet's bottom edge.
                item { Spacer(Modifier.height(16.dp)) }
            }
        }
    }
}

@Composable
private fun CountryRow(country: Country, selected: Boolean, onClick: () -> Unit) {
    // Only an explicit false marks a country unavailable; null availability counts as available.
    val unavailable = country.available == false
    // Alpha comes after background, so the selection highlight stays at full opacity while the row
    // content dims to 0.4. Clicking is disabled for unavailable rows.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) LevelColors.hover else Color.Transparent)
            .clickable(enabled = !unavailable, onClick = onClick)
            .alpha(if (!unavailable) 1f else 0.4f)
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        CountryFlag(code = country.code, modifier = Modifier.size(width = 36.dp, height = 26.dp), corner = 6.dp)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(country.name, color = LevelColors.text, style = LevelType.title)
            // An available country with a null city shows no second line.
            val subtitle = if (unavailable) "Сейчас недоступна" else country.city
            if (subtitle != null) Text(subtitle, color = LevelColors.muted, style = LevelType.hint)
        }
        // The fixed 22dp slot keeps text widths equal whether or not the selection dot is present.
        Box(Modifier.width(22.dp), contentAlignment = Alignment.Center) {
            if (selected) {
                Box(
                    Modifier
                        .size(10.dp)
                        .shadow(6.dp, CircleShape, ambientColor = LevelColors.lime, spotColor = LevelColors.lime)
                        .background(LevelColors.lime, CircleShape)
                )
            }
        }
    }
}
