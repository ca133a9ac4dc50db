package lat.level.vpn.vpn

import android.util.Base64
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import lat.level.vpn.api.ApiClient
import lat.level.vpn.api.ApiException
import lat.level.vpn.api.VpnApi
import lat.level.vpn.auth.NotLoggedInException
import lat.level.vpn.auth.TokenStore
import lat.level.vpn.country.CountryRepository
import lat.level.vpn.device.DeviceKeyMissingException
import lat.level.vpn.device.DeviceRepository
import lat.level.vpn.storage.SecureStore
import java.time.OffsetDateTime

/**
 * Obtiene la credencial VPN de la sesión con un handshake de propiedad de clave:
 * registra el dispositivo si falta, pide un reto, lo firma con la clave del
 * dispositivo y pide el acceso. La última credencial emitida se guarda como
 * candidata para [cached].
 */
class AccessRepository(
    private val api: VpnApi,
    private val client: ApiClient,
    private val devices: DeviceRepository,
    private val countries: CountryRepository,
    private val store: SecureStore,
    private val tokens: TokenStore,
) {

    // Serializa las emisiones y la escritura de la credencial guardada.
    private val mutex = Mutex()

    /**
     * Credencial guardada, sin llamar a la red. Sólo sirve si fue emitida para
     * el usuario de la sesión actual y para el país seleccionado; si no, o si no
     * se puede leer, devuelve `null`. No se comprueba la caducidad.
     */
    fun cached(): VpnCredential? {
        val userId = tokens.userId ?: return null
        val raw = store.getString(KEY_CREDENTIAL) ?: return null
        val credential = try {
            // kotlinx.serialization errors extend IllegalArgumentException, so malformed or
            // outdated JSON yields null instead of throwing.
            client.json.decodeFromString<VpnCredential>(raw)
        } catch (e: IllegalArgumentException) {
            null
        }
        return credential?.takeIf { it.userId == userId && it.requestedCountry == countries.selected.value }
    }

    /**
     * Olvida la credencial guardada: el siguiente [obtain] la pide al backend.
     */
    fun clearCache() {
        store.remove(KEY_CREDENTIAL)
    }

    /**
     * Emite una credencial nueva para el país seleccionado y la guarda para
     * [cached]. Las llamadas se serializan. Los errores no recuperables se
     * propagan.
     */
    suspend fun obtain(): VpnCredential {
        mutex.withLock {
            val issued = issueForSelectedCountry()
            // Stored only after a successful issue; on failure the previous credential stays.
            store.putString(KEY_CREDENTIAL, client.json.encodeToString(issued))
            return issued
        }
    }

    /**
     * Pide una credencial para el país seleccionado. Si el país no existe, lo
     * anula, recarga el catálogo y pide el país por defecto; si no hay país por
     * defecto y no se eligió ninguno, prueba con el primero disponible. El resto
     * de errores se propagan.
     */
    private suspend fun issueForSelectedCountry(): VpnCredential {
        val requested = countries.selected.value
        return try {
            issueWithRecovery(requested)
        } catch (e: ApiException) {
            when {
                // El país ya no existe: recarga los disponibles, lo olvida y
                // reintenta sin país.
                e.hasCode(CODE_COUNTRY_UNKNOWN) -> {
                    refreshCountries()
                    // Clearing the selection keeps cached() matching, since the retried credential
                    // records a null requestedCountry.
                    countries.select(null)
                    issueWithRecovery(null)
                }
                // No hay país por defecto disponible: recarga los países y se
                // queda con el primero para reintentar.
                e.hasCode(CODE_COUNTRY_NO_DEFAULT) && requested == null -> {
                    refreshCountries()
                    val fallback = countries.firstAvailable()?.code
                    // The credential records requestedCountry as null while asking for the
                    // fallback, so cached() still matches when no country is selected.
                    if (fallback != null) issueWithRecovery(null, country = fallback) else throw e
                }
                else -> throw e
            }
        }
    }

    /** Recarga el catálogo, tolerando que falle la actualización. */
    private suspend fun refreshCountries() {
        try {
            countries.refresh()
        } catch (e: ApiException) {
            // Si falla, se sigue con el catálogo que ya había.
        }
    }

    /**
     * Emite mitigando dos fallas recuperables, una vez cada una: un equipo
     * rechazado (se re-registra y se reintenta) y un reto rechazado (se
     * reintenta). Como mucho [MAX_ATTEMPTS] intentos; los demás errores se
     * propagan.
     */
    private suspend fun issueWithRecovery(
        requestedCountry: String?,
        country: String? = requestedCountry,
    ): VpnCredential {
        var deviceId = devices.ensureRegistered()
        var reRegisteredForRejectedDevice = false
        var reissuedOnSpentChallenge = false

        // Each catch either throws or sets its flag, so at most two failures are absorbed and the
        // third attempt returns or throws; the loop never runs out.
        repeat(MAX_ATTEMPTS) {
            try {
                return issue(deviceId, requestedCountry, country)
            } catch (rejected: DeviceRejected) {
                if (reRegisteredForRejectedDevice) throw rejected.error
                reRegisteredForRejectedDevice = true
                // The re-registered id replaces the old one for the next attempt; a rejected
                // challenge keeps the id and just fetches a new nonce.
                deviceId = devices.reRegister(deviceId)
            } catch (spent: ChallengeRejected) {
                if (reissuedOnSpentChallenge) throw spent.error
                reissuedOnSpentChallenge = true
            }
        }
        error("VPN access: attempts exhausted")
    }

    /** Un intento: reto → firma → acceso. */
    private suspend fun issue(
        deviceId: String,
        requestedCountry: String?,
        country: String?,
    ): VpnCredential {
        // Read on every attempt; NotLoggedInException is not one of the recovered failures and
        // leaves obtain().
        val userId = tokens.userId ?: throw NotLoggedInException()

        val nonce = try {
            api.deviceChallenge(deviceId)
        } catch (e: ApiException) {
            // Only the access call can report an invalid challenge, so this step never yields
            // ChallengeRejected.
            if (e.isDeviceRejected) throw DeviceRejected(e)
            throw e
        }
        val signed = try {
            devices.sign(signedMessage(deviceId, nonce))
        } catch (e: DeviceKeyMissingException) {
            // Clave de hardware que ya no está: se trata como equipo rechazado
            // para que se re-registre con una clave nueva.
            throw DeviceRejected(e)
        }
        val response = try {
            api.vpnAccess(
                deviceId = deviceId,
                nonce = nonce,
                signature = Base64.encodeToString(signed, Base64.NO_WRAP),
                country = country,
            )
        } catch (e: ApiException) {
            if (e.isDeviceRejected) throw DeviceRejected(e)
            if (e.hasCode(CODE_CHALLENGE_INVALID)) throw ChallengeRejected(e)
            throw e
        }

        // Los instantes del servidor se pasan al reloj local restando el desfase.
        val offset = client.serverOffsetMs
        // The offset is subtracted, so with serverOffsetMs = 2000 a server instant of 10_000 ms is
        // stored as 8_000 ms local.
        return VpnCredential(
            userId = userId,
            credentialId = response.credentialId,
            config = response.config,
            nodeName = response.nodeName,
            requestedCountry = requestedCountry,
            country = response.country,
            expiresAt = parseInstant(response.expiresAt) - offset,
            renewAfter = parseInstant(response.renewAfter) - offset,
        )
    }

    /** Equipo revocado, firma inválida o 403 del backend. */
    private val ApiException.isDeviceRejected: Boolean
        get() = hasCode(CODE_DEVICE_REVOKED, CODE_SIGNATURE_INVALID) || status == 403

    /**
     * These wrappers never leave the class: recovery either retries or rethrows the wrapped error.
     */
    private class DeviceRejected(val error: Exception) : Exception(error)
    private class ChallengeRejected(val error: Exception) : Exception(error)

    private companion object {
        const val KEY_CREDENTIAL = "vpn_credential"
        const val MAX_ATTEMPTS = 3
        const val CODE_DEVICE_REVOKED = "device_revoked"
        const val CODE_SIGNATURE_INVALID = "signature_invalid"
        const val CODE_CHALLENGE_INVALID = "challenge_invalid"
        const val CODE_COUNTRY_UNKNOWN = "country_unknown"
        const val CODE_COUNTRY_NO_DEFAULT = "country_no_default"

        /** Mensaje que firma el dispositivo: `vpn-access\n<deviceId>\n<nonce>`. */
        fun signedMessage(deviceId: String, nonce: String): ByteArray =
            "vpn-access\n$deviceId\n$nonce".toByteArray(Charsets.UTF_8)

        /**
         * Requires an ISO-8601 timestamp with an offset; a parse failure is not caught here and
         * leaves obtain().
         */
        fun parseInstant(value: String): Long = OffsetDateTime.parse(value).toInstant().toEpochMilli()
    }
}
