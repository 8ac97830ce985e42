package `in`.ixrevia.tradezest.data.repository

import `in`.ixrevia.tradezest.data.api.AccountRecoveryRequest
import `in`.ixrevia.tradezest.data.api.AppVersionDto
import `in`.ixrevia.tradezest.data.api.CandleDto
import `in`.ixrevia.tradezest.data.api.CreatePriceAlertRequest
import `in`.ixrevia.tradezest.data.api.LeaderboardEntryDto
import `in`.ixrevia.tradezest.data.api.LoginRequest
import `in`.ixrevia.tradezest.data.api.NewsItemDto
import `in`.ixrevia.tradezest.data.api.NewsPageDto
import `in`.ixrevia.tradezest.data.api.OptionChainDto
import `in`.ixrevia.tradezest.data.api.OrderHistoryDto
import `in`.ixrevia.tradezest.data.api.PlaceOrderRequest
import `in`.ixrevia.tradezest.data.api.PlaceOrderResponse
import `in`.ixrevia.tradezest.data.api.PositionDto
import `in`.ixrevia.tradezest.data.api.PriceAlertDto
import `in`.ixrevia.tradezest.data.api.QuoteDto
import `in`.ixrevia.tradezest.data.api.SignupRequestBody
import `in`.ixrevia.tradezest.data.api.TradeHistoryDto
import `in`.ixrevia.tradezest.data.api.TradeZestApi
import `in`.ixrevia.tradezest.data.api.UpdatePasswordRequest
import `in`.ixrevia.tradezest.data.api.UserDto
import `in`.ixrevia.tradezest.data.api.WatchlistMutateRequest
import `in`.ixrevia.tradezest.data.api.WatchlistReorderRequest
import `in`.ixrevia.tradezest.data.local.TokenStore
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import org.json.JSONObject

import retrofit2.HttpException

/**
 * Builds the user-facing text for a failed call. Network failures anywhere in the cause chain come
 * first, then the message of a non-HTTP error, then the message in an HTTP error body. Anything
 * else gives "Request failed".
 */
private fun apiErrorMessage(error: Throwable): String {
    // Walks the error and each of its causes, so a network failure wrapped by another exception is
    // still found.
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
    // Reads the error body as text. A missing body gives an empty string, which fails to parse
    // below.
    val body = error.response()?.errorBody()?.string().orEmpty()
    // A body that is not JSON makes the parse throw, and the result then falls back to "Request
    // failed".
    return runCatching {
        val json = JSONObject(body)
        val errors = json.optJSONObject("errors")
        if (errors != null) {
            // Takes the first message under the first field, so
            // {"errors":{"email":["taken","short"]}} gives "taken".
            errors.optJSONArray(errors.keys().asSequence().firstOrNull())
                ?.optString(0)
        } else {
            // A missing message field gives an empty string, which the blank check turns into
            // "Request failed".
            json.optString("message")
        }
    }.getOrNull()?.takeIf { it.isNotBlank() } ?: "Request failed"
}

/** Map margin / fund errors to a short message. */
private fun insufficientFundMessage(message: String): String {
    // The match ignores case, so "Free Margin too low" becomes "Insufficient fund"; other text
    // passes through unchanged.
    val lower = message.lowercase()
    return when {
        "insufficient" in lower ||
            "free margin" in lower ||
            "unavailable" in lower -> "Insufficient fund"
        else -> message
    }
}

/**
 * Turns each TradeZestApi call into a Result and keeps session data in TokenStore. Login, signup,
 * password and recovery calls, cancelOrder and placeOrder fail with an IllegalStateException whose
 * message comes from apiErrorMessage and whose cause is the original error. The other calls return
 * the raw exception as the failure. Session calls must run in order: login stores the token that
 * isLoggedIn checks, and logout clears it.
 */
