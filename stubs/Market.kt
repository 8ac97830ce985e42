package stubs

import com.google.gson.Gson
import java.io.File
import java.time.Instant
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.random.Random

// In-memory state of the stand-in (see StubServer.kt): instruments with moving prices and a price
// history, accounts with watchlists, orders, positions, trades and alerts. Callers hold the lock.

class SeedInstrument(
    val id: Long, val token: String, val segment: String, val symbol: String, val name: String,
    val display: String, val kind: String, val type: String, val product: String, val close: Double,
    val lot: Int, val units: Int, val margin: Double, val tick: Double, val spread: Double,
    val vol: Double, val strikeStep: Double?,
)

class SeedPosition(val instrument: Long, val side: String, val lots: Int, val avg: Double)

class SeedAccount(
    val id: Long, val username: String, val password: String, val name: String, val email: String,
    val mobile: String, val balance: Double, val realized: Double, val watchlist: List<Long>,
    val positions: List<SeedPosition>, val emailVerified: Boolean = false,
)

class SeedNews(val id: String, val title: String)

class Seed(val instruments: List<SeedInstrument>, val accounts: List<SeedAccount>, val news: List<SeedNews>)

/** One OHLC bar of the price history; [t] is the bar's start in epoch seconds. */
class Bar(val t: Long, var o: Double, var h: Double, var l: Double, var c: Double, var v: Double)

class Inst(val s: SeedInstrument, now: Long) {
    var ltp = s.close
    var open = s.close
    var high = s.close
    var low = s.close
    val bars = ArrayList<Bar>()
    val bid get() = round(ltp - s.spread / 2)
    val ask get() = round(ltp + s.spread / 2)

    init {
        // A walk backwards from the seed close: hourly bars for 60 days, then minute bars for a day.
        val rnd = Random(s.id)
        val times = (1..1440).map { now / 60 * 60 - 86_400 - it * 3_600L }.reversed() +
            (1439 downTo 0).map { now / 60 * 60 - it * 60L }
        var p = s.close
        val closes = times.reversed().map { t ->
            p.also { p *= 1 + s.vol * (if (t < now - 86_400) 8 else 1) * rnd.nextDouble(-2.0, 2.0) }
        }.reversed()
        var prev = closes.first()
        times.forEachIndexed { i, t ->
            val c = closes[i]
            val wick = abs(c - prev) * rnd.nextDouble(0.1, 0.6)
            bars += Bar(t, round(prev), round(max(prev, c) + wick), round(min(prev, c) - wick), round(c), rnd.nextDouble(10.0, 500.0).roundToLong().toDouble())
            prev = c
        }
    }

    fun round(price: Double) = Math.round((price / s.tick).roundToLong() * s.tick * 10_000) / 10_000.0

    fun move(price: Double, nowSec: Long) {
        ltp = round(price)
        high = max(high, ltp)
        low = min(low, ltp)
        val t = nowSec / 60 * 60
        val last = bars.last()
        if (last.t == t) {
            last.h = max(last.h, ltp); last.l = min(last.l, ltp); last.c = ltp; last.v += 1.0
        } else {
            bars += Bar(t, last.c, max(last.c, ltp), min(last.c, ltp), ltp, 1.0)
        }
    }
}

class Position(val id: Long, val inst: Inst, val side: String, var lots: Int, var avg: Double) {
    val sign get() = if (side == "buy") 1 else -1
    val mark get() = if (inst.s.segment == "BINANCE") inst.ltp else if (side == "buy") inst.bid else inst.ask
    val pnl get() = (mark - avg) * sign * lots * inst.s.units
    val margin get() = avg * lots * inst.s.units * inst.s.margin / 100
}

class Order(
    val id: Long, val inst: Inst, val side: String, val lots: Int, val type: String,
    var price: Double?, var status: String, val at: Instant,
)

class Trade(val id: Long, val inst: Inst, val side: String, val lots: Int, val price: Double, val pnl: Double, val at: Instant)

class Alert(val id: Long, val inst: Inst, val direction: String, val targetMinor: Long, val note: String?)

class Account(val seed: SeedAccount) {
    val id = seed.id
    var username = seed.username
    var password = seed.password
    var balance = seed.balance
    var realized = seed.realized
    var mustChangePassword = false
    var active = true
    val watchlist = seed.watchlist.toMutableList()
    val positions = mutableListOf<Position>()
    val orders = mutableListOf<Order>()
    val trades = mutableListOf<Trade>()
    val alerts = mutableListOf<Alert>()
    val mtm get() = positions.sumOf { it.pnl }
    val freeMargin get() = balance + mtm - positions.sumOf { it.margin }
}

