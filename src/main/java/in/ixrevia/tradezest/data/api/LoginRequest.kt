package `in`.ixrevia.tradezest.data.api

/** Sign-in credentials: the user ID and its password. */
data class LoginRequest(
    val username: String,
    val password: String,
)
