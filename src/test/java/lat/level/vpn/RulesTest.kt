/*
 * Checks pure rules without Android: compareVersions from the version gate and the formatters for
 * money, Russian plurals of days, durations, timestamps and dates. Each assertion pairs an input
 * with the exact expected text, including edge inputs such as negative seconds, a missing offset
 * or an unparseable value.
 */
package lat.level.vpn

import java.util.TimeZone
import lat.level.vpn.appinfo.AppInfoRepository.Companion.compareVersions
import lat.level.vpn.ui.formatDate
import lat.level.vpn.ui.formatDuration
import lat.level.vpn.ui.formatMoney
import lat.level.vpn.ui.parseInstant
import lat.level.vpn.ui.pluralDays
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The version gate and the formatting rules in ui/Format.kt. */
class RulesTest {
    @Test
    fun versionsCompareByNumericParts() {
        // Parts compare as numbers and missing parts count as 0: 1.2 equals 1.2.0, 10 is above 9,
        // 1.0 is below 1.0.1, and the non-numeric "x" counts like 0.
        assertEquals(0, compareVersions("1.2", "1.2.0"))
        assertTrue(compareVersions("1.10", "1.9") > 0)
        assertTrue(compareVersions("1.0", "1.0.1") < 0)
        assertEquals(0, compareVersions("1.x", "1.0"))
    }

    @Test
    fun moneyGroupsWithNoBreakSpaceAndShowsCentsOnlyWhenThere() {
        // Thousands are grouped with a no-break space and cents appear only when non-zero; RUB and
        // usd (any case) become symbols, an unknown code is shown as it is, and null gives a dash.
        assertEquals("1\u00A0500\u00A0₽", formatMoney(1500.0, "RUB"))
        assertEquals("1\u00A0500,50\u00A0$", formatMoney(1500.5, "usd"))
        assertEquals("10\u00A0XYZ", formatMoney(10.0, "XYZ"))
        assertEquals("—", formatMoney(null, "RUB"))
    }

    @Test
    fun russianPluralForms() {
        // Endings in 1 take "день" and 2–4 take "дня", except 11–14, which like 5 and up take
        // "дней"; so 21 gives "день" but 111 gives "дней".
        assertEquals(
            listOf("1 день", "2 дня", "5 дней", "11 дней", "12 дней", "21 день", "22 дня", "111 дней"),
            listOf(1, 2, 5, 11, 12, 21, 22, 111).map(::pluralDays),
        )
    }

    @Test
    fun durationsAndDates() {
        // Negative seconds clamp to zero, and hours don't wrap at 24: 90061 s is 25 h 1 min 1 s.
        assertEquals("00:00:00", formatDuration(-5))
        assertEquals("25:01:01", formatDuration(90061))
        // A timestamp without an offset doesn't parse.
        assertNull(parseInstant("2026-03-08T12:00:00"))
        assertEquals("—", formatDate("yesterday"))
        val zone = TimeZone.getDefault()
        try {
            // Dates are formatted in the default zone: 23:30 at +03:00 is 20:30 UTC, still the
            // same day; the finally block restores the zone for other tests.
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
            assertEquals("8 марта 2026", formatDate("2026-03-08T23:30:00+03:00"))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
