package lat.level.vpn.ui

import lat.level.vpn.App
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

private val ru = Locale("ru")
// Символы валют по ISO-коду; для неизвестных кодов выводится сам код.
private val CURRENCY_SIGNS = mapOf(
    "RUB" to "₽", "USD" to "$", "EUR" to "€", "KZT" to "₸", "BYN" to "Br",
)
private val longDate = DateTimeFormatter.ofPattern("d MMMM yyyy", ru)

/**
 * Разбирает ISO-8601 строку со смещением в `Instant`.
 * Возвращает `null`, если строка `null` или не разбирается.
 */
fun parseInstant(iso: String?): Instant? {
    if (iso == null) return null
    return try {
        // A string without an offset does not parse, so it yields null.
        OffsetDateTime.parse(iso).toInstant()
    } catch (_: DateTimeParseException) {
        null
    }
}

/** "d MMMM yyyy" в системной зоне, либо "—". */
fun formatDate(iso: String?): String {
    val instant = parseInstant(iso)
    if (instant != null) return instant.atZone(ZoneId.systemDefault()).format(longDate)
    return "—"
}

/**
 * Сумма с символом валюты: разделитель разрядов — неразрывный пробел (0xA0),
 * десятичный разделитель — запятая, дробная часть из двух знаков только для
 * нецелых сумм. Без валюты берётся валюта текущего тарифа.
 */
fun formatMoney(value: Double?, currency: String? = null): String {
    if (value == null) return "—"
    // The code is uppercased so that lowercase codes still match the sign map. App.instance is
    // read only when no currency is passed.
    val code = (currency ?: App.instance.appInfo.current.currency).uppercase()
    val symbol = CURRENCY_SIGNS[code] ?: code
    val symbols = DecimalFormatSymbols(ru).apply {
        groupingSeparator = 0xA0.toChar()
        decimalSeparator = ','
    }
    // Whole amounts drop the fraction, so 1500.0 gives "1 500 ₽" and 1500.5 gives "1 500,50 ₽".
    val pattern = if (value % 1.0 == 0.0) "#,##0" else "#,##0.00"
    val formatter = DecimalFormat(pattern, symbols)
    return "${formatter.format(value)}\u00A0$symbol"
}

/** Правило русского множественного числа. */
fun plural(n: Int, one: String, few: String, many: String): String {
    val mod10 = n % 10
    val mod100 = n % 100
    return when {
        // 21 takes one, 11 and 12–14 take many, and negative n always falls to many.
        mod10 == 1 && mod100 != 11 -> one
        mod10 in 2..4 && mod100 !in 10..19 -> few
        else -> many
    }
}

/** → "1 день"/"3 дня"/"5 дней". */
fun pluralDays(n: Int) = "$n " + plural(n, "день", "дня", "дней")

/** → "2 месяца"/"1 месяц"/"5 месяцев". */
fun pluralMonths(n: Int) = "$n " + plural(n, "месяц", "месяца", "месяцев")

/** → "1 страна"/"2 страны"/"5 стран". */
fun pluralCountries(n: Int) = "$n " + plural(n, "страна", "страны", "стран")

/** "HH:MM:SS" для таймера сессии. */
fun formatDuration(seconds: Long): String {
    // Negative input shows as zero, and hours do not wrap, so 90061 gives "25:01:01".
    val s = seconds.coerceAtLeast(0)
    val h = s / 3600
    val m = (s / 60) % 60
    val sec = s % 60
    return String.format("%02d:%02d:%02d", h, m, sec)
}
