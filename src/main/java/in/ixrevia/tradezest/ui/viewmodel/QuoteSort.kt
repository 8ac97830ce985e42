package `in`.ixrevia.tradezest.ui.viewmodel

/** Sort order for the quote list. */
enum class QuoteSort {
    /** Custom order (default). */
    Custom,

    /** A→Z by symbol. */
    SymbolAsc,

    /** Z→A by symbol. */
    SymbolDesc,

    /** Lowest change % first. */
    ChangeAsc,

    /** Highest change % first. */
    ChangeDesc,
}
