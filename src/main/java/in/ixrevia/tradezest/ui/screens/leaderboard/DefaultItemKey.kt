/*
 * Maps every item, including null, to a null key.
 */
package `in`.ixrevia.tradezest.ui.screens.leaderboard

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
