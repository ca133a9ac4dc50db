/*
 * Renders the email-and-password sign-in and sign-up form in Compose and keeps all form state
 * inside AuthScreen. The submit button hands that state to submit as getter and setter lambdas.
 * submit validates the input locally, then runs AuthRepository.register or login in a coroutine
 * and writes server errors back into the same state. A password-reset screen slides in over the
 * form. LegalNote builds the clickable terms and privacy line from the links that AppInfo
 * provides.
 */
package lat.level.vpn.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import lat.level.vpn.App
import lat.level.vpn.api.ApiException
import lat.level.vpn.api.userMessage
import lat.level.vpn.auth.AuthRepository
import lat.level.vpn.ui.theme.LevelBrand
import lat.level.vpn.ui.theme.LevelColors
import lat.level.vpn.ui.theme.LevelField
import lat.level.vpn.ui.theme.LevelToast
import lat.level.vpn.ui.theme.LevelType
import lat.level.vpn.ui.theme.LinkText
import lat.level.vpn.ui.theme.PrimaryButton
import lat.level.vpn.ui.theme.Segmented

/**
 * These are the keys for the server's per-field errors. submit uses them to look up
 * e.fieldErrors() and to leave those fields out of messagesExcept.
 */
private const val FIELD_EMAIL = "email"
private const val FIELD_PASSWORD = "password"
private val EMAIL_REGEX = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$")

/**
 * Экран входа и регистрации по email и паролю. Форма прокручивается,
 * поверх неё может открываться экран восстановления пароля.
 */
