package `in`.ixrevia.tradezest.ui.screens.history

import java.time.ZonedDateTime

/** [from, to] window for a period. */
internal data class HistoryBounds(val from: ZonedDateTime, val to: ZonedDateTime)
