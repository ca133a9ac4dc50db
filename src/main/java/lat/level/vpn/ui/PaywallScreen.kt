/*
 * Shows the paywall: it lists tariffs from the billing store, lets the user pick one and set
 * auto-renewal, and starts payment by opening the returned confirmation URL in a browser.
 * PaywallScreen collects flows for tariffs, subscription, countries, payment state and app info,
 * and keeps the selection and the auto-renew flag in saveable state. It hands its MutableState
 * holders (busy, message, autoRenew) to onPayTariff, so the coroutine that function launches can
 * update the screen directly. Purchase, restore and renewal-tariff switching all run in the
 * screen's remembered scope and rethrow CancellationException, so leaving the screen cancels them.
 * While the payment state is AwaitingReturn or Checking, the screen is locked.
 */
package lat.level.vpn.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lat.level.vpn.App
import lat.level.vpn.api.ApiException
import lat.level.vpn.api.Subscription
import lat.level.vpn.api.Tariff
import lat.level.vpn.api.userMessage
import lat.level.vpn.payment.PaymentState
import lat.level.vpn.ui.theme.CircleButton
import lat.level.vpn.ui.theme.LevelColors
import lat.level.vpn.ui.theme.LevelLogo
import lat.level.vpn.ui.theme.LevelSwitch
import lat.level.vpn.ui.theme.LevelType
import lat.level.vpn.ui.theme.LinkText
import lat.level.vpn.ui.theme.PrimaryButton
import lat.level.vpn.ui.theme.RadioMark

/**
 * Paywall: pick a plan and pay for it. Paying opens the provider's
 * confirmation page in the system browser.
 */
