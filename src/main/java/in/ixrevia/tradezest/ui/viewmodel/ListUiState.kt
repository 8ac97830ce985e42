/*
 * Generic list screen state, starting as loading with no items or error.
 */
package `in`.ixrevia.tradezest.ui.viewmodel

data class ListUiState<T>(
    val loading: Boolean = true,
    val error: String? = null,
    val items: List<T> = emptyList(),
)