class TradeZestRepository(
    private val api: TradeZestApi,
    private val tokenStore: TokenStore,
) {
    /**
     * True for an in-memory session token as well as a stored one.
     */
    val isLoggedIn: Boolean
        get() = !tokenStore.getToken().isNullOrBlank()

    fun savedUsername(): String = tokenStore.savedUsername()

    fun savedPassword(): String = tokenStore.savedPassword()

    /**
     * Makes no network call when a token is held. Otherwise it logs in again with the saved
     * credentials, which stores the new token and the password.
     */
    suspend fun restoreSession(): Boolean {
        if (isLoggedIn) return true
        val username = savedUsername()
        val password = savedPassword()
        if (username.isBlank() || password.isBlank()) return false
        return login(username, password).isSuccess
    }

    /**
     * The inner runCatching rewrites the error into a readable message, and the outer one turns
     * that throw into Result.failure.
     */
    suspend fun login(username: String, password: String, persist: Boolean = true): Result<UserDto> =
        runCatching {
            runCatching {
                val response = api.login(LoginRequest(username.trim(), password))
                // A kept login stores the token, username and password. An unkept one holds only
                // the token in memory and saves no credentials.
                if (persist) {
                    tokenStore.saveLogin(username.trim(), password, response.token)
                } else {
                    tokenStore.saveToken(response.token, persist = false)
                }
                response.user
            }.getOrElse { error ->
                throw IllegalStateException(apiErrorMessage(error), error)
            }
        }

    suspend fun signup(
        fullName: String,
        mobile: String,
        email: String,
        referral: String?,
    ): Result<String> = runCatching {
        runCatching {
            // A blank or whitespace-only referral is sent as null.
            val trimmedReferral = referral?.trim()?.takeIf { it.isNotBlank() }
            val envelope = api.signup(
                SignupRequestBody(
                    fullName = fullName.trim(),
                    mobile = mobile.trim(),
                    email = email.trim(),
                    referral = trimmedReferral,
                ),
            )
            // When the server returns no message, the fixed text below is shown.
            envelope.message
                ?: "User ID, password and mail verification link have been sent to you."
        }.getOrElse { error ->
            throw IllegalStateException(apiErrorMessage(error), error)
        }
    }

    // A failed server logout is ignored; the local session is cleared either way.
    suspend fun logout(): Result<Unit> = runCatching {
        // The server error is dropped; the result is success unless tokenStore.clear throws.
        runCatching { api.logout() }
        tokenStore.clear()
    }

    suspend fun me(): Result<UserDto> = runCatching {
        // Keeps the stored username in step with the server. A blank or null username is not
        // saved.
        api.me().also { user ->
            user.username?.let { tokenStore.saveUsername(it) }
        }
    }

    suspend fun updatePassword(
        current: String,
        next: String,
        confirm: String,
    ): Result<Unit> = runCatching {
        runCatching {
            api.updatePassword(
                UpdatePasswordRequest(current, next, confirm),
            )
            // Runs only after the server accepts the change, so a failed update leaves the saved
            // password as it was. During an unkept session it saves nothing.
            tokenStore.savePassword(next)
        }.getOrElse { error ->
            throw IllegalStateException(apiErrorMessage(error), error)
        }
    }

    suspend fun forgotPassword(email: String, mobile: String): Result<String> = runCatching {
        runCatching {
            val envelope = api.forgotPassword(
                AccountRecoveryRequest(
                    email = email.trim(),
                    mobile = mobile.trim(),
                ),
            )
            envelope.message
                ?: "A temporary password was sent to that email. Sign in with that password."
        }.getOrElse { error ->
            throw IllegalStateException(apiErrorMessage(error), error)
        }
    }

    suspend fun appVersion(): Result<AppVersionDto> = runCatching {
        api.appVersion()
    }

    suspend fun recoverUserId(email: String, mobile: String): Result<String> = runCatching {
        runCatching {
            val envelope = api.recoverUserId(
                AccountRecoveryRequest(
                    email = email.trim(),
                    mobile = mobile.trim(),
                ),
            )
            envelope.message
                ?: "Your User ID has been sent to your registered email address."
        }.getOrElse { error ->
            throw IllegalStateException(apiErrorMessage(error), error)
        }
    }

    suspend fun cancelOrder(id: Long): Result<Unit> = runCatching {
        // The response is discarded so that only success or failure is reported.
        runCatching { api.cancelOrder(id); Unit }.getOrElse { error ->
            throw IllegalStateException(apiErrorMessage(error), error)
        }
    }

    suspend fun quotes(search: String? = null): Result<List<QuoteDto>> = runCatching {
        // A blank search is sent as null rather than as an empty filter.
        api.quotes(search?.takeIf { it.isNotBlank() }).data.orEmpty()
    }

    /**
     * Each watchlist change returns the updated list from the server. A null list becomes empty.
     */
    suspend fun addToWatchlist(instrumentId: Long): Result<List<QuoteDto>> = runCatching {
        api.addToWatchlist(WatchlistMutateRequest(instrumentId)).data.orEmpty()
    }

    suspend fun removeFromWatchlist(instrumentId: Long): Result<List<QuoteDto>> = runCatching {
        api.removeFromWatchlist(instrumentId).data.orEmpty()
    }

    suspend fun reorderWatchlist(orderedIds: List<Long>): Result<List<QuoteDto>> = runCatching {
        api.reorderWatchlist(WatchlistReorderRequest(orderedIds)).data.orEmpty()
    }

    suspend fun instrument(id: Long): Result<QuoteDto> = runCatching {
        api.instrument(id)
    }

    suspend fun candles(id: Long, interval: String = "5m"): Result<List<CandleDto>> = runCatching {
        api.candles(id, interval).data.orEmpty()
    }

    suspend fun positions(): Result<List<PositionDto>> = runCatching {
        api.positions().data.orEmpty()
    }

    suspend fun tradeHistory(from: String? = null, to: String? = null): Result<List<TradeHistoryDto>> = runCatching {
        api.tradeHistory(from, to).data.orEmpty()
    }

    suspend fun orderHistory(from: String? = null, to: String? = null): Result<List<OrderHistoryDto>> = runCatching {
        api.orderHistory(from, to).data.orEmpty()
    }

    suspend fun leaderboard(): Result<List<LeaderboardEntryDto>> = runCatching {
        api.leaderboard().data.orEmpty()
    }

    /**
     * Returns only the items, while newsPage returns the whole page for the same offset.
     */
    suspend fun news(offset: Int = 0): Result<List<NewsItemDto>> = runCatching {
        api.news(offset).data.orEmpty()
    }

    suspend fun newsPage(offset: Int = 0): Result<NewsPageDto> = runCatching {
        api.news(offset)
    }

    suspend fun optionChain(id: Long, expiry: String? = null): Result<OptionChainDto> = runCatching {
        // Null chain data becomes a failure rather than an empty chain.
        api.optionChain(id, expiry).data ?: error("Option chain is empty")
    }

    suspend fun priceAlerts(): Result<List<PriceAlertDto>> = runCatching {
        api.priceAlerts().data.orEmpty()
    }

    suspend fun createPriceAlert(instrumentId: Long, targets: List<Double>, note: String? = null): Result<List<PriceAlertDto>> = runCatching {
        api.createPriceAlert(CreatePriceAlertRequest(instrumentId, targets, note)).data.orEmpty()
    }

    suspend fun deletePriceAlert(id: Long): Result<List<PriceAlertDto>> = runCatching {
        api.deletePriceAlert(id).data.orEmpty()
    }

    suspend fun squareOff(id: Long): Result<Unit> = runCatching {
        api.squareOff(id)
    }

    suspend fun placeOrder(request: PlaceOrderRequest): Result<PlaceOrderResponse> = runCatching {
        // The error text first goes through apiErrorMessage, and margin or fund wording is then
        // shortened to "Insufficient fund".
        runCatching { api.placeOrder(request) }.getOrElse { error ->
            throw IllegalStateException(insufficientFundMessage(apiErrorMessage(error)), error)
        }
    }
}
