/*
 * Stores chart settings (interval, indicator set, line-chart and compact-quote flags) in a private
 * preferences file. Readers take the caller's allowed values and a fallback, so a stored value
 * that is no longer valid is ignored.
 */
package `in`.ixrevia.tradezest.data.local

import android.content.Context

class ChartPreferences(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("tradezest_chart", Context.MODE_PRIVATE)

    /**
     * Returns fallback when nothing is stored or when the stored interval is not in allowed.
     */
    fun interval(allowed: Collection<String>, fallback: String): String =
        prefs.getString(KEY_INTERVAL, null)?.takeIf { it in allowed } ?: fallback

    fun saveInterval(interval: String) {
        prefs.edit().putString(KEY_INTERVAL, interval).apply()
    }

    /**
     * Only a missing key yields fallback. A stored list whose entries all fall outside allowed
     * comes back as an empty set.
     */
    fun indicators(allowed: Collection<String>, fallback: Set<String>): Set<String> {
        val raw = prefs.getString(KEY_INDICATORS, null) ?: return fallback
        // For example, stored "rsi,macd,foo" with allowed {rsi, macd} reads back as {rsi, macd}.
        return raw.split(',')
            .filter { it in allowed }
            .toSet()
    }

    /**
     * Ids are joined with commas, so an id that holds a comma would be read back by indicators as
     * separate pieces.
     */
    fun saveIndicators(ids: Set<String>) {
        prefs.edit().putString(KEY_INDICATORS, ids.joinToString(",")).apply()
    }

    fun lineChart(): Boolean = prefs.getBoolean(KEY_LINE_CHART, false)

    fun saveLineChart(line: Boolean) {
        prefs.edit().putBoolean(KEY_LINE_CHART, line).apply()
    }

    fun quoteCompact(): Boolean = prefs.getBoolean(KEY_QUOTE_COMPACT, false)

    fun saveQuoteCompact(compact: Boolean) {
        prefs.edit().putBoolean(KEY_QUOTE_COMPACT, compact).apply()
    }

    private companion object {
        const val KEY_INTERVAL = "interval"
        const val KEY_INDICATORS = "indicators"
        const val KEY_LINE_CHART = "line_chart"
        const val KEY_QUOTE_COMPACT = "quote_compact"
    }
}
