package `in`.ixrevia.tradezest.ui.screens.history

/**
 * Two history tabs, each pairing a capitalised title with its lowercase noun form.
 */
internal enum class HistoryTab(val label: String, val emptyNoun: String) { Deals("Deals", "deals"), Orders("Orders", "orders") }
