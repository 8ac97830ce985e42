package `in`.ixrevia.tradezest.ui.screens.main

import `in`.ixrevia.tradezest.ui.viewmodel.TradeViewModel

// Sets the order side on the trade view model.
internal fun setTradeSide(tradeVm: TradeViewModel, newSide: String) { tradeVm.setSide(newSide) }
