/*
 * Requests focus through the given requester from a suspending context.
 */
package `in`.ixrevia.tradezest.ui.screens.quotes

import androidx.compose.ui.focus.FocusRequester

private suspend fun requestSearchFocus(focus: FocusRequester) {
    focus.requestFocus()
}
