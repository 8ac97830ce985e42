/*
 * Turns nullable numbers into display strings, returning "—" for null in all but
 * formatChangeAndPercent and displayFirstName. The DecimalFormat instances at the top are shared
 * by several functions. Other functions build strings with String.format instead.
 */
package `in`.ixrevia.tradezest.ui.components

import java.text.DecimalFormat

private val priceFmt = DecimalFormat("#,##0.00")
/**
 * The part after ';' is the negative subpattern, so -71.95 becomes "-$71.95", while zero takes the
 * positive form "+$0.00".
 */
private val signedFmt = DecimalFormat("+\$#,##0.00;-\$#,##0.00")
private val wholeSignedFmt = DecimalFormat("+\$#,##0;-\$#,##0")

fun formatPrice(value: Double?): String {
    value ?: return "—"
    return "$" + priceFmt.format(value)
}

/** 2dp, no thousands separators */
fun formatOhlPrice(value: Double?): String {
    value ?: return "—"
    // Gives 1234.5 as "$1234.50".
    return "$" + String.format("%.2f", value)
}

/** Signed change % */
fun formatChangePercent(value: Double?): String {
    value ?: return "—"
    return String.format("%+.2f%%", value)
}

/** Change $ and % e.g. -$71.95 (-0.24%) */
fun formatChangeAndPercent(change: Double?, changePercent: Double?): String {
    val changeText = when {
        change == null -> "—"
        // Unlike formatSigned, zero gets no sign ("$0.00"). For inputs -71.95 and -0.24, the
        // function returns "-$71.95 (-0.24%)".
        change > 0 -> String.format("+$%.2f", change)
        change < 0 -> String.format("-$%.2f", kotlin.math.abs(change))
        else -> String.format("$%.2f", change)
    }
    val pctText = when {
        changePercent == null -> "—"
        changePercent > 0 -> String.format("(+%.2f%%)", changePercent)
        else -> String.format("(%.2f%%)", changePercent)
    }
    return "$changeText $pctText"
}

fun formatSigned(value: Double?): String {
    value ?: return "—"
    return signedFmt.format(value)
}

fun formatWholeSigned(value: Double?): String {
    value ?: return "—"
    return wholeSignedFmt.format(value)
}

fun displayFirstName(name: String?, fallback: String? = null): String {
    // Falls back to the trimmed fallback only when the trimmed name is null or blank; if both are
    // empty, the function returns "".
    val source = name?.trim().orEmpty().ifEmpty { fallback?.trim().orEmpty() }
    if (source.isEmpty()) return ""

    val first = source.split(Regex("\\s+"), limit = 2).first()
    return if (first.isEmpty()) first else {
        // Only a lowercase first letter is title-cased, so "  anna marie" gives "Anna" and the
        // rest of the word is left unchanged.
        val initial = if (first.first().isLowerCase()) {
            first.first().titlecase()
        } else {
            first.first().toString()
        }
        initial + first.substring(1)
    }
}

/** Compact form in crores (Cr) and lakhs (L) */
fun formatCompact(value: Double?): String {
    value ?: return "—"
    val abs = kotlin.math.abs(value)
    return when {
        // 25,000,000 gives "2.50Cr" and 250,000 gives "2.50L". Values below 100,000 use grouped
        // two-decimal output with no unit, and the sign is kept throughout.
        abs >= 10_000_000 -> String.format("%.2fCr", value / 10_000_000)
        abs >= 100_000 -> String.format("%.2fL", value / 100_000)
        else -> priceFmt.format(value)
    }
}
