/*
 * Drives a two-step password reset screen. Step 1 checks and normalizes the e-mail, calls
 * requestPasswordReset, then moves to step 2 and starts the resend cooldown. Step 2 takes a
 * six-digit code and a new password and calls resetPassword with the stored e-mail. Both request
 * functions and the UI read and write the same remembered Compose state, and the busy flag keeps a
 * second request from starting while one is still running.
 */
package lat.level.vpn.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import lat.level.vpn.api.ApiException
import lat.level.vpn.api.userMessage
import lat.level.vpn.auth.AuthRepository
import lat.level.vpn.ui.theme.LevelColors
import lat.level.vpn.ui.theme.LevelField
import lat.level.vpn.ui.theme.LevelType
import lat.level.vpn.ui.theme.LinkText
import lat.level.vpn.ui.theme.PrimaryButton

/**
 * Required code length: reset() checks against it, and the code field's input filter caps input to
 * it.
 */
private const val CODE_LENGTH = 6
/**
 * Seconds the resend is blocked after each successful send. The LaunchedEffect below counts it
 * down once per second.
 */
private const val RESEND_COOLDOWN_S = 60
private val EMAIL_PATTERN = Regex("""^[^\s@]+@[^\s@]+\.[^\s@]{2,}$""")

/** Forgot-password flow: request a reset code by e-mail, then set a new password. */
@Composable
fun PasswordResetScreen(
    initialEmail: String,
    minPasswordLength: Int,
    authRepository: AuthRepository,
    onBack: () -> Unit,
) {
    // Coroutines here are cancelled when the composable leaves composition, which is why both
    // launches rethrow CancellationException rather than showing it as an error.
    val scope = rememberCoroutineScope()

    // 1 is e-mail entry; 2 is code plus new password. Back and the top-bar arrow move from 2 to 1
    // instead of leaving the screen.
    var step by remember { mutableStateOf(1) }
    var email by remember { mutableStateOf(initialEmail) }
    var code by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var emailError by remember { mutableStateOf<String?>(null) }
    var codeError by remember { mutableStateOf<String?>(null) }
    var newPasswordError by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Remaining cooldown seconds; 0 allows a resend.
    var cooldown by remember { mutableIntStateOf(0) }

    // The key is a Boolean, so the effect restarts only when cooldown crosses between zero and
    // positive, not on every tick. Setting it to 60 starts one loop that decrements it to 0 over
    // about 60 seconds.
    LaunchedEffect(cooldown > 0) {
        while (cooldown > 0) {
            delay(1_000)
            cooldown -= 1
        }
    }

    fun sendCode() {
        // Clicks during a request or cooldown are ignored without any message.
        if (busy || cooldown > 0) return
        emailError = null
        // The normalized copy is validated and sent. The email state is replaced with it only
        // after the request succeeds.
        val emailNorm = email.trim().lowercase()
        if (!EMAIL_PATTERN.matches(emailNorm)) {
            emailError = "Введите корректный email"
            return
        }
        busy = true
        scope.launch {
            try {
                authRepository.requestPasswordReset(emailNorm)
                email = emailNorm
                step = 2
                codeError = null
                info = "Если аккаунт есть, мы отправили код на почту $emailNorm."
                cooldown = RESEND_COOLDOWN_S
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                // A 429 response gets the rate-limit text. Otherwise an error tied to the email
                // field is preferred, falling back to the first message.
                val msg = if (e.status == 429) rateLimitText(e) else (e.fieldErrors()["email"] ?: e.firstMessage)
                // The message goes to whichever field is on screen; a resend from step 2 shows it
                // under the code field. Other failures below go the same way.
                if (step == 1) emailError = msg else codeError = msg
            } catch (e: Exception) {
                if (step == 1) emailError = e.userMessage() else codeError = e.userMessage()
            } finally {
                // Runs after success and after every failure, so the button is re-enabled either
                // way.
                busy = false
            }
        }
    }

    // Local checks report only the first problem, checking the code before the password, and no
    // request is made if either fails.
    fun reset() {
        if (busy) return
        codeError = null
        newPasswordError = null
        var err = false
        // The input filter keeps digits only, so a length of exactly 6 means six digits.
        if (code.length != CODE_LENGTH) {
            codeError = "Введите 6 цифр из письма"
            err = true
        } else if (newPassword.length < minPasswordLength) {
            newPasswordError = "Не короче $minPasswordLength символов"
            err = true
        }
        if (err) return
        busy = true
        scope.launch {
            try {
                // email here is the normalized value that sendCode stored on success.
                authRepository.resetPassword(email, code, newPassword)
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                // Branch order matters: the known error codes win over status 429. For example, a
                // 429 that also carries reset_code_invalid shows the invalid-code text.
                val f = e.fieldErrors()
                when {
                    e.hasCode("reset_code_invalid", "reset_code_required") ->
                        codeError = "Код неверный или устарел"

                    e.hasCode("password_too_short", "new_password_required") ->
                        newPasswordError = e.firstMessage

                    e.status == 429 -> codeError = rateLimitText(e)
                    // Both fields are assigned, so a field with no server error gets null; both
                    // errors were already cleared before the request.
                    f["code"] != null || f["newPassword"] != null -> {
                        codeError = f["code"]
                        newPasswordError = f["newPassword"]
                    }

                    else -> codeError = e.firstMessage
                }
            } catch (e: Exception) {
                // Any other failure is shown under the code field.
                codeError = e.userMessage()
            } finally {
                busy = false
            }
        }
    }

    // Hardware Back does what the top-bar Back arrow does.
    BackHandler { if (step == 2) step = 1 else onBack() }

    // The inset paddings keep content clear of the status bar, the navigation bar and the
    // keyboard.
    Box(
        Modifier
            .fillMaxSize()
            .background(LevelColors.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
    ) {
        Column(Modifier.fillMaxSize()) {
            TopBar("Восстановление пароля", { if (step == 2) step = 1 else onBack() })

            // weight(1f) lets the scrolling form take the leftover height, so the primary button
            // stays pinned below it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 20.dp, top = 28.dp, end = 20.dp, bottom = 0.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                if (step == 1) {
                    Text("Укажите почту аккаунта — пришлём код для нового пароля.", color = LevelColors.muted, style = LevelType.small)
                    LevelField("EMAIL", email, { email = it; emailError = null }, "you@example.com", error = emailError, keyboardType = KeyboardType.Email)
                } else {
                    info?.let { Text(it, color = LevelColors.muted, style = LevelType.small) }
                    // The inline resend action appears only when the code field shows an error and
                    // the cooldown is over. The block further down covers the no-error case, so at
                    // most one resend control is shown at a time.
                    LevelField(
                        "КОД ИЗ ПИСЬМА",
                        code,
                        {
                            // Strips non-digits and truncates. For example, pasting "12 34-5678"
                            // leaves "123456".
                            code = it.filter { c -> c.isDigit() }.take(CODE_LENGTH)
                            codeError = null
                        },
                        "000000",
                        error = codeError,
                        keyboardType = KeyboardType.NumberPassword,
                        // Offer a resend right at the code field while it shows an error.
                        action = if (codeError != null && cooldown == 0) {
                            "Отправить код ещё раз" to { sendCode() }
                        } else null,
                    )
                    LevelField(
                        "НОВЫЙ ПАРОЛЬ",
                        newPassword,
                        { newPassword = it; newPasswordError = null },
                        "Новый пароль",
                        error = newPasswordError,
                        supportingText = "Не короче $minPasswordLength символов",
                        isPassword = true,
                    )
                    // Standalone resend link, shown only while the code field has no error.
                    if (codeError == null) {
                        if (cooldown <= 0) {
                            LinkText("Отправить код ещё раз", onClick = { sendCode() })
                        } else {
                            // Recomposes each second as cooldown ticks, so the countdown stays
                            // current.
                            Text("Отправить код ещё раз можно через $cooldown с", color = LevelColors.muted, style = LevelType.hint)
                        }
                    }
                }
            }
            // While busy, the label depends on the step, so a resend started from step 2 shows the
            // saving label.
            val ctaLabel = when {
                busy && step == 1 -> "Отправляем…"
                busy -> "Сохраняем…"
                step == 1 -> "Отправить код"
                else -> "Сохранить и войти"
            }
            // Dispatches by step. Both targets return early while busy, which pairs with the
            // loading flag.
            PrimaryButton(
                text = ctaLabel,
                onClick = { if (step == 1) sendCode() else reset() },
                loading = busy,
                modifier = Modifier.padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 24.dp),
            )
        }
    }
}

/**
 * Rounds seconds up to whole minutes: 1 gives 1, 60 gives 1, 61 gives 2. A null retryAfterSeconds
 * falls back to the generic retry-later text.
 */
private fun rateLimitText(e: ApiException): String {
    val retry = e.retryAfterSeconds?.let { s -> " Повторите через ${(s + 59) / 60} мин." } ?: " Повторите позже."
    return "Слишком много попыток.$retry"
}
