/*
 * Wraps the backend's HTTP endpoints in suspend methods that all share one ApiClient. Each method
 * encodes a request object with the client's shared json instance and sends it through client.send
 * with a method, path, optional query map and body. It then decodes the response body into a
 * model, turning any decoding failure into ApiException.malformed. Anonymous calls pass authorized
 * = false, and the rest rely on send's default. Provisioning runs in order: registerDevice returns
 * the device id, deviceChallenge turns that id into a nonce, and vpnAccess sends the nonce back
 * with a signature.
 */
package lat.level.vpn.api

import kotlinx.serialization.encodeToString

/**
 * Endpoints of the backend API.
 */
class VpnApi(private val client: ApiClient) {

    /** App catalogue: the first app info record, loaded without authentication. */
    suspend fun appInfo(): AppInfo? = decodeFirst(client.send("GET", "appInfo", authorized = false).body)

    // ---- Registration & authentication ----

    /** POST /registration — create the account. */
    suspend fun register(email: String, password: String): AuthResponse {
        // Account creation and login send the same Credentials shape; authorized = false because
        // the caller holds no session yet.
        val body = client.json.encodeToString(Credentials(email, password))
        val r = client.send("POST", "registration", body = body, authorized = false)
        return try {
            // kotlinx SerializationException is a subclass of IllegalArgumentException, so this
            // catch covers malformed JSON and missing fields. Anything thrown by send or
            // encodeToString lies outside the try and propagates unchanged.
            client.json.decodeFromString<AuthResponse>(r.body)
        } catch (e: IllegalArgumentException) {
            throw ApiException.malformed(e)
        }
    }

    /** POST /login — exchange credentials for an auth response. */
    suspend fun login(email: String, password: String): AuthResponse {
        // Same request and decoding path as register; only the endpoint differs.
        val body = client.json.encodeToString(Credentials(email, password))
        val r = client.send("POST", "login", body = body, authorized = false)
        return try {
            client.json.decodeFromString<AuthResponse>(r.body)
        } catch (e: IllegalArgumentException) {
            throw ApiException.malformed(e)
        }
    }

    /** GET /user/{id} — load a user. */
    suspend fun user(id: Long): User {
        // The numeric id goes straight into the path, e.g. 42 gives "user/42".
        val r = client.send("GET", "user/$id")
        return try {
            client.json.decodeFromString<User>(r.body)
        } catch (e: IllegalArgumentException) {
            throw ApiException.malformed(e)
        }
    }

    /** POST /profileUpdate — update the current user's name. */
    suspend fun profileUpdate(name: String): User? {
        val body = client.json.encodeToString(NameRequest(name))
        val response = client.send("POST", "profileUpdate", body = body)
        return try {
            // The try only guards decoding. `.user` is read from the decoded wrapper afterwards,
            // so a response whose user is null returns null rather than throwing.
            client.json.decodeFromString<ProfileUpdateResponse>(response.body)
        } catch (e: IllegalArgumentException) {
            throw ApiException.malformed(e)
        }.user
    }

    /** POST /passwordChange — change password for the authenticated user. */
    suspend fun passwordChange(currentPassword: String, newPassword: String): Boolean {
        // Only the changed flag of the response reaches the caller, so a well-formed response
        // reporting false is returned as false, not raised.
        val body = client.json.encodeToString(PasswordChangeRequest(currentPassword, newPassword))
        val response = client.send("POST", "passwordChange", body = body)
        return try {
            client.json.decodeFromString<PasswordChangeResponse>(response.body)
        } catch (e: IllegalArgumentException) {
            throw ApiException.malformed(e)
        }.changed
    }

    /** POST /emailChange — change email for the authenticated user (requires current password). */
    suspend fun emailChange(password: String, email: String): User? {
        // Arguments go into EmailChangeRequest in the order password, then email, the reverse of
        // the method's wording.
        val body = client.json.encodeToString(EmailChangeRequest(password, email))
        val response = client.send("POST", "emailChange", body = body)
        return try {
            client.json.decodeFromString<EmailChangeResponse>(response.body)
        } catch (e: IllegalArgumentException) {
            throw ApiException.malformed(e)
        }.user
    }

    /** POST /passwordResetRequest — request password reset email (anonymous). */
    suspend fun passwordResetRequest(email: String): Boolean {
        val body = client.json.encodeToString(PasswordResetRequestBody(email))
        // Anonymous like registration, since a user resetting a password cannot authenticate.
        val response = client.send("POST", "passwordResetRequest", body = body, authorized = false)
        return try {
            client.json.decodeFromString<PasswordResetRequestResponse>(response.body)
        } catch (e: IllegalArgumentException) {
            throw ApiException.malformed(e)
        }.sent
    }

