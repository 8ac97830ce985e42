/*
 * Login reply that pairs a token string with its user.
 */
package `in`.ixrevia.tradezest.data.api

data class LoginResponse(
    val token: String,
    val user: UserDto,
)
