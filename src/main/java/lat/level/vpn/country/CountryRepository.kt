/*
 * Keeps the country list from VpnApi and the user's selected country code. The code is read from
 * SecureStore at construction and written back on each select, so the choice survives restarts.
 * The lookup helpers search only the list from the last refresh and return null before one has
 * run.
 */
package lat.level.vpn.country

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import lat.level.vpn.api.Country
import lat.level.vpn.api.VpnApi
import lat.level.vpn.storage.SecureStore

class CountryRepository(
    private val api: VpnApi,
    private val store: SecureStore,
) {

    companion object { private const val KEY_SELECTED = "selected_country" }

    private val _countries = MutableStateFlow<List<Country>>(emptyList())
    val countries: StateFlow<List<Country>> = _countries

    private val _selected = MutableStateFlow<String?>(store.getString(KEY_SELECTED))
    val selected: StateFlow<String?> = _selected

    suspend fun refresh(): List<Country> {
        val list = api.countries()
        _countries.value = list
        return list
    }

    fun select(code: String?) {
        // Null removes the saved key instead of storing a value, so the next start reads null
        // again.
        if (code == null) store.remove(KEY_SELECTED) else store.putString(KEY_SELECTED, code)
        _selected.value = code
    }

    fun find(code: String?): Country? =
        code?.let { c -> _countries.value.firstOrNull { it.code == c } }

    fun default(): Country? = _countries.value.firstOrNull { it.isDefault }

    // A country whose availability is unknown counts as available.
    fun firstAvailable(): Country? = _countries.value.firstOrNull { it.available != false }
}