@Composable
fun AuthScreen(authRepository: AuthRepository) {
    val context = LocalContext.current
    // This scope is tied to the composition, so leaving the screen cancels a running submit. Its
    // finally block still resets loading.
    val scope = rememberCoroutineScope()

    var isSignUp by rememberSaveable { mutableStateOf(false) }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // Errors, the email-taken flag, loading and toast use plain remember, so they reset on
    // recreation. The mode, the inputs and reset are saveable and survive it.
    var emailError by remember { mutableStateOf<String?>(null) }
    var passwordError by remember { mutableStateOf<String?>(null) }
    var emailTaken by remember { mutableStateOf(false) }
    // While true, loading disables the mode switch, changes the button label and makes submit
    // return early.
    var loading by remember { mutableStateOf(false) }
    var toast by remember { mutableStateOf<String?>(null) }
    // Экран восстановления пароля поверх формы.
    // rememberSaveable: переживает смену конфигурации.
    var reset by rememberSaveable { mutableStateOf(false) }

    // Минимальная длина пароля и юридические ссылки — из AppInfo. Пока ответ не пришёл,
    // длина пароля берётся из текущего значения; без ссылки соответствующий пункт не показываем.
    val snapshot by App.instance.appInfo.info.collectAsState()
    val appInfo = snapshot ?: App.instance.appInfo.current
    val minPasswordLen = appInfo.passwordMinLength

    // The effect restarts whenever toast changes, which cancels the previous delay, so each new
    // message stays for the full 2200 ms. When toast becomes null, the restarted effect does
    // nothing.
    LaunchedEffect(toast) {
        if (toast != null) { delay(2200); toast = null }
    }

    // Children are drawn in order, so the glow sits at the bottom, then the form, then the reset
    // overlay, with the toast above everything.
    Box(modifier = Modifier.fillMaxSize().background(LevelColors.background)) {
        IdleGlow()
        // The insets keep the form and legal text clear of the status bar, the navigation bar and
        // the on-screen keyboard.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding(),
        ) {
            // Форма занимает оставшееся место и прокручивается; юридический текст — под ней.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 24.dp, top = 28.dp, end = 24.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                LevelBrand()

                Spacer(Modifier.height(44.dp))

                Text(
                    text = if (isSignUp) "Создать аккаунт" else "С возвращением",
                    color = LevelColors.text,
                    style = LevelType.display,
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    text = if (isSignUp) "Один аккаунт для всех устройств. Без логов."
                           else "Войдите по email, чтобы снова быть онлайн.",
                    color = LevelColors.muted,
                    style = LevelType.body,
                )

                Spacer(Modifier.height(28.dp))

                // Switching modes clears all errors and the email-taken flag. Without this, a
                // server error from the other mode would stay under the fields.
                Segmented(
                    options = listOf("Вход", "Регистрация"),
                    selected = if (isSignUp) 1 else 0,
                    onSelect = { i ->
                        isSignUp = i == 1
                        emailError = null; passwordError = null; emailTaken = false
                    },
                    enabled = !loading,
                )

                Spacer(Modifier.height(24.dp))

                // Any edit clears both errors and the email-taken flag. While the email is marked
                // as taken, the field shows a "Войти" action that switches to login and keeps the
                // typed email and password.
                LevelField(
                    label = "EMAIL",
                    value = email,
                    onValueChange = { email = it; emailError = null; passwordError = null; emailTaken = false },
                    placeholder = "you@example.com",
                    error = emailError,
                    keyboardType = KeyboardType.Email,
                    action = if (emailTaken) ("Войти" to {
                        // Switching here does the same clearing as the tab selector, so the login
                        // form starts with no errors.
                        isSignUp = false; emailError = null; passwordError = null; emailTaken = false
                    }) else null,
                )

                Spacer(Modifier.height(16.dp))

                // Подсказка о длине пароля — из политики сервера.
                LevelField(
                    label = "ПАРОЛЬ",
                    value = password,
                    onValueChange = { password = it; emailError = null; passwordError = null; emailTaken = false },
                    placeholder = if (isSignUp) "Придумайте пароль" else "Ваш пароль",
                    error = passwordError,
                    supportingText = if (isSignUp) "Не короче $minPasswordLen символов" else null,
                    isPassword = true,
                    // «Забыли пароль?» — только во входе; открывает экран восстановления.
                    trailing = if (!isSignUp) {
                        { LinkText("Забыли пароль?", { reset = true }) }
                    } else null,
                )

                Spacer(Modifier.height(24.dp))

                // The loading state is checked first, so during a request the label reflects the
                // mode the request was sent in.
                val submitLabel = when {
                    loading && isSignUp -> "Создаём аккаунт…"
                    loading -> "Входим…"
                    !isSignUp -> "Войти"
                    else -> "Создать аккаунт"
                }

                // Getters are passed instead of values because submit re-reads state after calling
                // its own setters. For example, it checks getEmailError() right after validation,
                // and it reads state again inside the coroutine.
                PrimaryButton(
                    text = submitLabel,
                    loading = loading,
                    onClick = {
                        submit(minPasswordLen, scope, {loading},{loading=it}, {emailError},{emailError=it},
                            {passwordError},{passwordError=it}, {emailTaken=it},
                            {email},{password}, {isSignUp}, authRepository)
                    },
                )

            }

            // Юридические ссылки — под формой, по центру, мелким текстом.
            Box(
                modifier = Modifier
                    .padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
            ) {
                // A link is null when there is no snapshot yet or when that URL is absent, so the
                // fallback AppInfo never produces links. Remembering by context and url keeps the
                // same lambda across recompositions. When openInBrowser returns false, a toast is
                // shown instead.
                val onTerms = snapshot?.termsUrl?.let { url -> remember(context, url) { {
                    if (!openInBrowser(context, url)) toast = "Не найден браузер"
                } } }
                val onPrivacy = snapshot?.privacyUrl?.let { url -> remember(context, url) { {
                    if (!openInBrowser(context, url)) toast = "Не найден браузер"
                } } }
                LegalNote(
                    prefix = "Продолжая, вы соглашаетесь с ",
                    onTerms = onTerms,
                    onPrivacy = onPrivacy,
                )
            }
        }
        // Экран восстановления выезжает справа поверх формы; введённый email передаётся в него.
        AnimatedVisibility(
            visible = reset,
            enter = slideInHorizontally(
                animationSpec = tween(300),
            ) { it },
            exit = slideOutHorizontally(
                animationSpec = tween(300),
            ) { it },
        ) {
            // The overlay gets the trimmed email (not lowercased) and the same minimum password
            // length. onBack only hides it, and the form's state stays as it was.
            PasswordResetScreen(
                initialEmail = email.trim(),
                minPasswordLength = minPasswordLen,
                authRepository = authRepository,
                onBack = { reset = false },
            )
        }

        // Drawn last, so the toast appears above the reset overlay too.
        LevelToast(message = toast)
    }
}

/**
 * Отправка формы: сначала локальная проверка email и пароля, затем вход или регистрация.
 * Серверные ошибки полей раскладываются под соответствующие поля.
 */
