package `in`.ixrevia.tradezest.data.api

/** Account-recovery request identified by email + mobile. */
data class AccountRecoveryRequest(
    val email: String,
    val mobile: String,
)
