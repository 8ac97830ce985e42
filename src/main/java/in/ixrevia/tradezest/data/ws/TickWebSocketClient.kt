/*
 * Keeps a live list of market quotes from two sources at once: a Pusher-protocol WebSocket that
 * pushes tick events, and a poll of the REST quotes endpoint once a second. start opens the socket
 * and launches the poll loop. Socket frames go through handlePusherMessage, which answers pings,
 * subscribes to the private channel (with server-issued auth) or the public one, and parses tick
 * frames. Each tick is emitted on ticks and merged into its quote by applyTick, while each
 * successful poll replaces the whole list. Every write to the quote list runs under this
 * instance's monitor, and connectionState reports which source is feeding it.
 */
package `in`.ixrevia.tradezest.data.ws

import com.google.gson.Gson
import com.google.gson.JsonObject
import `in`.ixrevia.tradezest.data.api.BroadcastAuthRequest
import `in`.ixrevia.tradezest.data.api.NetworkModule
import `in`.ixrevia.tradezest.data.api.QuoteDto
import `in`.ixrevia.tradezest.data.api.TickEventDto
import `in`.ixrevia.tradezest.data.api.TradeZestApi
import `in`.ixrevia.tradezest.data.local.TokenStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.atomic.AtomicBoolean

class TickWebSocketClient(
    private val api: TradeZestApi,
    private val tokenStore: TokenStore,
    private val wsHost: String,
    private val reverbAppKey: String,
) {
    /**
     * SupervisorJob keeps one failing coroutine from cancelling its siblings, such as the poll
     * loop. Dispatchers.IO suits the blocking REST calls made here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val gson = Gson()
    private val client: OkHttpClient = NetworkModule.createWsClient()
    private var webSocket: WebSocket? = null
    private var pollJob: Job? = null
    /**
     * The poll loop and onClosed read this flag to tell whether the client is still meant to run.
     */
    private val started = AtomicBoolean(false)

    private val _quotes = MutableStateFlow<List<QuoteDto>>(emptyList())
    val quotes: StateFlow<List<QuoteDto>> = _quotes.asStateFlow()

    private val _connectionState = MutableStateFlow(ConnectionState.Idle)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /**
     * The 64-slot buffer lets tryEmit succeed without suspending. If collectors fall that far
     * behind, tryEmit returns false and the tick is lost from ticks, although applyTick still
     * merges it.
     */
    private val _ticks = MutableSharedFlow<TickEventDto>(extraBufferCapacity = 64)
    val ticks: SharedFlow<TickEventDto> = _ticks.asSharedFlow()

    enum class ConnectionState {
        Idle,
        Connecting,
        Live,
        Polling,
        Error,
    }

    fun start() {
        // compareAndSet makes repeated calls harmless: a second start while running returns
        // without opening another socket or poll loop.
        if (!started.compareAndSet(false, true)) return
        connectReverb()
        startPollingFallback()
    }

    fun stop() {
        // Clearing the flag first lets the poll loop exit on its next check. It also makes
        // onClosed skip switching to Polling after this deliberate close, which uses the
        // normal-closure code 1000.
        started.set(false)
        pollJob?.cancel()
        pollJob = null
        webSocket?.close(1000, "stop")
        webSocket = null
        _connectionState.value = ConnectionState.Idle
    }

    @Synchronized
    fun seedQuotes(list: List<QuoteDto>) {
        // An empty list is ignored, so an empty seed cannot wipe quotes already shown.
        if (list.isNotEmpty()) {
            _quotes.value = list
        }
    }

    // Polls the REST quotes endpoint every second while started, alongside the socket.
    private fun startPollingFallback() {
        pollJob?.cancel()
        pollJob = scope.launch {
            // Either cancelling pollJob or clearing started ends the loop.
            while (isActive && started.get()) {
                // Any failure in one poll is swallowed, and the loop simply tries again a second
                // later.
                runCatching {
                    val fresh = api.quotes().data.orEmpty()
                    if (fresh.isNotEmpty()) {
                        // Under the same lock as applyTick, so a tick can't write back older quotes.
                        synchronized(this@TickWebSocketClient) { _quotes.value = fresh }
                        // A socket that has reached Live keeps that state, even though polls go on
                        // replacing the list. After onFailure sets Error, the next non-empty poll
                        // moves the state to Polling.
                        if (_connectionState.value != ConnectionState.Live) {
                            _connectionState.value = ConnectionState.Polling
                        }
                    }
                }
                delay(1_000)
            }
        }
    }

    private fun connectReverb() {
        // Without an app key no socket is opened, and the poll loop started next in start is the
        // only source.
        if (reverbAppKey.isBlank()) {
            _connectionState.value = ConnectionState.Polling
            return
        }
        _connectionState.value = ConnectionState.Connecting
        // The query string gives the Pusher protocol version and client details.
        val url = "wss://$wsHost/app/$reverbAppKey?protocol=7&client=android&version=2.0.0&flash=false"
        val request = Request.Builder().url(url).build()
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                handlePusherMessage(webSocket, text)
            }

            // No reconnect happens here; the poll loop keeps the quotes fresh instead.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                _connectionState.value = ConnectionState.Error
            }

            // After stop, started is false, so the state stays Idle.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (started.get()) {
                    _connectionState.value = ConnectionState.Polling
                }
            }

            override fun onOpen(webSocket: WebSocket, response: Response) {
            }
        })
    }

    // Handles Pusher protocol frames; on connect, tries the private channel and falls back to the public one.
    private fun handlePusherMessage(socket: WebSocket, text: String) {
        // Frames that are not JSON objects are dropped silently.
        val root = runCatching { gson.fromJson(text, JsonObject::class.java) }.getOrNull() ?: return
        val event = root.get("event")?.asString.orEmpty()
        when {
            event == "pusher:connection_established" -> {
                _connectionState.value = ConnectionState.Live
                // The data of connection_established arrives as a JSON-encoded string, so it is
                // parsed a second time to reach socket_id.
                val socketId = runCatching {
                    val data = root.get("data")?.asString
                    gson.fromJson(data, JsonObject::class.java).get("socket_id")?.asString
                }.getOrNull()
                if (!socketId.isNullOrBlank()) {
                    // broadcastAuth is a suspending network call, so it runs in scope rather than
                    // on the listener's thread.
                    scope.launch { subscribePrivateMarket(socket, socketId) }
                } else {
                    subscribePublicMarket(socket)
                }
            }
            event == "pusher_internal:subscription_succeeded" -> {
                _connectionState.value = ConnectionState.Live
            }
            event == "pusher:ping" -> {
                socket.send("""{"event":"pusher:pong","data":{}}""")
            }
            // Several event names carry the same tick payload, and all of them are treated alike.
            event == "tick.updated" || event == "MarketTickUpdated" || event == "tick" ||
                event == "App\\Events\\MarketTickUpdated" -> {
                val tick = parseTick(root) ?: return
                // tryEmit is used because this handler cannot suspend.
                _ticks.tryEmit(tick)
                applyTick(tick)
            }
        }
    }

    private suspend fun subscribePrivateMarket(socket: WebSocket, socketId: String) {
        val auth = runCatching {
            // The server signs the socket id and channel name. A failed call or a blank auth falls
            // back to the public channel.
            api.broadcastAuth(BroadcastAuthRequest(socketId, "private-market.ticks")).auth
        }.getOrNull()
        if (auth.isNullOrBlank()) {
            subscribePublicMarket(socket)
            return
        }
        val dataInner = JsonObject().apply {
            addProperty("channel", "private-market.ticks")
            addProperty("auth", auth)
        }
        val msg = JsonObject().apply {
            addProperty("event", "pusher:subscribe")
            // A client's subscribe carries data as an object, as the public subscribe does.
            add("data", dataInner)
        }
        socket.send(gson.toJson(msg))
    }

    private fun subscribePublicMarket(socket: WebSocket) {
        socket.send("""{"event":"pusher:subscribe","data":{"channel":"market.ticks"}}""")
    }

    // The tick payload may arrive either as a JSON-encoded string or as an object.
    private fun parseTick(root: JsonObject): TickEventDto? {
        // For example, data may be the string "{\"token\":\"X\"}" or the object {"token":"X"};
        // both become the same raw JSON text.
        val dataEl = root.get("data") ?: return null
        val raw = when {
            dataEl.isJsonPrimitive && dataEl.asJsonPrimitive.isString -> dataEl.asString
            dataEl.isJsonObject -> dataEl.asJsonObject.toString()
            else -> return null
        }
        // An unparseable payload yields null, and the caller drops the frame.
        return runCatching { gson.fromJson(raw, TickEventDto::class.java) }.getOrNull()
    }

    @Synchronized
    private fun applyTick(tick: TickEventDto) {
        val token = tick.token
        val id = tick.instrumentId
        val current = _quotes.value.toMutableList()
        // instrumentId takes precedence over token. When an id is present but no quote matches it,
        // the token is not tried.
        val index = when {
            id != null -> current.indexOfFirst { it.id == id }
            !token.isNullOrBlank() -> current.indexOfFirst { it.token == token }
            else -> -1
        }
        // A tick for an instrument not in the list is ignored; only seeding and polling add
        // quotes.
        if (index < 0) return
        val existing = current[index]
        val close = tick.close ?: existing.close
        val ltp = tick.ltp ?: existing.ltp
        // When both are known, change is recomputed from ltp and close. For example, ltp 105 and
        // close 100 give change 5 and changePercent 5.0. A close of 0 skips the percentage and
        // keeps the supplied or existing value.
        val change = if (ltp != null && close != null) {
            ltp - close
        } else {
            tick.change ?: existing.change
        }
        val changePercent = if (change != null && close != null && close != 0.0) {
            (change / close) * 100.0
        } else {
            tick.changePercent ?: existing.changePercent
        }
        current[index] = existing.copy(
            ltp = ltp,
            bid = tick.bid ?: existing.bid,
            ask = tick.ask ?: existing.ask,
            open = tick.open ?: existing.open,
            high = sessionHigh(tick.high ?: existing.high, ltp),
            low = sessionLow(tick.low ?: existing.low, ltp),
            close = close,
            change = change,
            changePercent = changePercent,
            isStale = false,
        )
        // Assigning a new list makes the StateFlow publish the update.
        _quotes.value = current
    }

    /**
     * Non-positive values count as missing. For example, high 0 with ltp 101 gives 101, and high
     * 110 with ltp 101 keeps 110. A null or non-positive ltp leaves the high unchanged.
     */
    private fun sessionHigh(current: Double?, ltp: Double?): Double? {
        if (ltp == null || ltp <= 0) return current
        return if (current == null || current <= 0) ltp else maxOf(current, ltp)
    }

    /**
     * Mirrors sessionHigh. For example, low 95 with ltp 101 keeps 95, and low null with ltp 101
     * gives 101.
     */
    private fun sessionLow(current: Double?, ltp: Double?): Double? {
        if (ltp == null || ltp <= 0) return current
        return if (current == null || current <= 0) ltp else minOf(current, ltp)
    }
}
