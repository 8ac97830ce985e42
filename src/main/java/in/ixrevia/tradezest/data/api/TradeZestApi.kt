package `in`.ixrevia.tradezest.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit contract for the TradeZest backend.
 *
 * Some endpoints wrap their payload in [ApiEnvelope]; others return the body
 * directly and are typed accordingly.
 */
interface TradeZestApi {

    // ─── Authentication ────────────────────────────────────────────────

    /** Returns bare LoginResponse (not enveloped). */
    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    /**
     * Has no declared return type, so Retrofit discards the response body. A non-2xx status still
     * throws HttpException.
     */
    @POST("auth/logout")
    suspend fun logout()

    /**
     * Payload is typed Unit, so callers get only the envelope and read nothing from its data.
     */
    @POST("auth/signup")
    suspend fun signup(@Body body: SignupRequestBody): ApiEnvelope<Unit>

    /**
     * Uses the same request body as recoverUserId.
     */
    @POST("auth/forgot-password")
    suspend fun forgotPassword(@Body body: AccountRecoveryRequest): ApiEnvelope<Unit>

    /**
     * Uses the same request body as forgotPassword.
     */
    @POST("auth/recover-user-id")
    suspend fun recoverUserId(@Body body: AccountRecoveryRequest): ApiEnvelope<Unit>

    /**
     * Payload is typed Unit; only the envelope is read.
     */
    @POST("auth/password")
    suspend fun updatePassword(@Body body: UpdatePasswordRequest): ApiEnvelope<Unit>

    /** Current authenticated user. */
    @GET("auth/me")
    suspend fun me(): UserDto

    // ─── Instruments ───────────────────────────────────────────────────

    /** List or search tradable instruments. */
    @GET("quotes")
    suspend fun quotes(@Query("search") search: String? = null): ApiEnvelope<List<QuoteDto>>

    /** Get the latest snapshot of one instrument. Returns bare QuoteDto. */
    @GET("instruments/{id}")
    suspend fun instrument(@Path("id") id: Long): QuoteDto

    /** Recent OHLC bars for the given interval (default 5m). */
    @GET("instruments/{id}/candles")
    suspend fun candles(
        @Path("id") id: Long,
        @Query("interval") interval: String = "5m"
    ): ApiEnvelope<List<CandleDto>>

    /** Option chain snapshot, optionally for a given expiry. */
    @GET("instruments/{id}/option-chain")
    suspend fun optionChain(
        @Path("id") id: Long,
        @Query("expiry") expiry: String? = null
    ): ApiEnvelope<OptionChainDto>

    // ─── Watchlist ─────────────────────────────────────────────────────

    @POST("watchlist")
    suspend fun addToWatchlist(@Body body: WatchlistMutateRequest): ApiEnvelope<List<QuoteDto>>

    @HTTP(method = "DELETE", path = "watchlist/{id}", hasBody = false)
    suspend fun removeFromWatchlist(@Path("id") id: Long): ApiEnvelope<List<QuoteDto>>

    /**
     * Returns the whole watchlist as a list of quotes.
     */
    @POST("watchlist/reorder")
    suspend fun reorderWatchlist(@Body body: WatchlistReorderRequest): ApiEnvelope<List<QuoteDto>>

    // ─── Trading ───────────────────────────────────────────────────────

    /** Execute an order. Returns the bare PlaceOrderResponse (not enveloped). */
    @POST("orders")
    suspend fun placeOrder(@Body body: PlaceOrderRequest): PlaceOrderResponse

    /**
     * The path id names an order; squareOff's id names a position.
     */
    @POST("orders/{id}/cancel")
    suspend fun cancelOrder(@Path("id") id: Long): ApiEnvelope<Unit>

    /** Open positions. */
    @GET("positions")
    suspend fun positions(): ApiEnvelope<List<PositionDto>>

    /**
     * The path id names a position, not an order.
     */
    @POST("positions/{id}/square-off")
    suspend fun squareOff(@Path("id") id: Long): ApiEnvelope<Unit>

    // ─── Price alerts ──────────────────────────────────────────────────

    @GET("price-alerts")
    suspend fun priceAlerts(): ApiEnvelope<List<PriceAlertDto>>

    /**
     * Returns the whole alert list, not just the created alert.
     */
    @POST("price-alerts")
    suspend fun createPriceAlert(@Body body: CreatePriceAlertRequest): ApiEnvelope<List<PriceAlertDto>>

    /**
     * A DELETE with no body; returns the whole alert list as it stands after the call.
     */
    @HTTP(method = "DELETE", path = "price-alerts/{id}", hasBody = false)
    suspend fun deletePriceAlert(@Path("id") id: Long): ApiEnvelope<List<PriceAlertDto>>

    // ─── History ───────────────────────────────────────────────────────

    /** Past executed trades. */
    @GET("history/trades")
    suspend fun tradeHistory(
        @Query("from") from: String? = null,
        @Query("to") to: String? = null
    ): ApiEnvelope<List<TradeHistoryDto>>

    /** Order history. */
    @GET("history/orders")
    suspend fun orderHistory(
        @Query("from") from: String? = null,
        @Query("to") to: String? = null
    ): ApiEnvelope<List<OrderHistoryDto>>

    // ─── Leaderboard ───────────────────────────────────────────────────

    @GET("leaderboard")
    suspend fun leaderboard(): ApiEnvelope<List<LeaderboardEntryDto>>

    // ─── Broadcasting auth ─────────────────────────────────────────────

    /** Returns the bare BroadcastAuthResponse (not enveloped). */
    @POST("broadcasting/auth")
    suspend fun broadcastAuth(@Body body: BroadcastAuthRequest): BroadcastAuthResponse

    // ─── App version & news ────────────────────────────────────────────

    @GET("app/version")
    suspend fun appVersion(): AppVersionDto

    /** Returns the bare NewsPageDto (not enveloped). */
    @GET("news")
    suspend fun news(@Query("offset") offset: Int = 0): NewsPageDto
}