    /** POST /passwordReset — complete password reset with code and new password (anonymous). */
    suspend fun passwordReset(email: String, code: String, newPassword: String): AuthResponse {
        // Success yields the same AuthResponse type as login, so callers can treat a completed
        // reset like a fresh sign-in.
        val body = client.json.encodeToString(PasswordResetBody(email, code, newPassword))
        val response = client.send("POST", "passwordReset", body = body, authorized = false)
        return try {
            client.json.decodeFromString<AuthResponse>(response.body)
        } catch (e: IllegalArgumentException) {
            throw ApiException.malformed(e)
        }
    }

    /** POST /accountDeletion — delete account (requires password confirmation). */
    suspend fun accountDeletion(password: String): Boolean {
        // The caller sees only the deleted flag of the response.
        val body = client.json.encodeToString(AccountDeletionRequest(password))
        val response = client.send("POST", "accountDeletion", body = body)
        return try {
            client.json.decodeFromString<AccountDeletionResponse>(response.body)
        } catch (e: IllegalArgumentException) {
            throw ApiException.malformed(e)
        }.deleted
    }

    // ---- VPN provisioning ----

    /**
     * POST /deviceRegistration — register this phone (its public key) under the account.
     */
    suspend fun registerDevice(name: String, publicKey: String): String {
        // The platform is always the PLATFORM constant. The public key is passed through
        // unchanged, and the returned id is the deviceId that deviceChallenge and vpnAccess
        // expect.
        val body = client.json.encodeToString(
            DeviceRegistrationRequest(name, PLATFORM, publicKey)
        )
        val r = client.send("POST", "deviceRegistration", body = body)
        return try {
            client.json.decodeFromString<DeviceRegistrationResponse>(r.body)
        } catch (e: IllegalArgumentException) {
            throw ApiException.malformed(e)
        }.id
    }

    /** GET /country — available countries (first page of 100). */
    suspend fun countries(): List<Country> {
        // Only one fixed request is made: page 1 with 100 entries. Countries past the hundredth
        // are never fetched.
        val r = client.send("GET", "country", query = mapOf(
            "page[number]" to "1",
            "page[size]" to "100",
        ))
        return try {
            client.json.decodeFromString<List<Country>>(r.body)
        } catch (e: IllegalArgumentException) {
            throw ApiException.malformed(e)
        }
    }

    /** POST /deviceChallenge — get a nonce for the device to sign. Body field is `device`. */
    suspend fun deviceChallenge(deviceId: String): String {
        // The device id is wrapped in Ref, so the body nests it under `device`. The query asks the
        // server to include the device in its response.
        val body = client.json.encodeToString(DeviceChallengeRequest(device = Ref(deviceId)))
        val r = client.send("POST", "deviceChallenge", query = INCLUDED_DEVICE, body = body)
        return try {
            client.json.decodeFromString<DeviceChallengeResponse>(r.body)
        } catch (e: IllegalArgumentException) {
            throw ApiException.malformed(e)
        }.nonce
    }

    /**
     * POST /vpnAccess — send the signed nonce and ask the server for VPN access to a country.
     */
    suspend fun vpnAccess(
        deviceId: String,
        nonce: String,
        signature: String,
        country: String?,
    ): VpnAccessResponse {
        // The nonce should come from deviceChallenge for the same deviceId, and signature is
        // computed by the caller. A null country is passed through to the request as given.
        val body = client.json.encodeToString(
            VpnAccessRequest(
                device = Ref(deviceId),
                nonce = nonce,
                signature = signature,
                country = country,
            )
        )
        // Uses the same included=device query as deviceChallenge.
        val r = client.send("POST", "vpnAccess", query = INCLUDED_DEVICE, body = body)
        return try {
            client.json.decodeFromString<VpnAccessResponse>(r.body)
        } catch (e: IllegalArgumentException) {
            throw ApiException.malformed(e)
        }
    }

    // ---- Billing ----

    /** GET /tariff — paid plans (first page of 100). */
    suspend fun tariffs(): List<Tariff> {
        // Same fixed first page of 100 as countries().
        val r = client.send("GET", "tariff", query = mapOf(
            "page[number]" to "1",
            "page[size]" to "100",
        ))
        return try {
            client.json.decodeFromString<List<Tariff>>(r.body)
        } catch (e: IllegalArgumentException) {
            throw ApiException.malformed(e)
        }
    }

    /**
     * POST /payment — start a purchase for a tariff.
     */
    suspend fun buyTariff(
        tariffId: Long,
        autoRenew: Boolean,
        returnUrl: String,
    ): Payment {
        // The tariff id is wrapped in LongRef, the numeric counterpart of Ref. returnUrl is sent
        // as given.
        val body = client.json.encodeToString(
            TariffPaymentRequest(
                tariff = LongRef(tariffId),
                autoRenew = autoRenew,
                returnUrl = returnUrl,
            )
        )
        // included=tariff is the same query map that changeRenewalTariff uses.
        val r = client.send("POST", "payment", query = INCLUDED_TARIFF, body = body)
        return try {
            client.json.decodeFromString<Payment>(r.body)
        } catch (e: IllegalArgumentException) {
            throw ApiException.malformed(e)
        }
    }