@Composable
fun PaywallScreen(onClose: () -> Unit, showToast: (String) -> Unit) {
    val app = App.instance
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Each collectAsState subscribes for as long as the screen is composed, and any new emission
    // recomposes the parts that read that value.
    val tariffs by app.billing.tariffs.collectAsState()
    val subscription by app.billing.subscription.collectAsState()
    val countries by app.countries.countries.collectAsState()
    val paymentState by app.payments.state.collectAsState()

    // A null value means the user has not tapped a plan yet, so the fallback chain below picks the
    // tariff. Being saveable, the choice survives activity recreation.
    var selectedId by rememberSaveable { mutableStateOf<Long?>(null) }
    val autoRenew = rememberSaveable { mutableStateOf(true) }
    // busy and message use plain remember rather than rememberSaveable, so they reset when the
    // activity is recreated, unlike selectedId and autoRenew.
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // Holds the error text from loading tariffs. A null value means the last load succeeded or has
    // not failed yet.
    val loadError = remember { mutableStateOf<String?>(null) }

    // With the Unit key this runs once each time the screen enters composition.
    // CancellationException is caught first and rethrown so that leaving the screen is not
    // reported as a load error. The subscription refresh runs even if the tariff refresh failed.
    LaunchedEffect(Unit) {
        // loadError is cleared only when refreshTariffs returns normally. Any other failure stores
        // the user-facing text, which appears above the plan list.
        try { app.billing.refreshTariffs(); loadError.value = null } catch (e: CancellationException) { throw e } catch (e: Exception) { loadError.value = e.userMessage() }
        try { app.billing.refreshSubscription() } catch (e: CancellationException) { throw e } catch (e: Exception) { /* non-fatal */ }
    }

    // System back calls the same onClose as the close button, so both exits behave alike.
    BackHandler(onBack = onClose)

    // Selected → current → popular → first; the user picks something else via tap.
    val tariff = tariffs.firstOrNull { tt -> tt.id == selectedId }
        ?: tariffs.firstOrNull { tt -> tt.id == subscription?.tariffId }
        ?: tariffs.firstOrNull { tt -> tt.isPopular == true }
        ?: tariffs.firstOrNull()
    // Lock the paywall while the browser flow is running.
    val locked = paymentState is PaymentState.AwaitingReturn || paymentState is PaymentState.Checking

    Box(
        Modifier
            .fillMaxSize()
            .background(LevelColors.background),
    ) {
        // PaywallGlow is the first child of the Box, so the content column draws over it.
        PaywallGlow()
        // The status-bar and navigation-bar insets pad the whole column, which keeps the top bar
        // and the sticky button block clear of system bars.
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            // Top bar
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircleButton("✕", onClose, LevelColors.muted, "Закрыть")
                Spacer(Modifier.weight(1f))
                // clip comes before clickable so the ripple keeps inside the rounded shape. This
                // button stays active while the payment lock is on.
                Box(
                    Modifier
                        .height(44.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { restore(scope, app, showToast) }
                        .padding(horizontal = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "Восстановить покупки",
                        style = LevelType.small.copy(fontWeight = FontWeight.Medium),
                        color = LevelColors.muted,
                    )
                }
            }

            // Content
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 8.dp),
            ) {
                Row(
                    Modifier.padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    LevelLogo(LevelColors.lime, Modifier.size(24.dp, 28.dp))
                    Text(
                        "Интернет без границ",
                        style = LevelType.headline,
                        color = LevelColors.text,
                    )
                }
                // The server-count caption is hidden while the country list is empty. The count is
                // passed to plural together with three word forms.
                if (countries.isNotEmpty()) {
                    Text(
                        "Серверы в ${countries.size} ${plural(countries.size, "стране", "странах", "странах")}",
                        modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp),
                        style = LevelType.small,
                        color = LevelColors.muted,
                    )
                }
                Spacer(Modifier.height(20.dp))

                // The error line and the plan list can both show at once, because tariffs still
                // renders whatever list the billing store already holds.
                loadError.value?.let {
                    Text(it, modifier = Modifier.padding(bottom = 12.dp), style = LevelType.hint, color = LevelColors.error)
                }
                // Each row is marked selected by comparing with the resolved tariff, not with
                // selectedId. This way the fallback choice (current, popular or first) is
                // highlighted before any tap. A tap records the id and clears any old payment
                // error.
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    tariffs.forEach { tt ->
                        PlanRow(
                            tt, tariff?.id == tt.id, autoRenew.value,
                            onClick = { selectedId = tt.id; message.value = null },
                        )
                    }
                }
                // The auto-renew toggle and the renewal link appear only once some tariff
                // resolves, which means only when the list is non-empty.
                tariff?.let { selectedTariff ->
                    Spacer(Modifier.height(16.dp))
                    // The flag set here also changes the PlanRow captions, the fine print and the
                    // autoRenew argument sent to buyTariff.
                    AutoRenewRow(selectedTariff, autoRenew.value) { autoRenew.value = it }
                    subscription?.let { currentSubscription ->
                        val isRenewalTariff = currentSubscription.tariffId == selectedTariff.id
                        // A null autoRenew counts as eligible, and only an explicit false rules
                        // the subscription out. For example, an active subscription on tariff 3
                        // with autoRenew null shows the link when tariff 5 is selected, but not
                        // when tariff 3 is selected.
                        val eligible = currentSubscription.status == Subscription.STATUS_ACTIVE &&
                            currentSubscription.autoRenew != false
                        if (eligible && !isRenewalTariff) {
                            Spacer(Modifier.height(12.dp))
                            Box(Modifier.padding(horizontal = 4.dp), contentAlignment = Alignment.TopStart) {
                                LinkText("Продлевать по этому тарифу — без оплаты сейчас", {
                                    // This changes the renewal tariff straight away with no
                                    // confirmation step. The result is reported by toast, not on
                                    // the message line.
                                    changeRenewalTariff(scope, app, showToast, selectedTariff)
                                })
                            }
                        }
                    }
                }
            }

            // Fade-to-background before the sticky CTA block
            Column(
                Modifier
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Transparent,
                            0.30f to LevelColors.background,
                        ),
                    )
                    .padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Order matters: the local busy flag wins over payment states, and the price label
                // appears only when none of them applies and a tariff exists.
                val cta = when {
                    busy.value -> "Оформляем…"
                    paymentState is PaymentState.AwaitingReturn -> "Ждём оплату…"
                    paymentState is PaymentState.Checking -> "Проверяем оплату…"
                    tariff != null -> "Оформить за ${formatMoney(tariff.price, tariff.currency)}"
                    else -> "Оформить"
                }
                // loading covers both the local request and the locked payment flow. onPayTariff
                // still checks both flags itself, so a tap that gets through does nothing while
                // either is set.
                PrimaryButton(
                    cta, {
                        onPayTariff(
                            selected = tariff,
                            locked = locked,
                            scope = scope, busy = busy, message = message,
                            app = app, context = context,
                            autoRenew = autoRenew,
                        )
                    },
                    enabled = tariff != null,
                    loading = busy.value || locked,
                )
                // A payment error replaces the fine print and turns it the error colour. Tapping
                // another plan clears it.
                Text(
                    message.value ?: fineText(tariff, autoRenew.value),
                    style = LevelType.fine,
                    color = if (message.value != null) LevelColors.error else LevelColors.muted,
                    textAlign = TextAlign.Center,
                )
                val appInfo by app.appInfo.info.collectAsState()
                // Legal links — shown only when the backend provided URLs.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Reading the delegated value once into a local gives both links the same
                    // snapshot of the app info.
                    val info = appInfo
                    // Each legal link is shown on its own only when its URL is non-null, so the
                    // row may show one link, both or none.
                    info?.termsUrl?.let { termsUrl ->
                        LinkText(
                            "Условия использования",
                            { openInBrowser(context, termsUrl) },
                            LevelType.fine,
                            true,
                        )
                    }
                    info?.privacyUrl?.let { privacyUrl ->
                        LinkText(
                            "Политика конфиденциальности",
                            { openInBrowser(context, privacyUrl) },
                            LevelType.fine,
                            true,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one tariff card. The selected flag changes the background, border and radio colours. The
 * outer Box lets the popular badge sit over the card's top edge.
 */
@Composable
private fun PlanRow(tariff: Tariff, selected: Boolean, autoRenew: Boolean, onClick: () -> Unit) {
    val card = RoundedCornerShape(18.dp)
    // isMonthly is true when totalMonths is at most 1. It decides which per-month figure and which
    // captions the card shows.
    val monthly = tariff.isMonthly
    Box(contentAlignment = Alignment.TopStart) {
        // clip is applied before background, border and clickable, so all three follow the rounded
        // card shape, including the touch ripple.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(card)
                .background(if (selected) LevelColors.planSelected else LevelColors.sheet)
                .border(1.5.dp, if (selected) LevelColors.accentStrong else LevelColors.line, card)
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            RadioMark(
                selected,
                if (selected) LevelColors.accentStrong else LevelColors.lineStrong,
                LevelColors.accentStrong,
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The card shows the name, falls back to the code, and shows an empty string when
                // both are null.
                Text(
                    tariff.name ?: tariff.code.orEmpty(),
                    style = LevelType.plan,
                    color = LevelColors.text,
                    maxLines = 1,
                )
                // A monthly plan shows its own price per month. A longer plan shows perMonth with
                // a leading word, so a twelve-month plan reads as its per-month equivalent rather
                // than its full price.
                Text(
                    (if (monthly) "" else "Всего ") +
                        formatMoney(if (monthly) tariff.price else tariff.perMonth, tariff.currency) + " в месяц",
                    style = LevelType.hint,
                    color = LevelColors.text,
                )
                // Discount and bonus / auto-renewal captions.
                val discount = tariff.discountPercent?.takeIf { it > 0 }?.let { d -> "Ваша скидка $d%" }
                // Bonus months take precedence. A monthly plan with bonusMonths 1 shows the gift
                // caption, not the monthly-charge one. The monthly caption appears only while
                // auto-renewal is on.
                val extra = when {
                    tariff.bonusMonths > 0 -> "+${pluralMonths(tariff.bonusMonths)} в подарок"
                    monthly && autoRenew -> "Ежемесячное списание"
                    else -> null
                }
                // When there is neither a discount nor an extra caption, the whole row is left
                // out, so no empty spaced row is added.
                if (discount != null || extra != null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                        discount?.let {
                            Text(
                                it,
                                style = LevelType.tiny.copy(fontWeight = FontWeight.Medium),
                                color = LevelColors.accent,
                            )
                        }
                        extra?.let {
                            Text(it, style = LevelType.tiny, color = LevelColors.muted)
                        }
                    }
                }
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.End,
            ) {
                Text(
                    formatMoney(tariff.price, tariff.currency),
                    style = LevelType.price,
                    color = LevelColors.text,
                    maxLines = 1,
                )
                // Struck-through "old price".
                val old = tariff.oldPrice?.takeIf { it > 0 }
                when {
                    // An old price shows only when it is above zero. Without one, monthly plans
                    // show a per-month label under the price and longer plans show nothing there.
                    old != null -> Text(
                        formatMoney(old, tariff.currency),
                        style = LevelType.hint.copy(textDecoration = TextDecoration.LineThrough),
                        color = LevelColors.muted,
                    )
                    monthly -> Text("в месяц", style = LevelType.hint, color = LevelColors.muted)
                }
            }
        }

        // Popular badge: top-right, accent-solid pill, slight negative offset.
        if (tariff.isPopular == true) {
            // The negative y offset lifts the badge over the card border. The 999.dp corner radius
            // turns it into a pill whatever its height.
            Text(
                "ПОПУЛЯРНЫЙ",
                Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (-14).dp, y = (-9).dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(LevelColors.accentStrong)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                style = LevelType.badge,
                color = Color.White,
            )
        }
    }
}

