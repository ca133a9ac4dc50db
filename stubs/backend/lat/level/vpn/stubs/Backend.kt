/*
 * Replacement for the app's backend (the /api/v1 server that VpnApi and ApiClient call), for runs
 * on this machine: in memory, served by MockWebServer on the URL that the app's setting names.
 * App info, countries and tariffs come from backend.json beside this file. The payment provider
 * is not rebuilt: a payment stays pending; only test code marks one succeeded
 * ([markPaymentSucceeded]), which is where access comes from. Reset codes go to a stand-in mailer
 * that writes them to the log.
 */
package lat.level.vpn.stubs

import java.net.InetAddress
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class Backend(private val baseUrl: String) {
    private val server = MockWebServer()
    private val random = SecureRandom()
    private val data = Json.parseToJsonElement(
        Backend::class.java.getResource("/backend.json")!!.readText(),
    ).jsonObject

    /** App info as GET appInfo serves it; a run may change it before the app asks. */
    var appInfo: JsonObject = data["appInfo"]!!.jsonObject
    val countries: List<JsonObject> = data["countries"]!!.jsonArray.map { it.jsonObject }
    private val tariffs = data["tariffs"]!!.jsonArray.map { it.jsonObject }

    /** Shifts the server's clock, so tokens, codes and access age without waiting. */
    @Volatile var clockOffset: Duration = Duration.ZERO

    /** Messages the stand-in mailer sent: address to text. */
    val mail = mutableListOf<Pair<String, String>>()

    private class Account(val id: Long, var email: String, var hash: String, var name: String? = null) {
        var paidSince: Instant? = null
        var paidUntil: Instant? = null
        var balance = 0.0
    }
    private class Token(val userId: Long, val expires: Instant)
    private class Device(val id: String, val userId: Long, val publicKey: java.security.PublicKey) {
        var nonce: String? = null
        var nonceExpires: Instant = Instant.EPOCH
    }
    private class ResetCode(val code: String, val expires: Instant)
    private class PaymentRec(val id: String, val userId: Long, val tariff: JsonObject, val autoRenew: Boolean, val returnUrl: String, val created: Instant) {
        var status = "pending"
        var finished: Instant? = null
        var subscriptionId: Long? = null
    }
    private class Sub(val id: Long, val userId: Long, var tariff: JsonObject, var autoRenew: Boolean, val created: Instant)
    private class Tx(val id: Long, val userId: Long, val amount: Double, val balance: Double, val reason: String, val paidUntil: Instant?, val created: Instant)

    private var nextId = 1L
    private val accounts = mutableMapOf<Long, Account>()
    private val accessTokens = mutableMapOf<String, Token>()
    private val refreshTokens = mutableMapOf<String, Token>()
    private val devices = mutableMapOf<String, Device>()
    private val resetCodes = mutableMapOf<String, ResetCode>()
    private val payments = mutableMapOf<String, PaymentRec>()
    private val subscriptions = mutableMapOf<Long, Sub>()
    private val transactions = mutableListOf<Tx>()

    private class Failure(val status: Int, val code: String, val detail: String, val pointer: String? = null) : Exception(detail)

    fun start() {
        val url = baseUrl.toHttpUrl()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@Backend) { handle(request) }
        }
        server.start(InetAddress.getByName(url.host), url.port)
    }

    fun shutdown() = server.shutdown()

    /** Requests served so far. */
    val requestCount: Int get() = server.requestCount

    /** Test code only: the provider reports [paymentId] paid, which grants its tariff's months. */
    @Synchronized
    fun markPaymentSucceeded(paymentId: String) {
        val payment = payments.getValue(paymentId)
        check(payment.status == "pending")
        val account = accounts.getValue(payment.userId)
        val now = now()
        payment.status = "succeeded"
        payment.finished = now
        val from = account.paidUntil?.takeIf { it.isAfter(now) } ?: now
        account.paidSince = account.paidSince ?: now
        account.paidUntil = from.atOffset(ZoneOffset.UTC).plusMonths(payment.tariff.int("totalMonths").toLong()).toInstant()
        val price = payment.tariff.double("price")
        transactions += Tx(nextId++, account.id, -price, account.balance, "Оплата тарифа «${payment.tariff.str("name")}»", account.paidUntil, now)
        if (payment.autoRenew) {
            val sub = subscriptions.values.firstOrNull { it.userId == account.id }
                ?: Sub(nextId++, account.id, payment.tariff, true, now).also { subscriptions[it.id] = it }
            sub.tariff = payment.tariff
            sub.autoRenew = true
            payment.subscriptionId = sub.id
        }
    }

    /** The id of the newest payment [email]'s account made. */
    @Synchronized
    fun lastPaymentId(email: String): String? =
        payments.values.filter { accounts[it.userId]?.email == email }.maxByOrNull { it.created }?.id

    private fun now(): Instant = Instant.now().plus(clockOffset)

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath.removePrefix("/api/v1/")
        val parts = path.split('/')
        return try {
            val body = request.body.readUtf8().takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it).jsonObject }
                ?: JsonObject(emptyMap())
            val method = request.method
            fun user() = authenticate(request.getHeader("Authorization"))
            when {
                method == "GET" && path == "appInfo" -> ok(JsonArray(listOf(appInfo)))
                method == "POST" && path == "registration" -> register(body)
                method == "POST" && path == "login" -> login(body)
                method == "POST" && path == "refreshToken" -> refresh(body)
                method == "POST" && path == "passwordResetRequest" -> requestReset(body)
                method == "POST" && path == "passwordReset" -> reset(body)
                method == "GET" && parts[0] == "pay" -> MockResponse().setBody("<html><body>Оплата: заглушка платёжного сервиса, платёж остаётся в ожидании.</body></html>")
                method == "GET" && parts[0] == "user" && parts.size == 2 -> {
                    val account = user()
                    if (parts[1].toLongOrNull() != account.id) throw Failure(403, "forbidden", "Нет доступа к этому пользователю.")
                    ok(userJson(account))
                }
                method == "POST" && path == "profileUpdate" -> updateName(user(), body)
                method == "POST" && path == "passwordChange" -> changePassword(user(), body)
                method == "POST" && path == "emailChange" -> changeEmail(user(), body)
                method == "POST" && path == "accountDeletion" -> deleteAccount(user(), body)
                method == "POST" && path == "deviceRegistration" -> registerDevice(user(), body)
                method == "POST" && path == "deviceChallenge" -> challenge(user(), body)
                method == "POST" && path == "vpnAccess" -> vpnAccess(user(), body)
                method == "GET" && path == "country" -> { user(); page(url, countries.map { c -> JsonObject(c - "node") }) }
                method == "GET" && path == "tariff" -> { user(); page(url, tariffs.filter { it.bool("enabled") }) }
                method == "POST" && path == "payment" -> createPayment(user(), body)
                method == "GET" && parts[0] == "payment" && parts.size == 2 -> {
                    val account = user()
                    val payment = payments[parts[1]]?.takeIf { it.userId == account.id }
                        ?: throw Failure(404, "not_found", "Платёж не найден.")
                    ok(paymentJson(payment))
                }
                method == "GET" && path == "payment" -> {
                    val account = user()
                    val status = url.queryParameter("filter[equal][status]")
                    page(url, payments.values.filter { it.userId == account.id && (status == null || it.status == status) }
                        .sortedByDescending { it.created }.map(::paymentJson))
                }
                method == "GET" && path == "subscription" -> {
                    val account = user()
                    page(url, subscriptions.values.filter { it.userId == account.id }.map(::subscriptionJson))
                }
                method == "PATCH" && parts[0] == "subscription" && parts.size == 2 -> updateSubscription(user(), parts[1], body)
                method == "GET" && path == "balanceTransaction" -> {
                    val account = user()
                    page(url, transactions.filter { it.userId == account.id }.sortedByDescending { it.id }.map(::transactionJson))
                }
                else -> throw Failure(404, "not_found", "Запрашиваемый ресурс не найден.")
            }
        } catch (e: Failure) {
            error(e)
        } catch (e: IllegalArgumentException) {
            error(Failure(400, "bad_request", "Некорректный запрос."))
        }
    }

    // -- Accounts and tokens ---------------------------------------------------

    private fun register(body: JsonObject): MockResponse {
        val email = body.str("email").orEmpty().trim().lowercase()
        val password = body.str("password").orEmpty()
        checkEmail(email)
        checkNewPassword(password, "password")
        if (accounts.values.any { it.email == email }) throw Failure(422, "email_taken", "Этот email уже зарегистрирован.", "email")
        val account = Account(nextId++, email, hash(password))
        accounts[account.id] = account
        return ok(authJson(account))
    }

    private fun login(body: JsonObject): MockResponse {
        val email = body.str("email").orEmpty().trim().lowercase()
        val account = accounts.values.firstOrNull { it.email == email }
        if (account == null || !verify(body.str("password").orEmpty(), account.hash)) {
            throw Failure(401, "invalid_credentials", "Неверный email или пароль.")
        }
        return ok(authJson(account))
    }

    private fun refresh(body: JsonObject): MockResponse {
        val token = refreshTokens.remove(body.str("refreshToken"))
        val account = token?.takeIf { it.expires.isAfter(now()) }?.let { accounts[it.userId] }
            ?: throw Failure(401, "refresh_token_invalid", "Сессия истекла. Войдите снова.")
        return ok(authJson(account))
    }

    private fun authenticate(header: String?): Account {
        val token = accessTokens[header?.removePrefix("Bearer ")]
        return token?.takeIf { it.expires.isAfter(now()) }?.let { accounts[it.userId] }
            ?: throw Failure(401, "unauthorized", "Требуется вход.")
    }

    private fun authJson(account: Account) = buildJsonObject {
        val access = newToken()
        val refresh = newToken()
        accessTokens[access] = Token(account.id, now().plus(ACCESS_TTL))
        refreshTokens[refresh] = Token(account.id, now().plus(REFRESH_TTL))
        put("token", access)
        put("refreshToken", refresh)
        put("user", userJson(account))
    }

    private fun updateName(account: Account, body: JsonObject): MockResponse {
        val name = body.str("name")?.trim().orEmpty()
        if (name.isEmpty()) throw Failure(422, "name_required", "Введите имя.", "name")
        account.name = name
        return ok(buildJsonObject { put("user", userJson(account)) })
    }

    private fun changePassword(account: Account, body: JsonObject): MockResponse {
        if (!verify(body.str("currentPassword").orEmpty(), account.hash)) {
            throw Failure(422, "password_invalid", "Неверный текущий пароль.", "currentPassword")
        }
        val newPassword = body.str("newPassword").orEmpty()
        checkNewPassword(newPassword, "newPassword")
        account.hash = hash(newPassword)
        return ok(buildJsonObject { put("changed", true) })
    }

    private fun changeEmail(account: Account, body: JsonObject): MockResponse {
        checkPassword(account, body)
        val email = body.str("email").orEmpty().trim().lowercase()
        checkEmail(email)
        if (accounts.values.any { it.email == email && it !== account }) {
            throw Failure(422, "email_taken", "Этот email уже зарегистрирован.", "email")
        }
        account.email = email
        return ok(buildJsonObject { put("email", email); put("user", userJson(account)) })
    }

    private fun deleteAccount(account: Account, body: JsonObject): MockResponse {
        checkPassword(account, body)
        accounts.remove(account.id)
        accessTokens.values.removeAll { it.userId == account.id }
        refreshTokens.values.removeAll { it.userId == account.id }
        devices.values.removeAll { it.userId == account.id }
        subscriptions.values.removeAll { it.userId == account.id }
        return ok(buildJsonObject { put("deleted", true) })
    }

    private fun requestReset(body: JsonObject): MockResponse {
        val email = body.str("email").orEmpty().trim().lowercase()
        if (accounts.values.any { it.email == email }) {
            val code = (0 until 6).map { random.nextInt(10) }.joinToString("")
            resetCodes[email] = ResetCode(code, now().plus(RESET_TTL))
            val text = "Код для нового пароля: $code"
            mail += email to text
            println("mailer: to $email: $text")
        }
        return ok(buildJsonObject { put("sent", true) })
    }

    private fun reset(body: JsonObject): MockResponse {
        val email = body.str("email").orEmpty().trim().lowercase()
        val code = resetCodes[email]
        if (code == null || code.code != body.str("code") || !code.expires.isAfter(now())) {
            throw Failure(422, "reset_code_invalid", "Код неверный или устарел.", "code")
        }
        val newPassword = body.str("newPassword").orEmpty()
        checkNewPassword(newPassword, "newPassword")
        resetCodes.remove(email)
        val account = accounts.values.first { it.email == email }
        account.hash = hash(newPassword)
        return ok(authJson(account))
    }

    private fun checkEmail(email: String) {
        if (!EMAIL.matches(email)) throw Failure(422, "email_invalid", "Введите корректный email.", "email")
    }

    private fun checkNewPassword(password: String, pointer: String) {
        val min = appInfo["passwordMinLength"]?.jsonPrimitive?.int ?: 8
        if (password.length < min) throw Failure(422, "password_too_short", "Пароль не короче $min символов.", pointer)
    }

    private fun checkPassword(account: Account, body: JsonObject) {
        if (!verify(body.str("password").orEmpty(), account.hash)) throw Failure(422, "password_invalid", "Неверный пароль.", "password")
    }

    private fun hasAccess(account: Account) = account.paidUntil?.isAfter(now()) == true

    private fun userJson(account: Account) = buildJsonObject {
        put("id", account.id)
        put("email", account.email)
        put("name", account.name)
        put("isActive", true)
        put("paidSince", account.paidSince?.let(::iso))
        put("paidUntil", account.paidUntil?.let(::iso))
        put("balance", account.balance)
        put("hasAccess", hasAccess(account))
    }

    // -- Devices and VPN access ------------------------------------------------

    private fun registerDevice(account: Account, body: JsonObject): MockResponse {
        val key = try {
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(body.str("publicKey").orEmpty())))
        } catch (e: Exception) {
            throw Failure(422, "public_key_invalid", "Некорректный публичный ключ.", "publicKey")
        }
        val device = Device(UUID.randomUUID().toString(), account.id, key)
        devices[device.id] = device
        return ok(buildJsonObject { put("id", device.id) })
    }

    private fun ownDevice(account: Account, body: JsonObject): Device {
        val id = body["device"]?.jsonObject?.str("id")
        return devices[id]?.takeIf { it.userId == account.id }
            ?: throw Failure(403, "device_revoked", "Устройство отозвано. Зарегистрируйте его снова.")
    }

    private fun challenge(account: Account, body: JsonObject): MockResponse {
        val device = ownDevice(account, body)
        val nonce = newToken()
        device.nonce = nonce
        device.nonceExpires = now().plus(NONCE_TTL)
        return ok(buildJsonObject { put("nonce", nonce); put("expiresAt", iso(device.nonceExpires)) })
    }

    private fun vpnAccess(account: Account, body: JsonObject): MockResponse {
        val device = ownDevice(account, body)
        val nonce = body.str("nonce")
        if (nonce == null || nonce != device.nonce || !device.nonceExpires.isAfter(now())) {
            throw Failure(422, "challenge_invalid", "Запрос доступа устарел. Повторите.")
        }
        device.nonce = null
        val verified = try {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(device.publicKey)
                update("vpn-access\n${device.id}\n$nonce".toByteArray())
                verify(Base64.getDecoder().decode(body.str("signature").orEmpty()))
            }
        } catch (e: Exception) {
            false
        }
        if (!verified) throw Failure(403, "signature_invalid", "Подпись устройства не прошла проверку.")
        if (!hasAccess(account)) throw Failure(402, "payment_required", "Доступ закончился: выберите тариф.")
        val code = body.str("country")
        val country = if (code != null) {
            val found = countries.firstOrNull { it.str("code") == code }
                ?: throw Failure(422, "country_unknown", "Такой страны нет.", "country")
            if (found["available"]?.jsonPrimitive?.booleanOrNull == false) {
                throw Failure(422, "country_unavailable", "Страна сейчас недоступна.", "country")
            }
            found
        } else {
            countries.firstOrNull { it.bool("isDefault") && it["available"]?.jsonPrimitive?.booleanOrNull != false }
                ?: throw Failure(422, "country_no_default", "Нет страны по умолчанию.")
        }
        val now = now()
        val expires = minOf(now.plus(CREDENTIAL_TTL), account.paidUntil!!)
        val node = country.str("node")!!
        val config = buildJsonObject {
            putJsonArray("outbounds") {
                add(buildJsonObject {
                    put("type", "vless")
                    put("tag", "proxy")
                    put("server", "$node.nodes.invalid")
                    put("server_port", 443)
                    put("uuid", UUID.randomUUID().toString())
                })
            }
            putJsonObject("route") { put("final", "proxy") }
        }
        return ok(buildJsonObject {
            put("credentialId", UUID.randomUUID().toString())
            put("country", country.str("code"))
            put("nodeName", node)
            put("expiresAt", iso(expires))
            put("renewAfter", iso(now.plus(Duration.between(now, expires).multipliedBy(3).dividedBy(4))))
            put("configVersion", 1)
            put("config", config.toString())
        })
    }

    // -- Payments and subscriptions -------------------------------------------------

    private fun tariff(id: Long?): JsonObject =
        tariffs.firstOrNull { it.long("id") == id && it.bool("enabled") }
            ?: throw Failure(422, "tariff_unavailable", "Тариф недоступен.", "tariff")

    private fun createPayment(account: Account, body: JsonObject): MockResponse {
        val tariff = tariff(body["tariff"]?.jsonObject?.get("id")?.jsonPrimitive?.long)
        val payment = PaymentRec(
            UUID.randomUUID().toString(), account.id, tariff,
            body["autoRenew"]?.jsonPrimitive?.boolean ?: false, body.str("returnUrl").orEmpty(), now(),
        )
        payments[payment.id] = payment
        return ok(paymentJson(payment))
    }

    private fun paymentJson(payment: PaymentRec) = buildJsonObject {
        put("id", payment.id)
        put("amount", payment.tariff.double("price"))
        put("currency", payment.tariff.str("currency"))
        put("purpose", "tariff")
        put("autoRenew", payment.autoRenew)
        put("tariffCode", payment.tariff.str("code"))
        put("subscriptionId", payment.subscriptionId)
        put("status", payment.status)
        put("provider", "stand-in")
        put("confirmationUrl", if (payment.status == "pending") "${baseUrl}pay/${payment.id}" else null)
        put("returnUrl", payment.returnUrl)
        put("createdAt", iso(payment.created))
        put("finishedAt", payment.finished?.let(::iso))
    }

    private fun updateSubscription(account: Account, id: String, body: JsonObject): MockResponse {
        val sub = subscriptions[id.toLongOrNull()]?.takeIf { it.userId == account.id }
            ?: throw Failure(404, "not_found", "Подписка не найдена.")
        body["autoRenew"]?.let { sub.autoRenew = it.jsonPrimitive.boolean }
        body["tariff"]?.let { sub.tariff = tariff(it.jsonObject["id"]?.jsonPrimitive?.long) }
        return ok(subscriptionJson(sub))
    }

    private fun subscriptionJson(sub: Sub) = buildJsonObject {
        val account = accounts.getValue(sub.userId)
        put("id", sub.id)
        put("status", if (hasAccess(account)) "active" else "canceled")
        put("autoRenew", sub.autoRenew)
        put("tariffId", sub.tariff.long("id"))
        put("tariffCode", sub.tariff.str("code"))
        put("tariffName", sub.tariff.str("name"))
        put("price", sub.tariff.double("price"))
        put("paidSince", account.paidSince?.let(::iso))
        put("paidUntil", account.paidUntil?.let(::iso))
        put("nextChargeAt", if (sub.autoRenew) account.paidUntil?.let(::iso) else null)
        put("hasPaymentMethod", true)
        put("createdAt", iso(sub.created))
    }

    private fun transactionJson(tx: Tx) = buildJsonObject {
        put("id", tx.id)
        put("amount", tx.amount)
        put("balance", tx.balance)
        put("reason", tx.reason)
        put("type", "tariff_payment")
        put("paidUntil", tx.paidUntil?.let(::iso))
        put("createdAt", iso(tx.created))
    }

    // -- Helpers ---------------------------------------------------------------------

    private fun page(url: okhttp3.HttpUrl, items: List<JsonElement>): MockResponse {
        val number = url.queryParameter("page[number]")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = url.queryParameter("page[size]")?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        return ok(JsonArray(items.drop((number - 1) * size).take(size))).setHeader("X-Total-Count", items.size)
    }

    private fun ok(body: JsonElement) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(e: Failure) = MockResponse()
        .setResponseCode(e.status)
        .setHeader("Content-Type", "application/json")
        .setBody(buildJsonObject {
            putJsonArray("errors") {
                add(buildJsonObject {
                    put("code", e.code)
                    put("title", e.code)
                    put("detail", e.detail)
                    e.pointer?.let { putJsonObject("source") { put("pointer", it) } }
                })
            }
        }.toString())

    private fun newToken(): String = ByteArray(24).also(random::nextBytes).let(Base64.getUrlEncoder().withoutPadding()::encodeToString)

    private fun hash(password: String): String {
        val salt = ByteArray(16).also(random::nextBytes)
        return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(pbkdf2(password, salt))
    }

    private fun verify(password: String, stored: String): Boolean {
        val (salt, expected) = stored.split(':').map(Base64.getDecoder()::decode)
        return java.security.MessageDigest.isEqual(pbkdf2(password, salt), expected)
    }

    private fun pbkdf2(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    private fun iso(instant: Instant): String = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(instant.atOffset(ZoneOffset.UTC))

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.bool(key: String): Boolean = this[key]?.jsonPrimitive?.booleanOrNull == true
    private fun JsonObject.int(key: String): Int = getValue(key).jsonPrimitive.int
    private fun JsonObject.long(key: String): Long = getValue(key).jsonPrimitive.long
    private fun JsonObject.double(key: String): Double = getValue(key).jsonPrimitive.double

    private companion object {
        val EMAIL = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$")
        val ACCESS_TTL: Duration = Duration.ofMinutes(15)
        val REFRESH_TTL: Duration = Duration.ofDays(30)
        val RESET_TTL: Duration = Duration.ofMinutes(15)
        val NONCE_TTL: Duration = Duration.ofMinutes(2)
        val CREDENTIAL_TTL: Duration = Duration.ofHours(6)
    }
}