class ApiError(val status: Int, val body: Map<String, Any>) : Exception() {
    constructor(message: String, status: Int = 422) : this(status, mapOf("message" to message))
}

fun fieldError(field: String, message: String) = ApiError(422, mapOf("message" to message, "errors" to mapOf(field to listOf(message))))

class Market(private val seedFile: File) {
    lateinit var seed: Seed
    val instruments = LinkedHashMap<Long, Inst>()
    val accounts = mutableListOf<Account>()
    val tokens = HashMap<String, Account>()
    private var nextId = 5000L

    fun id() = nextId++

    fun reset() {
        seed = Gson().fromJson(seedFile.readText(), Seed::class.java)
        val now = Instant.now().epochSecond
        instruments.clear()
        seed.instruments.forEach { instruments[it.id] = Inst(it, now) }
        accounts.clear()
        tokens.clear()
        nextId = 5000L
        seed.accounts.forEach { a ->
            accounts += Account(a).apply {
                a.positions.forEach { positions += Position(id(), inst(it.instrument), it.side, it.lots, it.avg) }
            }
        }
    }

    fun inst(id: Long) = instruments[id] ?: throw ApiError("Instrument not found.", 404)

    /** Moves one price, then fills the pending orders it reaches. */
    fun move(inst: Inst, price: Double) {
        inst.move(price, Instant.now().epochSecond)
        for (acc in accounts) {
            acc.orders.filter { it.status == "pending" && it.inst == inst }.forEach { o ->
                val px = if (o.side == "buy") inst.ask else inst.bid
                val limit = o.price ?: return@forEach
                val reached = when (o.type) {
                    "limit" -> if (o.side == "buy") px <= limit else px >= limit
                    else -> if (o.side == "buy") px >= limit else px <= limit
                }
                if (reached) {
                    o.status = runCatching { fill(acc, inst, o.side, o.lots, px); "filled" }.getOrDefault("rejected")
                    o.price = px
                }
            }
        }
    }

    fun walk(rnd: Random) = instruments.values.forEach { move(it, it.ltp * (1 + it.s.vol * rnd.nextDouble(-1.5, 1.5))) }

    /** Fills [lots] at [price]: adds to a same-side position, or closes the opposite one first. */
    fun fill(acc: Account, inst: Inst, side: String, lots: Int, price: Double) {
        val pos = acc.positions.find { it.inst == inst }
        val closing = if (pos != null && pos.side != side) min(lots, pos.lots) else 0
        val opening = lots - closing
        val need = price * opening * inst.s.units * inst.s.margin / 100
        if (need > acc.freeMargin) throw ApiError("Insufficient free margin: this order needs %.2f.".format(need))
        if (closing > 0) realize(acc, pos!!, closing, price)
        if (opening == 0) return
        if (pos != null && pos.side == side) {
            pos.avg = (pos.avg * pos.lots + price * opening) / (pos.lots + opening)
            pos.lots += opening
        } else {
            acc.positions += Position(id(), inst, side, opening, price)
        }
    }

    fun realize(acc: Account, pos: Position, lots: Int, price: Double) {
        val pnl = (price - pos.avg) * pos.sign * lots * pos.inst.s.units
        acc.balance += pnl
        acc.realized += pnl
        acc.trades += Trade(id(), pos.inst, pos.side, lots, price, pnl, Instant.now())
        pos.lots -= lots
        if (pos.lots == 0) acc.positions -= pos
    }

    fun placeOrder(acc: Account, inst: Inst, side: String, lots: Int, type: String, price: Double?): Order {
        val order = Order(id(), inst, side, lots, type, price, "pending", Instant.now())
        if (type == "market") {
            val px = if (side == "buy") inst.ask else inst.bid
            fill(acc, inst, side, lots, px)
            order.price = px
            order.status = "filled"
        } else if (price!! * lots * inst.s.units * inst.s.margin / 100 > acc.freeMargin) {
            throw ApiError("Insufficient free margin for this pending order.")
        }
        acc.orders += order
        return order
    }

    fun squareOff(acc: Account, pos: Position) {
        val price = pos.mark
        acc.orders += Order(id(), pos.inst, if (pos.side == "buy") "sell" else "buy", pos.lots, "market", price, "filled", Instant.now())
        realize(acc, pos, pos.lots, price)
    }
}
