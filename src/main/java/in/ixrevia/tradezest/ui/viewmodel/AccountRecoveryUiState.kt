/*
 * Immutable snapshot of the account recovery form: its inputs, a progress flag, and outcome
 * messages.
 */
package `in`.ixrevia.tradezest.ui.viewmodel

data class AccountRecoveryUiState(
    val email: String = "",
    val mobile: String = "",
    val loading: Boolean = false,
    val status: String? = null,
    val error: String? = null
)