/** The "auto-renewal" toggle under the plan picker. */
@Composable
private fun AutoRenewRow(tariff: Tariff, on: Boolean, onChange: (Boolean) -> Unit) {
    // Only the switch changes the value, because the row itself has no click handler.
    val card = RoundedCornerShape(18.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(card)
            .background(LevelColors.sheet)
            .border(1.dp, LevelColors.line, card)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("Продлевать автоматически", style = LevelType.plan, color = LevelColors.text)
            // When on, the hint repeats the selected tariff's price and its period from
            // every(totalMonths). When off, it states the payment is one-off.
            Text(
                if (on)
                    "Карта сохранится, дальше ${formatMoney(tariff.price, tariff.currency)} ${every(tariff.totalMonths)}"
                else "Разовый платёж, карта не сохраняется",
                style = LevelType.hint,
                color = LevelColors.muted,
            )
        }
        LevelSwitch(on, onChange)
    }
}

/**
 * The three refreshes run in order, and a failure in any of them skips the rest and shows that
 * error as a toast. The success toast depends only on the user's hasAccess after the refresh; a
 * null user counts as no purchases.
 */
private fun restore(scope: CoroutineScope, app: App, showToast: (String) -> Unit) {
    scope.launch {
        try {
            app.account.refresh(); app.billing.refreshSubscription(); app.billing.refreshTariffs()
            showToast(if (app.account.user.value?.hasAccess == true) "Подписка активна" else "Активных покупок нет")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            showToast(e.userMessage())
        }
    }
}

