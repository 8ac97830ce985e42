package `in`.ixrevia.tradezest.ui.screens.history

/**
 * Enumerates the history period choices with their label text; the enum holds only labels, not
 * date ranges.
 */
internal enum class HistoryPeriod(val label: String) {
    Today("Today"),
    Week("This week (Mon - Sun)"),
    LastWeek("Last week"),
    ThisMonth("This month"),
    LastMonth("Last month"),
    ThreeMonths("Last 3 months"),
    SixMonths("Last 6 months"),
    Year("Last year"),
    Custom("Custom")
}
