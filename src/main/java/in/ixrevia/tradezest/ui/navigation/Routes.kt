/*
 * Holds navigation route strings; brace patterns declare placeholders that the helper functions
 * fill with concrete values.
 */
package `in`.ixrevia.tradezest.ui.navigation

object Routes {
    const val Splash = "splash"
    const val Login = "login"
    const val Signup = "signup"
    const val ForgotPassword = "forgot-password"
    const val RecoverUserId = "recover-user-id"
    const val Main = "main"
    const val InstrumentDetail = "instrument/{id}"
    const val Chart = "chart/{id}"
    const val Trade = "trade/{id}?side={side}"
    const val Leaderboard = "leaderboard"

    fun instrument(id: Long) = "instrument/$id"
    fun chart(id: Long) = "chart/$id"
    /**
     * Side defaults to buy, so trade(7) yields trade/7?side=buy.
     */
    fun trade(id: Long, side: String = "buy") = "trade/$id?side=$side"
}
