package `in`.ixrevia.tradezest.data.repository

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import org.json.JSONObject

import retrofit2.HttpException

private fun apiErrorMessage(error: Throwable): String {
    // Walks the whole cause chain, since wrapping exceptions can hide the network one; the message
    // checks catch resolver failures thrown as other types.
    val noNetwork = generateSequence(error) { it.cause }.any {
        it is UnknownHostException ||
            it is ConnectException ||
            it is SocketTimeoutException ||
            it.message?.contains("No address associated", true) == true ||
            it.message?.contains("Unable to resolve host", true) == true
    }
    if (noNetwork) {
        return "No internet on this phone. Wi-Fi is on but not connected. " +
            "Join a Wi-Fi network or turn on mobile data."
    }
    if (error !is HttpException) {
        return error.message?.takeIf { it.isNotBlank() } ?: "Request failed"
    }
    val body = error.response()?.errorBody()?.string().orEmpty()
    // Accepts either an errors object, taking the first message of its first field, or a top-level
    // message. Parse failures or blank text give the generic message.
    return runCatching {
        val json = JSONObject(body)
        val errors = json.optJSONObject("errors")
        if (errors != null) {
            errors.optJSONArray(errors.keys().asSequence().firstOrNull())
                ?.optString(0)
        } else {
            json.optString("message")
        }
    }.getOrNull()?.takeIf { it.isNotBlank() } ?: "Request failed"
}

/** Map margin / fund errors to a short message. */
private fun insufficientFundMessage(message: String): String {
    // Case-insensitive substring match; any other message passes through unchanged.
    val lower = message.lowercase()
    return when {
        "insufficient" in lower ||
            "free margin" in lower ||
            "unavailable" in lower -> "Insufficient fund"
        else -> message
    }
}