private fun submit(
    minPasswordLen: Int,
    scope: CoroutineScope,
    getLoading: () -> Boolean,
    setLoading: (Boolean) -> Unit,
    getEmailError: () -> String?, setEmailError: (String?) -> Unit,
    getPasswordError: () -> String?, setPasswordError: (String?) -> Unit,
    setEmailTaken: (Boolean) -> Unit,
    getEmail: () -> String,
    getPassword: () -> String,
    isSignUp: () -> Boolean,
    authRepository: AuthRepository,
) {
    // This blocks a second request, for example from a double tap while the first one is still
    // running.
    if (getLoading()) return
    // Сброс прежних ошибок.
    setEmailError(null); setPasswordError(null); setEmailTaken(false)

    // The email is trimmed, then lowercased with Locale.ROOT so the device language cannot change
    // the case mapping. That normalized value is both validated and sent. The password is used
    // exactly as typed.
    val emailRaw = getEmail().trim()
    val emailNorm = emailRaw.lowercase(Locale.ROOT)
    val password = getPassword()

    // Клиентская валидация — мгновенное понятное сообщение, без сети.
    when {
        // when stops at the first failing check, so a bad email with an empty password shows only
        // the email error. The minimum length applies only to sign-up: with a minimum of 8,
        // "abc1234" (7 characters) fails sign-up but may be sent for login.
        !EMAIL_REGEX.matches(emailNorm) -> setEmailError("Введите корректный email")
        password.isEmpty() -> setPasswordError("Введите пароль")
        isSignUp() && password.length < minPasswordLen -> setPasswordError("Не короче $minPasswordLen символов")
    }
    // Если есть локальная ошибка — в сеть не идём.
    if (getEmailError() != null || getPasswordError() != null) return

    // loading is set before launch and cleared in finally, so the button stays disabled for
    // exactly the lifetime of the request.
    setLoading(true)
    scope.launch {
        try {
            if (isSignUp()) authRepository.register(emailNorm, getPassword()) else authRepository.login(emailNorm, getPassword())
        } catch (cancelled: CancellationException) {
            // Отмена не считается ошибкой: без сообщения пользователю, пробрасываем дальше.
            throw cancelled
        } catch (e: ApiException) {
            // A missing key yields null, so each field keeps an error only when the server
            // reported one for it.
            val fields = e.fieldErrors()
            setEmailError(fields[FIELD_EMAIL])
            setPasswordError(fields[FIELD_PASSWORD])
            // This flag turns on the "Войти" action on the email field.
            setEmailTaken(e.hasCode("email_taken"))
            // Остальные сообщения — под поле пароля.
            if (getEmailError() == null && getPasswordError() == null) {
                // This runs only when neither field got its own error. Any other messages are
                // joined one per line under the password field. If there are none, firstMessage is
                // used.
                val rest = e.messagesExcept(setOf(FIELD_EMAIL, FIELD_PASSWORD)).joinToString("\n")
                setPasswordError(if (rest.isEmpty()) e.firstMessage else rest)
            }
        } catch (e: Exception) {
            // Прочие ошибки — понятное сообщение вместо сырого текста.
            setPasswordError(e.userMessage())
        } finally {
            // This runs on success, on failure and on cancellation alike, so the form is never
            // left stuck in the loading state.
            setLoading(false)
        }
    }
}

/**
 * Юридическая строка со ссылками на условия использования и политику конфиденциальности.
 * Ссылки — подчёркнутый текст через AnnotatedString + LinkAnnotation.Clickable.
 * Если нет ни одной ссылки, ничего не выводит.
 */
@Composable
fun LegalNote(prefix: String, onTerms: (() -> Unit)?, onPrivacy: (() -> Unit)?) {
    if (onTerms == null && onPrivacy == null) return
    val linkStyles = TextLinkStyles(
        style = SpanStyle(
            color = LevelColors.accent,
            fontWeight = FontWeight.Normal,
            textDecoration = TextDecoration.Underline,
        ),
    )
    // Remembering by callback keeps each listener stable for as long as the caller passes the same
    // remembered lambda.
    val termsListener = remember(onTerms) { LinkInteractionListener { onTerms?.invoke() } }
    val privacyListener = remember(onPrivacy) { LinkInteractionListener { onPrivacy?.invoke() } }
    val note = buildAnnotatedString {
        append(prefix)
        if (onTerms != null) {
            pushLink(LinkAnnotation.Clickable(tag = "terms", styles = linkStyles, linkInteractionListener = termsListener))
            append("Условиями использования")
            pop()
        }
        // The joining " и " appears only when both links are present. With only privacy, the line
        // reads the prefix followed directly by "Политикой конфиденциальности".
        if (onTerms != null && onPrivacy != null) append(" и ")
        if (onPrivacy != null) {
            pushLink(LinkAnnotation.Clickable(tag = "privacy", styles = linkStyles, linkInteractionListener = privacyListener))
            append("Политикой конфиденциальности")
            pop()
        }
    }
    // Each clickable range carries its own listener, so tapping outside the links does nothing.
    Text(
        text = note,
        modifier = Modifier.fillMaxWidth(),
        color = LevelColors.muted,
        textAlign = TextAlign.Center,
        style = LevelType.hint,
    )
}
