package `in`.ixrevia.tradezest.data.api

/** Backend envelope: `{ data: ..., message: "..." }`. */
data class ApiEnvelope<T>(
    val data: T? = null,
    val message: String? = null,
)
