/*
 * Defines six main tabs, each pairing a navigation route key with its display label.
 */
package `in`.ixrevia.tradezest.ui.navigation

enum class MainTab(val route: String, val label: String) {
    Watchlist("watchlist", "Watchlist"),
    Signal("signal", "Signal"),
    Position("position", "Position"),
    News("news", "News"),
    History("history", "History"),
    Profile("profile", "Profile"),
}
