/*
 * Turns OkHttp calls into suspend functions for a JSON backend whose paths all sit under the API
 * prefix. Two clients share one setup. The public client adds language and JSON content-type
 * headers and records the server clock offset. The authorized client, built on it, also attaches
 * the stored access token and renews it on 401. Typed helpers go through send, which builds the
 * URL, picks a client, awaits the call in fetch and turns any non-2xx status into ApiException.
 * Token renewal runs on OkHttp threads under refreshLock, so a caller holding a token another
 * thread already replaced reuses the new one.
 */
package lat.level.vpn.api

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.serializer
import lat.level.vpn.auth.TokenStore
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Typed client for the VPN backend (`/api/v1/...`): `page[number]` / `page[size]`
 * + `X-Total-Count` pagination, Bearer auth and access-token refresh.
 */
class ApiClient(
    baseUrl: String,
    private val tokens: TokenStore,
    private val onSessionExpired: () -> Unit,
) {
    /**
     * Parsed once in the constructor; an invalid base URL makes toHttpUrl throw
     * IllegalArgumentException here rather than on the first request.
     */
    private val base: HttpUrl = baseUrl.toHttpUrl()
    /**
     * Only reauthenticate locks this, so two 401s arriving together cannot run refresh at the same
     * time.
     */
    private val refreshLock = Any()

    /**
     * Public because the public inline reified helpers read it. Unknown response fields are
     * ignored instead of failing decoding.
     */
    val json: Json = Json { ignoreUnknownKeys = true }

    /**
     * Server's clock minus the device's clock, observed from the `Date` header of
     * the most recent response.
     */
    @Volatile
    var serverOffsetMs: Long = 0
        /**
         * Only the network interceptor writes this. It runs on OkHttp threads, so the field is
         * volatile. Example: a Date of 12:00:05 seen at device time 12:00:00 gives +5000. Date has
         * one-second resolution, so the offset is only that precise.
         */
        private set

    /**
     * The network interceptor runs once per real network exchange, redirects included, so the
     * offset follows the latest response that actually reached the server.
     */
    private val publicClient = OkHttpClient.Builder()
        .connectTimeout(10L, TimeUnit.SECONDS)
        .readTimeout(20L, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            chain.request().newBuilder().apply {
                // header() replaces rather than appends, so every request carries exactly this
                // language.
                header("Accept-Language", ACCEPT_LANGUAGE)
                val method = chain.request().method
                // Content-Type is added only to POST and PATCH requests that have none, leaving
                // any explicit value in place.
                if ((method == "POST" || method == "PATCH") &&
                    chain.request().header("Content-Type") == null
                ) {
                    header("Content-Type", "application/json")
                }
            }.let { chain.proceed(it.build()) }
        }
        .addNetworkInterceptor { chain ->
            chain.proceed(chain.request()).also { response ->
                response.headers.getDate("Date")?.let { serverOffsetMs = it.time - System.currentTimeMillis() }
            }
        }
        .build()

    /**
     * newBuilder shares the connection pool and dispatcher and keeps both inherited interceptors.
     * The token interceptor therefore runs after them, and the authenticator is consulted when a
     * response is 401.
     */
    private val authClient = publicClient.newBuilder()
        .addInterceptor { chain ->
            val request = chain.request()
            // The store is read on every request, so calls started after a renewal use the new
            // token.
            val token = tokens.accessToken
            chain.proceed(if (token != null) request.withToken(token) else request)
        }
        .authenticator { _, response -> reauthenticate(response) }
        .build()

    // -- Transport -----------------------------------------------------------

    /** Sends a request and returns the raw response, mapping failures to [ApiException]. */
    suspend fun send(
        method: String,
        path: String,
        query: Map<String, String?> = emptyMap(),
        body: String? = null,
        authorized: Boolean = true,
    ): RawResponse {
        // OkHttp rejects POST and PATCH without a body, so an empty JSON object "{}" is sent when
        // the caller gives none. Other methods get no body.
        val requestBody = when {
            body != null -> body.toRequestBody(JSON_MEDIA_TYPE)
            method == "POST" || method == "PATCH" -> "{}".toRequestBody(JSON_MEDIA_TYPE)
            else -> null
        }
        val request = Request.Builder()
            .url(url(path, query))
            .method(method, requestBody)
            .build()
        // Unauthorized calls go through publicClient, so they neither carry a token nor trigger
        // renewal.
        val client = if (authorized) authClient else publicClient
        val response = try {
            // Only IOException becomes a network error. Coroutine cancellation passes through
            // unchanged.
            client.newCall(request).fetch()
        } catch (error: IOException) {
            throw ApiException.network(error)
        }
        // Anything outside 2xx throws, including 3xx responses that OkHttp did not follow.
        return if (response.code in 200..299) {
            response
        } else {
            throw response.toException(authorized)
        }
    }

    // -- Codec ---------------------------------------------------------------

    inline fun <reified T : Any> encode(value: T): String = json.encodeToString(value)

    /**
     * SerializationException extends IllegalArgumentException, so both bad JSON and a wrong shape
     * become a malformed-response error.
     */
    inline fun <reified T : Any> decode(body: String): T =
        try {
            json.decodeFromString<T>(body)
        } catch (error: IllegalArgumentException) {
            throw ApiException.malformed(error)
        }

    // -- Typed requests ------------------------------------------------------

    suspend inline fun <reified T : Any> get(path: String, query: Map<String, String?> = emptyMap()): T {
        // Same decoding and error mapping as decode, inlined so T stays reified.
        val body = send("GET", path, query).body
        return try {
            json.decodeFromString<T>(body)
        } catch (error: IllegalArgumentException) {
            throw ApiException.malformed(error)
        }
    }

    /**
     * authorized = false sends through the public client, without token or renewal.
     */
    suspend inline fun <reified T : Any> post(
        path: String,
        body: String,
        query: Map<String, String?> = emptyMap(),
        authorized: Boolean = true,
    ): T {
        val responseBody = send("POST", path, query, body, authorized).body
        return try {
            json.decodeFromString<T>(responseBody)
        } catch (error: IllegalArgumentException) {
            throw ApiException.malformed(error)
        }
    }

    suspend inline fun <reified T : Any> patch(
        path: String,
        body: String,
        query: Map<String, String?> = emptyMap(),
    ): T {
        val responseBody = send("PATCH", path, query, body).body
        return try {
            json.decodeFromString<T>(responseBody)
        } catch (error: IllegalArgumentException) {
            throw ApiException.malformed(error)
        }
    }

    /**
     * Only the path is passed, so the request has no query and no body, and the response body is
     * decoded as T.
     */
    suspend inline fun <reified T : Any> delete(path: String): T {
        val body = send("DELETE", path).body
        return try {
            json.decodeFromString<T>(body)
        } catch (error: IllegalArgumentException) {
            throw ApiException.malformed(error)
        }
    }

    /**
     * One page of a JSON:API-style list, requested with `page[number]` /
     * `page[size]`. The total count is read from `X-Total-Count`, falling back
     * to the number of received items.
     */
    suspend inline fun <reified T : Any> list(
        path: String,
        page: Int,
        size: Int,
        filters: Map<String, String?> = emptyMap(),
    ): Page<T> {
        // With `+`, a filter using a page key overrides the page values. url() drops filters whose
        // value is null.
        val query = mapOf(
            "page[number]" to page.toString(),
            "page[size]" to size.toString(),
        ) + filters
        val response = send("GET", path, query)
        val items = try {
            // A List<T> serializer is built from the module at runtime, because
            // decodeFromString<List<T>> would need a reified nested type.
            json.decodeFromString(ListSerializer(json.serializersModule.serializer<T>()), response.body)
        } catch (error: IllegalArgumentException) {
            throw ApiException.malformed(error)
        }
        // A header of " 57 " gives 57. A missing or non-numeric header falls back to the item
        // count, e.g. 20.
        val totalCount = response.headers["X-Total-Count"]?.trim()?.toIntOrNull() ?: items.size
        return Page(items, totalCount)
    }

    // -- Internals -----------------------------------------------------------

    private fun url(path: String, query: Map<String, String?>): HttpUrl = base.newBuilder()
        .addPathSegments(API_PATH)
        .addPathSegments(path)
        .apply { query.forEach { (name, value) -> value?.let { addQueryParameter(name, it) } } }
        .build()

    /**
     * Retry-After is read only as whole seconds; the HTTP-date form yields null. A 401 on an
     * authorized call reaches here only after the authenticator gave up, so the body is ignored
     * and the fixed session message is used.
     */
    private fun RawResponse.toException(authorized: Boolean): ApiException {
        val retryAfterSeconds = headers["Retry-After"]?.trim()?.toLongOrNull()
        if (code == 401 && authorized) {
            return ApiException(
                status = code,
                errors = listOf(ApiError(title = "Unauthorized", detail = SESSION_EXPIRED)),
                retryAfterSeconds = retryAfterSeconds,
            )
        }
        // Bodies that are not JSON, or are JSON but not an object, leave root null.
        val root = try {
            json.parseToJsonElement(body) as? JsonObject
        } catch (_: SerializationException) {
            null
        }
        val parsed = root?.let(::parseErrors).orEmpty()
        // Without structured errors, one error is made from the top-level message or detail.
        // Example: a 404 with an empty body gets title "HTTP 404" and the not-found text from
        // defaultDetail.
        val errors = parsed.ifEmpty {
            val message = root?.let { node ->
                node.string("message") ?: node.string("detail")
            }
            listOf(ApiError(title = "HTTP $code", detail = message ?: defaultDetail(code)))
        }
        return ApiException(errors = errors, status = code, retryAfterSeconds = retryAfterSeconds)
    }

    /**
     * First tries "errors", taking detail, then message, then title as the text; entries with none
     * of these are dropped. "source" may be an object with a pointer or a plain string. Only when
     * that yields nothing are "violations" entries read, taking message and propertyPath.
     */
    private fun parseErrors(root: JsonObject): List<ApiError> {
        return root["errors"].items().mapNotNull { node ->
            val obj = node as? JsonObject ?: return@mapNotNull null
            val detail = obj.string("detail") ?: obj.string("message") ?: obj.string("title") ?: return@mapNotNull null
            val fieldName = obj["source"].let { source ->
                (source as? JsonObject)?.string("pointer") ?: (source as? JsonPrimitive)?.contentOrNull
            }
            ApiError(
                code = obj.string("code"),
                title = obj.string("title"),
                detail = detail,
                source = fieldName?.let { ApiErrorSource(it) },
            )
        }.ifEmpty {
            root["violations"].items().mapNotNull { node ->
                val obj = node as? JsonObject ?: return@mapNotNull null
                val detail = obj.string("message") ?: return@mapNotNull null
                ApiError(detail = detail, source = obj.string("propertyPath")?.let { ApiErrorSource(it) })
            }
        }
    }

    /**
     * An object counts as its values, so errors keyed by name are handled like an array. Null and
     * primitives count as empty.
     */
    private fun JsonElement?.items(): List<JsonElement> = when (this) {
        is JsonArray -> this
        is JsonObject -> values.toList()
        else -> emptyList()
    }

    /**
     * JSON null, non-primitive values and blank strings all count as absent.
     */
    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

    // -- Token refresh (OkHttp Authenticator) --------------------------------

    private fun reauthenticate(response: Response): Request? {
        // Returning null hands the 401 back to send, which turns it into the session-expired
        // error.
        if (response.priorResponse != null) return null // never retry the same request twice
        val staleToken = response.request.header("Authorization")?.removePrefix("Bearer ")
        synchronized(refreshLock) {
            val current = tokens.accessToken
            // A current token differing from the one sent means another thread already renewed it.
            // A null current token with a refresh token present still attempts renewal.
            if (current == null || current == staleToken) {
                val refresh = tokens.refreshToken ?: return null
                // refresh blocks on publicClient, which has no authenticator, so renewing cannot
                // recurse into this method.
                when (val result = refresh(refresh)) {
                    is RefreshResult.Success -> {
                        tokens.updateTokens(result.token, result.refreshToken)
                        return response.request.withToken(result.token)
                    }
                    // Runs on an OkHttp thread while holding refreshLock, so onSessionExpired must
                    // not wait for other API calls.
                    RefreshResult.Rejected -> {
                        tokens.clear()
                        onSessionExpired()
                        return null
                    }
                    // Tokens are kept, so a later 401 tries renewal again.
                    RefreshResult.Failed -> return null
                }
            }
            // Another caller already refreshed the token — reuse it.
            return response.request.withToken(current)
        }
    }

    /**
     * Posts to "refreshToken" under the API prefix and classifies the outcome instead of throwing.
     */
    private fun refresh(refreshToken: String): RefreshResult {
        val request = Request.Builder()
            .url(url("refreshToken", emptyMap()))
            .post(
                json.encodeToString(RefreshTokenRequest.serializer(), RefreshTokenRequest(refreshToken))
                    .toRequestBody(JSON_MEDIA_TYPE),
            )
            .build()
        return try {
            // execute() is synchronous, which suits the authenticator's thread. use closes the
            // response on every branch.
            publicClient.newCall(request).execute().use { response ->
                when {
                    response.isSuccessful -> {
                        val auth = json.decodeFromString(
                            AuthResponse.serializer(),
                            response.body?.string().orEmpty(),
                        )
                        RefreshResult.Success(auth.token, auth.refreshToken)
                    }
                    // These statuses are read as the server refusing the refresh token, which ends
                    // the session. Any other non-success status is Failed.
                    response.code == 401 || response.code == 422 -> RefreshResult.Rejected
                    else -> RefreshResult.Failed
                }
            }
        } catch (_: IOException) {
            RefreshResult.Failed
        } catch (_: IllegalArgumentException) {
            RefreshResult.Failed
        }
    }

    /**
     * header() replaces any existing Authorization value, so the retry never carries the stale
     * token as well.
     */
    private fun Request.withToken(token: String): Request =
        newBuilder().header("Authorization", "Bearer $token").build()

    /**
     * Bridges OkHttp's async enqueue to a coroutine. Cancelling the coroutine cancels the call,
     * and runCatching keeps any error from cancel out of the cancellation handler.
     */
    private suspend fun Call.fetch(): RawResponse = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { runCatching { cancel() } }
        enqueue(
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Cancelling the call triggers onFailure, and resuming an already cancelled
                    // continuation is skipped.
                    if (!continuation.isCancelled) continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body is read fully on the callback thread and the response closed before
                    // resuming, so RawResponse holds no open stream. A read that fails resumes
                    // with its IOException, as onFailure does.
                    val raw = try {
                        RawResponse(
                            code = response.code,
                            headers = response.headers,
                            body = response.body?.string().orEmpty(),
                        )
                    } catch (e: IOException) {
                        return onFailure(call, e)
                    } finally {
                        response.close()
                    }
                    continuation.resume(raw)
                }
            },
        )
    }

    /**
     * body is fully read text; an empty or missing body is "".
     */
    data class RawResponse(val code: Int, val headers: Headers, val body: String)

    /**
     * Success carries the new token pair. Rejected ends the session, and Failed leaves tokens
     * unchanged.
     */
    private sealed interface RefreshResult {
        data class Success(val token: String, val refreshToken: String) : RefreshResult
        data object Rejected : RefreshResult
        data object Failed : RefreshResult
    }

    /**
     * The user-facing texts are in Russian, matching ACCEPT_LANGUAGE.
     */
    private companion object {
        const val API_PATH = "api/v1"
        const val ACCEPT_LANGUAGE = "ru"
        const val SESSION_EXPIRED = "Сессия истекла. Войдите снова."
        val JSON_MEDIA_TYPE = "application/json".toMediaType()

        /**
         * Used only when the error body yields no message. Example: a 500 gets the generic text
         * with the code.
         */
        fun defaultDetail(code: Int): String = when (code) {
            404 -> "Запрашиваемый ресурс не найден."
            429 -> "Слишком много запросов. Повторите позже."
            503 -> "Сервис временно недоступен. Повторите позже."
            else -> "Ошибка при выполнении запроса: HTTP $code"
        }
    }
}