/**
 * Starts a purchase for the tariff shown as selected. The MutableState parameters are the screen's
 * own holders, so updates made in the coroutine appear on the screen.
 */
private fun onPayTariff(
    selected: Tariff?,
    locked: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    app: App,
    context: Context,
    autoRenew: MutableState<Boolean>,
) {
    // Returns silently with no tariff, while a request is in flight or while the browser flow is
    // locked. busy is set before launching, so a second tap in the same frame is rejected.
    if (selected == null || busy.value || locked) return
    busy.value = true
    message.value = null
    // The finally block clears busy on every path, including errors and cancellation, so the
    // button never stays in its loading state.
    scope.launch {
        try {
            // autoRenew is read when the coroutine runs, which is right after the tap, and is sent
            // with the tariff id.
            val payment = app.payments.buyTariff(selected.id, autoRenew.value)
            val url = payment.confirmationUrl
            // A null URL short-circuits, so openInBrowser is only called with a real URL. If it
            // returns false, the payment store is reset and the reason is shown.
            if (url == null || !openInBrowser(context, url)) {
                app.payments.reset()
                message.value = if (url == null) "Платёжный сервис не вернул страницу оплаты." else "Не найден браузер для оплаты."
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            // ApiException errors become messages. tariff_unavailable refreshes the list first.
            // payment_unavailable or HTTP 503 gives the service-down text. 429 gives the hourly
            // limit text. Anything else shows the server's first message.
            message.value = when {
                e.hasCode("tariff_unavailable") -> {
                    // The refresh suspends before the message is set, so the error appears after
                    // the list has been reloaded or the reload has failed.
                    refreshTariffsQuietly()
                    "Тариф больше недоступен, выберите другой."
                }
                e.hasCode("payment_unavailable") || e.status == 503 ->
                    "Платёжный сервис недоступен. Повторите позже."
                e.status == 429 -> {
                    // The retry sentence is added only when the server gave a delay. For
                    // retryAfterSeconds 30 it is pluralSeconds(30), which is "30 " plus the word
                    // form plural chooses.
                    val retry = e.retryAfterSeconds?.let { " Повторите через ${pluralSeconds(it)}." }.orEmpty()
                    "Не больше 10 платежей в час." + retry
                }
                else -> e.firstMessage
            }
        } catch (e: Exception) {
            message.value = e.userMessage()
        } finally { busy.value = false }
    }
}

/**
 * Switches the tariff the saved card is charged for at the next renewal,
 * without paying now.
 */
private fun changeRenewalTariff(
    scope: CoroutineScope,
    app: App,
    showToast: (String) -> Unit,
    tariff: Tariff,
) {
    // The new renewal tariff takes effect through the billing store, and its returned subscription
    // decides which toast is shown.
    scope.launch {
        try {
            val switchedSub = app.billing.changeRenewalTariff(tariff.id)
            val nextChargeAt = switchedSub.nextChargeAt
            val toastText = if (nextChargeAt != null) {
                // With a next charge date, the toast names that date and the selected tariff's
                // price and name. Without one, it only confirms the change.
                val label = formatDate(nextChargeAt)
                val amount = formatMoney(tariff.price, tariff.currency)
                val tariffName = tariff.name ?: tariff.code.orEmpty()
                "С $label — $amount за «$tariffName»"
            } else {
                "Тариф продления изменён"
            }
            showToast(toastText)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            // For tariff_unavailable the list is refreshed before the toast so stale plans go
            // away. Either way the server's first message is shown.
            if (e.hasCode("tariff_unavailable")) refreshTariffsQuietly()
            showToast(e.firstMessage)
        } catch (e: Exception) {
            showToast(e.userMessage())
        }
    }
}

/** Refreshes the tariff list, ignoring failures. */
private suspend fun refreshTariffsQuietly() {
    // Uses App.instance, not a parameter, and swallows every failure except cancellation, which
    // still propagates to the caller's coroutine.
    try {
        App.instance.billing.refreshTariffs()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Best-effort refresh.
    }
}

/**
 * The count is converted to Int only to pick the word form. The number itself is printed as the
 * original Long.
 */
private fun pluralSeconds(n: Long) = "$n ${plural(n.toInt(), "секунду", "секунды", "секунд")}"

/** A tariff of at most one month reads as a straight monthly price. */
private val Tariff.isMonthly: Boolean get() = totalMonths <= 1

/**
 * Any value of 1 or less, including zero, gives the every-month phrase. every(3) gives the plural
 * phrase built from pluralMonths(3).
 */
private fun every(months: Int) =
    if (months <= 1) "каждый месяц" else "каждые ${pluralMonths(months)}"

/**
 * Builds the fine print under the pay button from the resolved tariff and the auto-renew flag.
 */
private fun fineText(tariff: Tariff?, autoRenew: Boolean): String {
    // With no tariff the text is empty, so the fine-print line shows nothing.
    if (tariff == null) return ""
    // The access-until sentence is added only when the tariff carries paidUntilAfterPurchase. It
    // ends with a space so it joins the sentence after it.
    val access = tariff.paidUntilAfterPurchase?.let { "Доступ будет до ${formatDate(it)}. " }.orEmpty()
    // With auto-renew on, the text describes the recurring charge and where to turn it off. With
    // it off, it states a one-off price for totalMonths of access.
    return access + if (autoRenew) {
        "Дальше ${formatMoney(tariff.price, tariff.currency)} ${every(tariff.totalMonths)}, " +
            "отключить можно в аккаунте."
    } else {
        "Разовый платёж ${formatMoney(tariff.price, tariff.currency)} за " +
            "${pluralMonths(tariff.totalMonths)} доступа."
    }
}
