package `in`.ixrevia.tradezest.ui.screens.quotes

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import `in`.ixrevia.tradezest.data.api.QuoteDto

/**
 * Captures a row's arguments so the row can be invoked again later with the same values and a new
 * composer.
 */
internal class MarketPulseRowLambda5(
	private val `$dto`: QuoteDto,
	private val `$onOpen`: () -> Unit,
	private val `$onToggleWatch`: () -> Unit,
	private val `$onLongPress`: () -> Unit,
	private val `$onToggleAlert`: () -> Unit,
	private val `$onTogglePinned`: () -> Unit,
	private val `$onOpenStats`: () -> Unit,
	private val `$onBuy`: () -> Unit,
	private val `$onSell`: () -> Unit,
	private val `$onOpenChart`: () -> Unit,
	private val `$onShare`: () -> Unit,
	private val `$isPinned`: Boolean,
	private val `$isInWatchlist`: Boolean,
	private val `$hasRecentNews`: Boolean,
	private val `$modifier`: Modifier,
	private val `$$dirty`: Int,
	private val `$$dirty1`: Int,
	private val `$$default`: Int,
) : Function2<Composer?, Int?, Unit> {
	// Forwards all captured values plus the composer and flags to the row's recompose body.
	override operator fun invoke(p1: Composer?, p2: Int?) {
		// Ten callbacks share the type () -> Unit, so a reordered argument still compiles but
		// wires the wrong action; keep this order.
		`$r8$lambda$tw1hvphgZas7WKy9fKNc8PpPauQ`(
			`$dto`,
			`$onOpen`,
			`$onToggleWatch`,
			`$onLongPress`,
			`$onToggleAlert`,
			`$onTogglePinned`,
			`$onOpenStats`,
			`$onBuy`,
			`$onSell`,
			`$onOpenChart`,
			`$onShare`,
			`$isPinned`,
			`$isInWatchlist`,
			`$hasRecentNews`,
			`$modifier`,
			`$$dirty`,
			`$$dirty1`,
			`$$default`,
			p1,
			p2,
		)
	}
}
