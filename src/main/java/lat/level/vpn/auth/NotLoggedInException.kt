package lat.level.vpn.auth

/** В сессии нет пользователя: нужен вход. */
class NotLoggedInException : Exception("Войдите в аккаунт.")
