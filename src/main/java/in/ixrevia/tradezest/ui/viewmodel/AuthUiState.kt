/*
 * Immutable login screen state: entered credentials, a progress flag, error and password notices,
 * and the returned user.
 */
package `in`.ixrevia.tradezest.ui.viewmodel

import `in`.ixrevia.tradezest.data.api.UserDto

data class AuthUiState(
    val loading: Boolean = false,
    val username: String = "",
    val password: String = "",
    val error: String? = null,
    val passwordNotice: String? = null,
    val user: UserDto? = null,
    val loggedIn: Boolean = false
)
