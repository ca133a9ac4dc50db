/*
 * Shows the account screen. It reads the user, subscription and app-info flows from the
 * repositories on App.instance, and sends edits through auth and billing. Every action goes
 * through launchAction, whose single busy flag lets only one request run at a time. When an action
 * fails, an ApiException's per-field error is placed under the matching field, and the generic
 * userMessage is used only when no such field error applies. Form values live in remember, so they
 * last only while the screen stays composed.
 */
package lat.level.vpn.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lat.level.vpn.App
import lat.level.vpn.api.ApiException
import lat.level.vpn.api.userMessage
import lat.level.vpn.ui.theme.LevelColors
import lat.level.vpn.ui.theme.LevelField
import lat.level.vpn.ui.theme.LevelSwitch
import lat.level.vpn.ui.theme.LevelType
import lat.level.vpn.ui.theme.LinkText
import lat.level.vpn.ui.theme.PrimaryButton
import lat.level.vpn.ui.theme.SectionLabel

/**
 * Аккаунт: профиль и имя, доступ и автопродление, смена e-mail и пароля, поддержка,
 * выход и удаление аккаунта.
 */
@Composable
fun AccountScreen(
    onBack: () -> Unit,
    onOpenPaywall: () -> Unit,
    onLogout: () -> Unit,
    onDeleted: () -> Unit,
    onShowToast: (String) -> Unit,
) {
    val app = App.instance
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // collectAsState recomposes the screen whenever AccountRepository publishes a new user, for
    // example after the refresh in the LaunchedEffect below.
    val user by app.account.user.collectAsState()
    val subscription by app.billing.subscription.collectAsState()
    val info by app.appInfo.info.collectAsState()
    // Until the info flow emits, the screen uses app.appInfo.current, so minPasswordLen has a
    // value from the first frame.
    val appInfo = info ?: app.appInfo.current
    val minPasswordLen = appInfo.passwordMinLength

    // One flag for every button on the screen. While any request runs, taps on the other buttons
    // do nothing.
    var busy by remember { mutableStateOf(false) }
    // Keyed on user?.id, so the field is re-seeded when the user changes. If the screen opens with
    // user null, the field is empty; once refresh publishes a user named "Anna", it shows "Anna"
    // and any typing is discarded.
    var name by remember(user?.id) { mutableStateOf(user?.name.orEmpty()) }
    var nameError by remember { mutableStateOf<String?>(null) }
    var emailPassword by remember { mutableStateOf("") }
    var newEmail by remember { mutableStateOf("") }
    var emailPasswordError by remember { mutableStateOf<String?>(null) }
    var newEmailError by remember { mutableStateOf<String?>(null) }
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var currentPasswordError by remember { mutableStateOf<String?>(null) }
    var newPasswordError by remember { mutableStateOf<String?>(null) }
    // Shows the deletion confirmation. Nothing on this screen sets it back to false once the link
    // is tapped.
    var deleting by remember { mutableStateOf(false) }
    var deletePassword by remember { mutableStateOf("") }
    var deleteError by remember { mutableStateOf<String?>(null) }

    // Свежие данные аккаунта и подписки при каждом открытии; ошибки не показываются.
    LaunchedEffect(Unit) {
        try {
            // Both calls share one try, so if refreshAccount throws, refreshSubscription is
            // skipped.
            refreshAccount(app)
            refreshSubscription(app)
        } catch (e: CancellationException) {
            // Rethrown so that leaving the screen ends the effect instead of the cancellation
            // being swallowed with the other errors.
            throw e
        } catch (e: Exception) {
        }
    }

    BackHandler(onBack = onBack)

    /** Runs [block] unless another request is running; [onError] gets every failure but cancellation. */
    fun launchAction(block: suspend CoroutineScope.() -> Unit, onError: (Exception) -> Unit) {
        // busy is checked and set synchronously on the tap, before the coroutine starts, so a
        // second tap during the same request returns here. The buttons are not given loading, so
        // they stay clickable; an extra tap is simply ignored.
        if (busy) return
        busy = true
        scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onError(e)
            } finally {
                // Reset in finally, so a failure or a cancellation also frees the buttons.
                busy = false
            }
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(LevelColors.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
    ) {
        Column(Modifier.fillMaxSize()) {
            TopBar("Аккаунт", onBack)
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                SectionLabel("ПРОФИЛЬ")
                Text(user?.email.orEmpty(), color = LevelColors.text, style = LevelType.title)
                LevelField("ИМЯ", name, { name = it; nameError = null }, "Как к вам обращаться", error = nameError)
                PrimaryButton("Сохранить имя", {
                    launchAction({
                        // The button is enabled only while the name is not blank, so the trimmed
                        // value sent is never empty.
                        app.auth.updateName(name.trim())
                        onShowToast("Имя сохранено")
                    }) { e -> nameError = (e as? ApiException)?.fieldErrors()?.get("name") ?: e.userMessage() }
                }, enabled = name.isNotBlank())

                Spacer(Modifier.height(8.dp))
                SectionLabel("ДОСТУП")
                // Access counts as paid only when parseInstant gives a moment still in the future.
                // Otherwise the unpaid text is shown.
                val paidUntil = parseInstant(user?.paidUntil)
                if (paidUntil != null && paidUntil.isAfter(Instant.now())) {
                    // Неполный день считается целым.
                    val days = (Duration.between(Instant.now(), paidUntil).toHours() + 23) / 24
                    Text("Оплачено до ${formatDate(user?.paidUntil)}", color = LevelColors.text, style = LevelType.row)
                    Text("Осталось ${pluralDays(days.toInt())}", color = LevelColors.muted, style = LevelType.hint)
                } else {
                    Text("Доступ не оплачен", color = LevelColors.text, style = LevelType.row)
                }
                // A missing balance is shown as zero.
                Text("Баланс: ${formatMoney(user?.balance ?: 0.0)}", color = LevelColors.muted, style = LevelType.hint)
                // The auto-renew row appears only after billing has published a non-null
                // subscription.
                subscription?.let { sub ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Продлевать автоматически", color = LevelColors.text, style = LevelType.plan)
                            Text(sub.tariffName ?: sub.tariffCode.orEmpty(), color = LevelColors.muted, style = LevelType.hint)
                        }
                        // A null autoRenew shows as off. The switch has no local state, so it
                        // moves only when billing.subscription emits a changed value.
                        LevelSwitch(sub.autoRenew == true) { on ->
                            launchAction({
                                app.billing.setAutoRenew(on)
                                onShowToast(if (on) "Автопродление включено" else "Автопродление отключено")
                            }) { e -> onShowToast(e.userMessage()) }
                        }
                    }
                }
                PrimaryButton("Выбрать тариф", onOpenPaywall)

                Spacer(Modifier.height(8.dp))
                SectionLabel("СМЕНА EMAIL")
                LevelField(
                    "ТЕКУЩИЙ ПАРОЛЬ ДЛЯ EMAIL", emailPassword, { emailPassword = it; emailPasswordError = null }, "Пароль",
                    error = emailPasswordError, isPassword = true,
                )
                LevelField(
                    "НОВЫЙ EMAIL", newEmail, { newEmail = it; newEmailError = null }, "you@example.com",
                    error = newEmailError, keyboardType = KeyboardType.Email,
                )
                PrimaryButton("Сменить email", {
                    launchAction({
                        app.auth.changeEmail(emailPassword, newEmail.trim().lowercase())
                        // The inputs are cleared only on success; after a failure they stay so the
                        // user can correct them.
                        emailPassword = ""
                        newEmail = ""
                        onShowToast("Email изменён")
                    }) { e ->
                        val fields = (e as? ApiException)?.fieldErrors().orEmpty()
                        // If the server flags only "password", its message goes under the password
                        // field and the e-mail field shows nothing. A failure with no field errors
                        // puts userMessage under the new-e-mail field.
                        emailPasswordError = fields["password"]
                        newEmailError = fields["email"] ?: e.userMessage().takeIf { emailPasswordError == null }
                    }
                }, enabled = emailPassword.isNotEmpty() && newEmail.isNotBlank())

                Spacer(Modifier.height(8.dp))
                SectionLabel("СМЕНА ПАРОЛЯ")
                LevelField(
                    "ТЕКУЩИЙ ПАРОЛЬ", currentPassword, { currentPassword = it; currentPasswordError = null }, "Пароль",
                    error = currentPasswordError, isPassword = true,
                )
                LevelField(
                    "НОВЫЙ ПАРОЛЬ", newPassword, { newPassword = it; newPasswordError = null }, "Новый пароль",
                    error = newPasswordError, isPassword = true, supportingText = "Не короче $minPasswordLen символов",
                )
                PrimaryButton("Сменить пароль", {
                    // Checked locally before any request. With a minimum of 8 and a 7-character
                    // password, the error appears, no request is sent and busy stays false.
                    if (newPassword.length < minPasswordLen) {
                        newPasswordError = "Не короче $minPasswordLen символов"
                    } else {
                        launchAction({
                            // When changePassword returns false, the inputs keep their values and
                            // no toast or error is shown.
                            if (app.auth.changePassword(currentPassword, newPassword)) {
                                currentPassword = ""
                                newPassword = ""
                                onShowToast("Пароль изменён")
                            }
                        }) { e ->
                            val fields = (e as? ApiException)?.fieldErrors().orEmpty()
                            newPasswordError = fields["newPassword"]
                            // Mirrors the e-mail form. The generic message goes under the
                            // current-password field only when the new password has no field error
                            // of its own.
                            currentPasswordError = fields["currentPassword"] ?: e.userMessage().takeIf { newPasswordError == null }
                        }
                    }
                }, enabled = currentPassword.isNotEmpty() && newPassword.isNotEmpty())

                if (hasSupport(appInfo)) {
                    Spacer(Modifier.height(8.dp))
                    LinkText("Написать в поддержку", {
                        // openSupport returns false when no app can handle the contact, and then a
                        // toast replaces the silent failure.
                        if (!openSupport(context, appInfo)) onShowToast("Не найдено приложение для связи")
                    })
                }

                Spacer(Modifier.height(8.dp))
                LinkText("Выйти из аккаунта", onLogout)
                if (!deleting) {
                    LinkText("Удалить аккаунт", { deleting = true })
                } else {
                    Text(
                        "Аккаунт и доступ удалятся навсегда. Введите пароль, чтобы подтвердить.",
                        color = LevelColors.muted,
                        style = LevelType.small,
                    )
                    LevelField(
                        "ПАРОЛЬ ДЛЯ УДАЛЕНИЯ", deletePassword, { deletePassword = it; deleteError = null }, "Пароль",
                        error = deleteError, isPassword = true,
                    )
                    PrimaryButton("Удалить навсегда", {
                        launchAction({
                            // onDeleted runs only if deleteAccount returns without throwing.
                            // Otherwise the password field shows the server's "password" error or
                            // the generic message.
                            app.auth.deleteAccount(deletePassword)
                            onDeleted()
                        }) { e -> deleteError = (e as? ApiException)?.fieldErrors()?.get("password") ?: e.userMessage() }
                    }, enabled = deletePassword.isNotEmpty())
                }
            }
        }
    }
}
