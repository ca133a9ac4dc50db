package lat.level.vpn.auth

import android.content.Context
import lat.level.vpn.account.AccountRepository
import lat.level.vpn.api.AuthResponse
import lat.level.vpn.api.User
import lat.level.vpn.api.VpnApi
import lat.level.vpn.billing.BillingRepository
import lat.level.vpn.device.DeviceRepository
import lat.level.vpn.payment.PaymentRepository
import lat.level.vpn.vpn.AccessRepository
import lat.level.vpn.vpn.BoxVpnService

class AuthRepository(
    private val context: Context,
    private val api: VpnApi,
    private val tokens: TokenStore,
    private val account: AccountRepository,
    private val billing: BillingRepository,
    private val access: AccessRepository,
    private val payments: PaymentRepository,
    private val devices: DeviceRepository
) {
    suspend fun login(email: String, password: String) = signIn(api.login(email, password))

    suspend fun register(email: String, password: String) = signIn(api.register(email, password))

    // Смена пароля уже залогиненного пользователя; требуется текущий пароль.
    suspend fun changePassword(currentPassword: String, newPassword: String): Boolean =
        api.passwordChange(currentPassword, newPassword)

    // Смена e-mail залогиненного. Если сервер вернул обновлённого пользователя —
    // подменяем его в AccountRepository, иначе подставляем новый адрес в текущего.
    suspend fun changeEmail(password: String, email: String) {
        val user = api.emailChange(password, email)
        account.user.value = user ?: account.user.value?.copy(
            email = email
        )
    }

    // Запрос кода восстановления пароля; true — запрос принят.
    suspend fun requestPasswordReset(email: String): Boolean = api.passwordResetRequest(email)

    // Новый пароль ставится по коду из письма; сервер возвращает свежую пару
    // токенов — логинимся ею.
    suspend fun resetPassword(email: String, code: String, newPassword: String) =
        signIn(api.passwordReset(email, code, newPassword))

    // Самоудаление аккаунта по паролю, затем локальный логаут.
    suspend fun deleteAccount(password: String) {
        // Запоминаем userId ДО logout(), который чистит user_id.
        val userId = tokens.userId
        api.accountDeletion(password)
        userId?.let { devices.forget(it) }
        logout()
    }

    // Смена отображаемого имени. При успехе подменяем user в AccountRepository.
    suspend fun updateName(name: String): User? =
        api.profileUpdate(name)?.also { account.user.value = it }

    fun logout() {
        tokens.clear()
        account.clear()
        billing.clear()
        access.clearCache()
        payments.reset()
    }

    private fun signIn(response: AuthResponse) {
        payments.reset()
        tokens.save(response.token, response.refreshToken, response.user.id)
        account.user.value = response.user
        // Сразу после логина просим VPN-сервис обновить доступ.
        BoxVpnService.requestRenew(context)
    }
}
