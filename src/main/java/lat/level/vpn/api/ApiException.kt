package lat.level.vpn.api

/**
 * Thrown when an API call fails. Carries the HTTP status, the decoded JSON:API errors and an
 * optional Retry-After.
 *
 * [status] is an HTTP status code, STATUS_NETWORK (0) for a transport failure, or
 * STATUS_MALFORMED (-1) when a response body could not be decoded.
 */
class ApiException(
    val status: Int,
    val errors: List<ApiError>,
    val retryAfterSeconds: Long? = null,
    cause: Throwable? = null,
) : Exception(errors.firstNotNullOfOrNull { it.detail } ?: "HTTP $status", cause) {

    /** First human-readable error detail, falling back to a generic message. */
    val firstMessage: String
        get() = errors.firstNotNullOfOrNull { it.detail } ?: "HTTP $status"

    /** First API error code, if any. */
    val code: String?
        get() = errors.firstNotNullOfOrNull { it.code }

    val isNetwork: Boolean
        get() = status == STATUS_NETWORK

    fun hasCode(vararg codes: String): Boolean =
        errors.any { it.code in codes }

    /**
     * Per-field validation detail keyed by JSON:API pointer.
     */
    fun fieldErrors(): Map<String, String> = buildMap {
        errors.forEach { e ->
            val pointer = e.source?.pointer ?: return@forEach
            val detail = e.detail ?: return@forEach
            put(pointer, detail)
        }
    }

    /** Details of errors NOT attached to one of the [fields] — fallback when inline can't show them. */
    fun messagesExcept(fields: Set<String>): List<String> =
        errors.filter { e -> e.source?.pointer?.let { it !in fields } != false }
            .mapNotNull { it.detail }

    companion object {
        const val STATUS_NETWORK = 0
        const val STATUS_MALFORMED = -1

        fun network(cause: Throwable) = ApiException(
            status = STATUS_NETWORK,
            errors = listOf(
                ApiError(
                    title = "Network Error",
                    detail = "Ошибка сети. Проверьте подключение к интернету.",
                ),
            ),
            cause = cause,
        )

        fun malformed(cause: Throwable) = ApiException(
            status = STATUS_MALFORMED,
            errors = listOf(
                ApiError(
                    title = "Malformed response",
                    detail = "Некорректный ответ сервера.",
                ),
            ),
            cause = cause,
        )
    }
}

/**
 * A human-readable message for any thrown [Throwable]. If [this] is an [ApiException] its API
 * `detail` is used; otherwise its own message (or simple class name) is returned.
 */
fun Throwable.userMessage(): String = when (this) {
    is ApiException -> firstMessage
    else -> message ?: this::class.java.simpleName
}
