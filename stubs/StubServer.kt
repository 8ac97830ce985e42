// A STAND-IN for the real TradeZest backend, for local runs and tests; it is not the real backend.
// One HTTPS port on localhost serves the REST API under /api/mobile/v1/ and the Pusher-protocol
// tick socket under /app/<key>. State lives in memory (Market.kt), starts from stubs/seed.json and
// every answer is computed from it. Start: see README ("Backend stand-in"), or StubServer(...).start().
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.security.KeyStore
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sqrt
import kotlin.random.Random
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * The stand-in backend. [start] on a port (0 = free), [reset] to the seed, [movePrice] to move a
 * price now, [walking] false to pause the one-second random walk, [stop] at the end.
 */
class StubServer(
    private val keystore: File,
    var versionCode: Int = 24,
    var versionName: String = "2.5.8",
    private val paceMs: Long = 1_000,
    seedFile: File = File(System.getProperty("stubs.seed", "stubs/seed.json")),
) {
    val appKey = APP_KEY
    private val secret = "stand-in-secret"
    private val gson = Gson()
    private val market = Market(seedFile).apply { reset() }
    private val server = MockWebServer()
    private val sockets = mutableSetOf<PusherSocket>()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-walk").apply { isDaemon = true } }
    private val rnd = Random(7)

    private val version = versionCode to versionName

    @Volatile var walking = true
    val port get() = server.port
    val baseUrl get() = "https://localhost:$port/api/mobile/v1/"
    val wsHost get() = "localhost:$port"

    fun start(port: Int = 0): StubServer {
        val ks = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, PASS) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server.useHttps(ssl.socketFactory, false)
        server.protocolNegotiationEnabled = false
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(market) { answer(request) }
        }
        server.start(port)
        timer.scheduleAtFixedRate({
            runCatching {
                synchronized(market) {
                    if (walking) {
                        market.walk(rnd)
                        market.instruments.values.forEach(::push)
                    }
                    while (server.takeRequest(0, TimeUnit.SECONDS) != null) Unit
                }
            }
        }, paceMs, paceMs, TimeUnit.MILLISECONDS)
        return this
    }

    fun stop() {
        timer.shutdownNow()
        server.shutdown()
    }

    /** Back to the seed (prices, accounts, tokens) and the start version; closes sockets; the walk resumes. */
    fun reset() = synchronized(market) {
        market.reset()
        versionCode = version.first
        versionName = version.second
        sockets.toList().forEach { it.ws?.close(1001, "reset") }
        sockets.clear()
        walking = true
    }

    /** Moves one instrument's price now (fills pending orders, pushes a tick). */
    fun movePrice(instrumentId: Long, ltp: Double) = synchronized(market) {
        market.inst(instrumentId).also { market.move(it, ltp); push(it) }.let { quote(it) }
    }

    // ─── REST ──────────────────────────────────────────────────────────

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        return try {
            when {
                path.startsWith("/app/") -> socket(path.removePrefix("/app/"))
                path.startsWith("/files/") -> file(path.removePrefix("/files/"))
                path.startsWith(API) -> {
                    val body = request.body.readUtf8().takeIf { it.isNotBlank() }
                        ?.let { gson.fromJson(it, JsonObject::class.java) } ?: JsonObject()
                    val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")
                    val p = path.removePrefix(API).trim('/').split('/')
                    json(200, api(request.method!!, p, { url.queryParameter(it) }, body, bearer))
                }
                else -> throw ApiError("Not found.", 404)
            }
        } catch (e: ApiError) {
            json(e.status, e.body)
        }
    }

    private fun api(m: String, p: List<String>, q: (String) -> String?, b: JsonObject, bearer: String?): Any {
        fun s(k: String) = b.get(k)?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
        fun inst() = b.get("instrument_id")?.asLong?.let { market.instruments[it] }
            ?: throw fieldError("instrument_id", "The selected instrument is invalid.")
        when ("$m ${p[0]}/${p.getOrElse(1) { "" }}") {
            "POST auth/login" -> {
                val acc = market.accounts.find { it.username.equals(s("username"), true) && it.password == s("password") }
                    ?: throw ApiError("These credentials do not match our records.")
                if (!acc.active) throw ApiError("Your account is awaiting approval.")
                val token = UUID.randomUUID().toString().replace("-", "")
                market.tokens[token] = acc
                return mapOf("token" to token, "user" to user(acc))
            }
            "POST auth/signup" -> {
                listOf("full_name", "mobile", "email").forEach { if (s(it).isBlank()) throw fieldError(it, "The ${it.replace('_', ' ')} field is required.") }
                if (market.accounts.any { it.seed.email.equals(s("email"), true) }) throw fieldError("email", "The email has already been taken.")
                val id = market.accounts.maxOf { it.id } + 1
                market.accounts += Account(SeedAccount(id, "TZ$id", UUID.randomUUID().toString().take(10), s("full_name"), s("email"), s("mobile"), 100_000.0, 0.0, listOf(1L, 2L, 12L), emptyList())).apply { active = false }
                return envelope(null, "Signup request received. User ID, password and mail verification link will be sent once it is approved.")
            }
            "POST auth/forgot-password", "POST auth/recover-user-id" -> {
                val acc = market.accounts.find { it.seed.email.equals(s("email"), true) && it.seed.mobile == s("mobile") }
                    ?: throw ApiError("No account matches that email and mobile number.")
                if (p[1] == "recover-user-id") {
                    println("stand-in mail to ${acc.seed.email}: your User ID is ${acc.username}")
                    return envelope(null, "Your User ID has been sent to your registered email address.")
                }
                acc.password = "Tmp" + UUID.randomUUID().toString().take(8)
                acc.mustChangePassword = true
                println("stand-in mail to ${acc.seed.email}: temporary password ${acc.password}")
                return envelope(null, "A temporary password was sent to that email. Sign in with that password.")
            }
            "GET app/version" -> return mapOf(
                "version_code" to versionCode,
                "version_name" to versionName,
                "download_url" to "https://localhost:$port/files/tradezest-$versionName.apk",
                "message" to "TradeZest $versionName is available.",
            )
            "GET news/" -> {
                val offset = q("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
                val page = market.seed.news.drop(offset).take(NEWS_PAGE)
                val next = offset + page.size
                return mapOf(
                    "data" to page.map { mapOf("id" to it.id, "title" to it.title, "url" to "https://localhost:$port/files/news-${it.id}.html", "image_url" to "https://localhost:$port/files/news-${it.id}.png") },
                    "next_offset" to next,
                    "has_more" to (next < market.seed.news.size),
                )
            }
        }
        val acc = bearer?.let { market.tokens[it] } ?: throw ApiError("Unauthenticated.", 401)
        val id = p.getOrNull(1)?.toLongOrNull()
        return when ("$m ${p[0]}" + (if (id != null) "/{id}" else p.getOrNull(1)?.let { "/$it" } ?: "") + (p.getOrNull(2)?.let { "/$it" } ?: "")) {
            "POST auth/logout" -> envelope(null, "Logged out.").also { market.tokens.remove(bearer) }
            "GET auth/me" -> user(acc)
            "POST auth/password" -> {
                if (s("current_password") != acc.password) throw fieldError("current_password", "The current password is incorrect.")
                if (s("password").length < 8) throw fieldError("password", "The password must be at least 8 characters.")
                if (s("password") != s("password_confirmation")) throw fieldError("password", "The password confirmation does not match.")
                acc.password = s("password")
                acc.mustChangePassword = false
                envelope(null, "Password updated.")
            }
            "GET quotes" -> envelope(
                (q("search")?.trim()?.takeIf { it.isNotEmpty() }?.let { term ->
                    market.instruments.values.filter { i -> listOf(i.s.symbol, i.s.name, i.s.display, i.s.token, i.s.segment).any { it.contains(term, true) } }
                } ?: acc.watchlist.map { market.inst(it) }).map(::quote),
            )
            "GET instruments/{id}" -> quote(market.inst(id!!))
            "GET instruments/{id}/candles" -> envelope(candles(market.inst(id!!), q("interval") ?: "5m"))
            "GET instruments/{id}/option-chain" -> envelope(optionChain(market.inst(id!!), q("expiry")))
            "POST watchlist" -> {
                val inst = inst()
                if (inst.s.id !in acc.watchlist) acc.watchlist += inst.s.id
                watchlist(acc, "Added to watchlist.")
            }
            "DELETE watchlist/{id}" -> watchlist(acc.apply { watchlist.remove(id!!) }, "Removed from watchlist.")
            "POST watchlist/reorder" -> {
                val ordered = b.getAsJsonArray("ordered_ids")?.map { it.asLong }?.filter { it in acc.watchlist }?.distinct().orEmpty()
                val rest = acc.watchlist - ordered.toSet()
                acc.watchlist.clear()
                acc.watchlist += ordered + rest
                watchlist(acc, "Watchlist reordered.")
            }
            "POST orders" -> {
                val inst = inst()
                val side = s("side").lowercase().takeIf { it == "buy" || it == "sell" } ?: throw fieldError("side", "The side must be buy or sell.")
                val lots = b.get("quantity")?.asInt?.takeIf { it > 0 } ?: throw fieldError("quantity", "The quantity must be at least 1.")
                val type = s("order_type").lowercase().ifBlank { "market" }
                if (type !in listOf("market", "limit", "stop")) throw fieldError("order_type", "The order type must be market, limit or stop.")
                val price = b.get("price")?.asDouble?.takeIf { it > 0 }
                if (type != "market" && price == null) throw fieldError("price", "The price field is required for limit and stop orders.")
                val o = market.placeOrder(acc, inst, side, lots, type, price)
                mapOf("id" to o.id, "status" to o.status, "message" to if (o.status == "filled") "Order filled at ${o.price}." else "Order placed: $type ${o.side} at ${o.price}.")
            }
            "POST orders/{id}/cancel" -> {
                val o = acc.orders.find { it.id == id } ?: throw ApiError("Order not found.", 404)
                if (o.status != "pending") throw ApiError("Only pending orders can be cancelled.")
                o.status = "cancelled"
                envelope(null, "Order cancelled.")
            }
            "GET positions" -> envelope(acc.positions.map(::position))
            "POST positions/{id}/square-off" -> {
                market.squareOff(acc, acc.positions.find { it.id == id } ?: throw ApiError("Position not found.", 404))
                envelope(null, "Position squared off.")
            }
            "GET price-alerts" -> alerts(acc, null)
            "POST price-alerts" -> {
                val inst = inst()
                val targets = b.getAsJsonArray("targets")?.map { it.asDouble }?.filter { it > 0 }.orEmpty()
                if (targets.isEmpty()) throw fieldError("targets", "Enter at least one target price.")
                targets.forEach {
                    acc.alerts += Alert(market.id(), inst, if (it >= inst.ltp) "above" else "below", Math.round(it * 100), s("note").ifBlank { null })
                }
                alerts(acc, "Alert saved.")
            }
            "DELETE price-alerts/{id}" -> {
                if (!acc.alerts.removeIf { it.id == id }) throw ApiError("Alert not found.", 404)
                alerts(acc, "Alert deleted.")
            }
            "GET history/trades" -> envelope(acc.trades.filter { within(it.at, q("from"), q("to")) }.reversed().map {
                mapOf("id" to it.id, "display_name" to it.inst.s.display, "side" to it.side, "quantity" to it.lots.toDouble(), "price" to it.price, "pnl" to money(it.pnl), "closed_at" to it.at.toString())
            })
            "GET history/orders" -> envelope(acc.orders.filter { within(it.at, q("from"), q("to")) }.reversed().map {
                mapOf("id" to it.id, "display_name" to it.inst.s.display, "side" to it.side, "status" to it.status, "lots" to it.lots, "quantity" to (it.lots * it.inst.s.lot).toDouble(), "price" to it.price, "order_type" to it.type, "created_at" to it.at.toString())
            })
            "GET leaderboard" -> envelope(leaderboard(acc))
            "POST broadcasting/auth" -> mapOf("auth" to sign(s("socket_id"), s("channel_name")))
            else -> throw ApiError("Not found.", 404)
        }
    }

    private fun envelope(data: Any?, message: String? = null) = mapOf("data" to data, "message" to message)

    private fun money(v: Double) = Math.round(v * 100) / 100.0

    private fun user(a: Account) = mapOf(
        "id" to a.id, "name" to a.seed.name, "username" to a.username, "email" to a.seed.email,
        "email_verified" to a.seed.emailVerified, "must_change_password" to a.mustChangePassword,
        "balance" to money(a.balance), "available_balance" to money(a.freeMargin),
        "equity" to money(a.balance + a.mtm), "mtm" to money(a.mtm), "credit" to 0.0,
        "weekly_pnl" to money(a.realized + a.mtm), "freeze_weekly_pnl" to false,
        "margin" to money(a.positions.sumOf { it.margin }), "free_margin" to money(a.freeMargin),
    )

    private fun quote(i: Inst) = mapOf(
        "id" to i.s.id, "token" to i.s.token, "exchange_segment" to i.s.segment, "display_name" to i.s.display,
        "symbol" to i.s.symbol, "name" to i.s.name, "ltp" to i.ltp, "bid" to i.bid, "ask" to i.ask,
        "open" to i.open, "high" to i.high, "low" to i.low, "close" to i.s.close,
        "change" to i.round(i.ltp - i.s.close), "change_percent" to money((i.ltp - i.s.close) / i.s.close * 100),
        "is_stale" to false, "product_label" to i.s.product, "lot_size" to i.s.lot, "quotation_units" to i.s.units,
        "margin_percent" to i.s.margin, "listing_kind" to i.s.kind, "has_option_chain" to (i.s.strikeStep != null),
        "instrument_type" to i.s.type,
    )

    private fun watchlist(a: Account, message: String) = envelope(a.watchlist.map { quote(market.inst(it)) }, message)

    private fun alerts(a: Account, message: String?) = envelope(a.alerts.map {
        mapOf("id" to it.id, "instrument_id" to it.inst.s.id, "display_name" to it.inst.s.display, "direction" to it.direction, "target_price_minor" to it.targetMinor, "note" to it.note)
    }, message)

    private fun position(p: Position) = mapOf(
        "id" to p.id, "instrument_id" to p.inst.s.id, "display_name" to p.inst.s.display, "side" to p.side,
        "quantity" to p.lots.toDouble(), "avg_price" to p.inst.round(p.avg), "ltp" to p.mark, "pnl" to money(p.pnl),
        "pnl_percent" to money(p.pnl / (p.avg * p.lots * p.inst.s.units) * 100), "unit_quantity" to p.lots * p.inst.s.lot,
        "lot_size" to p.inst.s.lot, "quotation_units" to p.inst.s.units,
    )

    private fun within(at: Instant, from: String?, to: String?): Boolean {
        fun parse(v: String?, end: Boolean): Instant? = v?.takeIf { it.isNotBlank() }?.let {
            runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull()
                ?: runCatching { LocalDateTime.parse(it).atZone(ZoneId.systemDefault()).toInstant() }.getOrNull()
                ?: runCatching { LocalDate.parse(it.take(10)).let { d -> if (end) d.plusDays(1) else d }.atStartOfDay(ZoneId.systemDefault()).toInstant() }.getOrNull()
        }
        val f = parse(from, false)
        val t = parse(to, true)
        return (f == null || !at.isBefore(f)) && (t == null || at.isBefore(t) || at == t)
    }

    private fun candles(i: Inst, interval: String): List<Map<String, Any>> {
        val n = interval.dropLast(1).toLongOrNull() ?: throw fieldError("interval", "Unknown interval $interval.")
        val sec = n * when (interval.last()) { 'm' -> 60L; 'h' -> 3_600L; 'd' -> 86_400L; 'w' -> 604_800L; else -> throw fieldError("interval", "Unknown interval $interval.") }
        return i.bars.groupBy { it.t / sec }.entries.toList().takeLast(300).map { (k, bars) ->
            mapOf("time" to k * sec, "open" to bars.first().o, "high" to bars.maxOf { it.h }, "low" to bars.minOf { it.l }, "close" to bars.last().c, "volume" to bars.sumOf { it.v })
        }
    }

    private fun optionChain(i: Inst, expiry: String?): Map<String, Any?> {
        val step = i.s.strikeStep ?: throw ApiError("No option chain for this instrument.", 404)
        val first = LocalDate.now().with(TemporalAdjusters.nextOrSame(DayOfWeek.THURSDAY))
        val expiries = (0L..2L).map { first.plusWeeks(it).toString() }
        val exp = expiry?.takeIf { it in expiries } ?: expiries.first()
        val days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(exp)) + 1
        val atm = Math.round(i.ltp / step) * step
        fun leg(k: Double, right: String): Map<String, Any> {
            val intrinsic = max(0.0, if (right == "CE") i.ltp - k else k - i.ltp)
            val ltp = max(0.05, Math.round((intrinsic + i.ltp * 0.004 * sqrt(days.toDouble()) * exp(-abs(k - i.ltp) / (i.ltp * 0.02))) * 20) / 20.0)
            return mapOf(
                "token" to "${i.s.symbol}${exp.replace("-", "")}${k.toLong()}$right", "symbol" to "${i.s.symbol} $exp ${k.toLong()} $right",
                "ltp" to ltp, "bid" to max(0.05, money(ltp - 0.05)), "ask" to money(ltp + 0.05), "oi" to ((k.toLong() * 31 + days * 7 + right.length) % 90_000 + 5_000).toInt(),
            )
        }
        val rows = (-5..5).map { atm + it * step }.map { k ->
            mapOf("strike" to k, "strike_label" to k.toLong().toString(), "is_atm" to (k == atm), "ce" to leg(k, "CE"), "pe" to leg(k, "PE"))
        }
        return mapOf("underlying" to i.s.symbol, "display_name" to i.s.display, "expiry" to exp, "expiries" to expiries, "rows" to rows, "spot" to i.ltp)
    }

    private fun leaderboard(viewer: Account) = market.accounts.filter { it.active }
        .sortedByDescending { it.realized + it.mtm }
        .mapIndexed { n, a ->
            val pnl = a.realized + a.mtm
            mapOf(
                "rank" to n + 1, "user_id" to a.id, "name" to a.seed.name, "username" to a.username,
                "pnl" to money(pnl), "pnl_percent" to money(pnl / a.seed.balance * 100),
                "prize_label" to listOf("₹10,000", "₹5,000", "₹2,500").getOrNull(n), "is_viewer" to (a == viewer),
                "balance_minor" to Math.round(a.realized * 100), "frozen" to false,
                "legs" to a.positions.map {
                    mapOf(
                        "token" to it.inst.s.token, "exchange_segment" to it.inst.s.segment, "quantity" to it.sign * it.lots * it.inst.s.lot,
                        "average_price_minor" to Math.round(it.avg * 100), "lot_size" to it.inst.s.lot,
                        "quotation_units" to it.inst.s.units, "mtm_minor" to Math.round(it.pnl * 100),
                    )
                },
            )
        }

    private fun file(name: String): MockResponse = when {
        name.endsWith(".apk") -> MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
            .setBody(Buffer().write(ByteArray(256 * 1024) { (it % 251).toByte() }))
        name.endsWith(".png") -> MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(Base64.getDecoder().decode(PNG)))
        name.endsWith(".html") -> {
            val item = market.seed.news.find { "news-${it.id}.html" == name } ?: throw ApiError("Not found.", 404)
            MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body><h1>${item.title}</h1><p>Stand-in article.</p></body></html>")
        }
        else -> throw ApiError("Not found.", 404)
    }

    private fun json(status: Int, body: Any) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    // ─── Pusher socket ─────────────────────────────────────────────────

    private fun sign(socketId: String, channel: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        return "$appKey:" + mac.doFinal("$socketId:$channel".toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /**
     * An unknown app key gets a plain HTTP 404 here and the socket is never opened, unlike Pusher,
     * which accepts the WebSocket, sends a pusher:error event with code 4001 (application does not
     * exist) and then closes it.
     */
    private fun socket(key: String): MockResponse =
        if (key != appKey) throw ApiError("Unknown app key.", 404) else MockResponse().withWebSocketUpgrade(PusherSocket())

    private fun push(i: Inst) {
        val tick = gson.toJson(mapOf(
            "instrument_id" to i.s.id, "token" to i.s.token, "exchange_segment" to i.s.segment, "ltp" to i.ltp,
            "bid" to i.bid, "ask" to i.ask, "open" to i.open, "high" to i.high, "low" to i.low, "close" to i.s.close,
            "change" to i.round(i.ltp - i.s.close), "change_percent" to money((i.ltp - i.s.close) / i.s.close * 100),
        ))
        sockets.forEach { s -> s.channels.forEach { s.send("tick.updated", tick, it) } }
    }

    private inner class PusherSocket : WebSocketListener() {
        val id = "${rnd.nextInt(100_000, 999_999)}.${rnd.nextInt(100_000, 999_999)}"
        val channels = mutableSetOf<String>()
        var ws: WebSocket? = null

        fun send(event: String, data: String, channel: String? = null) =
            ws?.send(gson.toJson(mapOf("event" to event, "channel" to channel, "data" to data)))

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(market) {
                ws = webSocket
                sockets += this
                send("pusher:connection_established", gson.toJson(mapOf("socket_id" to id, "activity_timeout" to 30)))
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(market) {
            val msg = runCatching { gson.fromJson(text, JsonObject::class.java) }.getOrNull() ?: return@synchronized
            // A client's event carries data as an object (a string is what servers send).
            val data = msg.get("data") as? JsonObject
            // Only ping, subscribe and unsubscribe are acted on. Any other event, including
            // client-* events on a private channel, is dropped without a reply and never reaches
            // the other sockets, unlike Pusher, which relays client events when the app allows
            // them.
            when (msg.get("event")?.asString) {
                "pusher:ping" -> send("pusher:pong", "{}")
                "pusher:subscribe" -> {
                    val channel = data?.get("channel")?.asString.orEmpty()
                    // Only these two channel names can be subscribed, and any other name is
                    // refused with an error, unlike Pusher, which accepts a subscription to any
                    // well-formed public channel name and also supports presence channels.
                    if (channel !in listOf("market.ticks", "private-market.ticks") ||
                        (channel.startsWith("private-") && data?.get("auth")?.asString != sign(id, channel))
                    ) {
                        webSocket.send(gson.toJson(mapOf("event" to "pusher:error", "data" to mapOf("code" to 4009, "message" to "Subscription to $channel refused."))))
                    } else {
                        channels += channel
                        send("pusher_internal:subscription_succeeded", "{}", channel)
                    }
                }
                "pusher:unsubscribe" -> channels.remove(data?.get("channel")?.asString)
            }
            Unit
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = synchronized(market) { sockets -= this; Unit }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = synchronized(market) { sockets -= this; Unit }
    }

    companion object {
        const val APP_KEY = "tradezest-local"
        private const val API = "/api/mobile/v1/"
        private const val NEWS_PAGE = 3
        private val PASS = "changeit".toCharArray()
        private const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
    }
}

/**
 * Standalone start: `[port] [--version-code N] [--version-name X] [--pace-ms N]`.
 * Uses target/test-tls.p12 (made with keytool when missing; password changeit).
 */
fun main(args: Array<String>) {
    val opt = { name: String -> args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) } }
    val port = args.firstOrNull()?.toIntOrNull() ?: 8443
    val ks = File("target/test-tls.p12")
    if (!ks.exists()) {
        ks.parentFile.mkdirs()
        ProcessBuilder(
            "keytool", "-genkeypair", "-noprompt", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
            "-keystore", ks.path, "-storepass", "changeit", "-keypass", "changeit",
        ).inheritIO().start().waitFor()
    }
    val server = StubServer(
        ks,
        versionCode = opt("--version-code")?.toInt() ?: 24,
        versionName = opt("--version-name") ?: "2.5.8",
        paceMs = opt("--pace-ms")?.toLong() ?: 1_000,
    ).start(port)
    println("TradeZest backend stand-in (not the real backend)")
    println("API base URL: ${server.baseUrl}")
    println("WS host:      ${server.wsHost}   app key: ${server.appKey}")
    println("Sign in as TZ1001 / Stand-in@123; trust store: ${ks.absolutePath} (changeit)")
    Thread.currentThread().join()
}
