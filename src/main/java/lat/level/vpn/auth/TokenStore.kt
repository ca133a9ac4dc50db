/*
 * Holds the access token, refresh token and user id in memory, mirrored in SecureStore under fixed
 * keys and loaded from it on construction. Writers are synchronized and write storage before
 * fields. The fields are volatile, so readers on other threads see updates. save and clear also
 * set Session.loggedIn, while updateTokens leaves it and userId alone.
 */
package lat.level.vpn.auth

import lat.level.vpn.storage.SecureStore

class TokenStore(private val store: SecureStore) {
    @Volatile
    var accessToken: String? = store.getString(KEY_TOKEN)
        private set

    @Volatile
    var refreshToken: String? = store.getString(KEY_REFRESH_TOKEN)
        private set
    // id локального пользователя.
    @Volatile
    var userId: Long? = store.getString(KEY_USER_ID)?.toLongOrNull()
        private set

    /**
     * A session needs only the refresh token and user id, so a missing access token still counts
     * as logged in.
     */
    val hasSession: Boolean get() = refreshToken != null && userId != null

    init {
        Session.loggedIn.value = hasSession
    }

    @Synchronized
    fun save(token: String, refreshToken: String, userId: Long) {
        store.putString(KEY_TOKEN, token)
        store.putString(KEY_REFRESH_TOKEN, refreshToken)
        store.putString(KEY_USER_ID, userId.toString())
        this.accessToken = token
        this.refreshToken = refreshToken
        this.userId = userId
        Session.loggedIn.value = true
    }

    // Только ротация пары токенов (рефреш); user_id не меняется.
    @Synchronized
    fun updateTokens(token: String, refreshToken: String) {
        store.putString(KEY_TOKEN, token)
        store.putString(KEY_REFRESH_TOKEN, refreshToken)
        this.accessToken = token
        this.refreshToken = refreshToken
    }

    @Synchronized
    fun clear() {
        store.remove(KEY_TOKEN, KEY_REFRESH_TOKEN, KEY_USER_ID)
        this.accessToken = null
        this.refreshToken = null
        this.userId = null
        Session.loggedIn.value = false
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
        const val KEY_USER_ID = "user_id"
    }
}