    /** GET /payment/{id} — load one payment. */
    suspend fun payment(id: String): Payment {
        // Payment ids are Strings here, while user, subscription and tariff ids are Long.
        val r = client.send("GET", "payment/$id")
        return try {
            client.json.decodeFromString<Payment>(r.body)
        } catch (e: IllegalArgumentException) {
            throw ApiException.malformed(e)
        }
    }

    /** GET /payment — the user's payments, optionally filtered by status. */
    suspend fun payments(page: Int = 1, size: Int = 20, status: String? = null): Page<Payment> {
        // The `+` merge always adds the status key, holding null when no filter is given, so how
        // send treats a null query value decides whether the filter appears. payments(2, 20,
        // "paid") yields page[number]=2, page[size]=20, filter[equal][status]=paid.
        val query = mapOf(
            "page[number]" to page.toString(),
            "page[size]" to size.toString(),
        ) + mapOf("filter[equal][status]" to status)
        val r = client.send("GET", "payment", query = query)
        val items = try {
            client.json.decodeFromString<List<Payment>>(r.body)
        } catch (e: IllegalArgumentException) {
            throw ApiException.malformed(e)
        }
        // Total from the header, falling back to the size of this page
        return Page(
            items,
            r.headers["X-Total-Count"]?.trim()?.toIntOrNull() ?: items.size,
        )
    }

    /** GET /subscription — the first subscription, or null if there is none. */
    suspend fun subscription(): Subscription? {
        // A page size of 1 means at most one subscription is ever decoded.
        val query = mapOf(
            "page[number]" to "1",
            "page[size]" to "1",
        )
        val r = client.send("GET", "subscription", query = query)
        val items = try {
            client.json.decodeFromString<List<Subscription>>(r.body)
        } catch (e: IllegalArgumentException) {
            throw ApiException.malformed(e)
        }
        // An empty list from the server becomes null rather than an error.
        return items.firstOrNull()
    }

    /** PATCH /subscription/{id} — turn automatic renewal on or off. */
    suspend fun setAutoRenew(subscriptionId: Long, autoRenew: Boolean): Subscription {
        // Shares the PATCH subscription/{id} endpoint with changeRenewalTariff; this body carries
        // only the autoRenew flag.
        val body = client.json.encodeToString(AutoRenewRequest(autoRenew))
        val r = client.send("PATCH", "subscription/$subscriptionId", body = body)
        return try {
            client.json.decodeFromString<Subscription>(r.body)
        } catch (e: IllegalArgumentException) {
            throw ApiException.malformed(e)
        }
    }

    /**
     * PATCH /subscription/{id} — pick the tariff a recurring renewal charges for.
     */
    suspend fun changeRenewalTariff(subscriptionId: Long, tariffId: Long): Subscription {
        // Same endpoint as setAutoRenew, but the body carries the tariff reference and the query
        // includes the tariff in the response.
        val body = client.json.encodeToString(RenewalTariffRequest(tariff = LongRef(tariffId)))
        val r = client.send(
            "PATCH", "subscription/$subscriptionId",
            query = INCLUDED_TARIFF, body = body,
        )
        return try {
            client.json.decodeFromString<Subscription>(r.body)
        } catch (e: IllegalArgumentException) {
            throw ApiException.malformed(e)
        }
    }

    /** GET /balanceTransaction — balance ledger, paged. */
    suspend fun balanceTransactions(page: Int = 1, size: Int = 20): Page<BalanceTransaction> {
        // Paging works like payments() but without a status filter.
        val query = mapOf(
            "page[number]" to page.toString(),
            "page[size]" to size.toString(),
        )
        val r = client.send("GET", "balanceTransaction", query = query)
        val items = try {
            client.json.decodeFromString<List<BalanceTransaction>>(r.body)
        } catch (e: IllegalArgumentException) {
            throw ApiException.malformed(e)
        }
        // The total is trimmed before parsing, so an X-Total-Count of " 57 " gives 57. A missing
        // or non-numeric header on a page of 20 items gives 20, which hides any further pages.
        return Page(
            items,
            r.headers["X-Total-Count"]?.trim()?.toIntOrNull() ?: items.size,
        )
    }

    /**
     * Decodes the appInfo body as a list and keeps its first element, so an empty list gives null.
     * Decoding errors become malformed like everywhere else.
     */
    private fun decodeFirst(body: String): AppInfo? =
        try {
            client.json.decodeFromString<List<AppInfo>>(body)
        } catch (e: IllegalArgumentException) {
            throw ApiException.malformed(e)
        }.firstOrNull()

    /**
     * Constants shared by the provisioning and billing calls.
     */
    private companion object {
        /** Platform reported on device registration. */
        const val PLATFORM = "android"
        // Reused by deviceChallenge and vpnAccess; INCLUDED_TARIFF is reused by buyTariff and
        // changeRenewalTariff.
        val INCLUDED_DEVICE = mapOf("included" to "device")
        val INCLUDED_TARIFF = mapOf("included" to "tariff")
    }
}
