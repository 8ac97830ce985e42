/*
 * Renders the watchlist quote board: a header of sort, add/search and density controls, then a
 * loading, error, empty or list/grid body, with a full-screen search dialog and an option-chain
 * sheet layered on top. QuotesScreen reads QuotesViewModel state and keeps only UI state locally:
 * the expanded row, edit mode, the selection, the sheet target and the compact flag. Every data
 * change (sort, add, remove, reorder, refresh, search) goes back through the view model, and new
 * quotes come back through its state flow. QuoteBoardRow turns the local UI state into the set of
 * callbacks handed to MarketPulseRow, passing null for any action that should be withheld. The
 * compact flag starts from ChartPreferences and is written back each time it is toggled.
 */
package `in`.ixrevia.tradezest.ui.screens.quotes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import `in`.ixrevia.tradezest.data.api.QuoteDto
import `in`.ixrevia.tradezest.data.local.ChartPreferences
import `in`.ixrevia.tradezest.data.ws.TickWebSocketClient
import `in`.ixrevia.tradezest.ui.theme.TradeZestColors
import `in`.ixrevia.tradezest.ui.viewmodel.QuoteSort
import `in`.ixrevia.tradezest.ui.viewmodel.QuotesViewModel
import kotlinx.coroutines.delay

/**
 * Entry composable for the quote board. A tap on a row's body (outside compact mode) calls
 * onOpenInstrument; onOpenChart, the row's Chart action, defaults to onOpenInstrument. onOpenTrade
 * defaults to opening the instrument and ignoring the "buy"/"sell" side string. onOpenSignal
 * defaults to a no-op, so callers only supply the hooks they need.
 */
@Composable
fun QuotesScreen(
    viewModel: QuotesViewModel,
    widthSizeClass: WindowWidthSizeClass,
    label: String? = null,
    onOpenInstrument: (Long) -> Unit,
    onOpenChart: (Long) -> Unit = onOpenInstrument,
    onOpenTrade: (Long, String) -> Unit = { id, _ -> onOpenInstrument(id) },
    onOpenSignal: (Long) -> Unit = {},
) {
    // Lifecycle-aware collection stops reading the flow while the screen is below the STARTED
    // state and resumes with the latest value afterwards.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val quotes = state.quotes
    val context = LocalContext.current
    // Keyed on context, so a new ChartPreferences is built only when the context changes, not on
    // every recomposition.
    val prefs = remember(context) { ChartPreferences(context) }

    // Holds the id of the one row whose action buttons are revealed in compact mode. Null means
    // none, so at most one row is expanded at a time.
    var expandedId by remember { mutableStateOf<Long?>(null) }

    var sortMenuOpen by remember { mutableStateOf(false) }
    var editMode by remember { mutableStateOf(false) }
    // An immutable set that is replaced on every change. Assigning a new set is what lets Compose
    // notice the change and recompose.
    var selectedIds by remember { mutableStateOf<Set<Long>>(emptySet()) }
    // While non-null, OptionChainSheet is shown for this instrument. Its dismiss callback sets it
    // back to null.
    var sheetInstrumentId by remember { mutableStateOf<Long?>(null) }
    // The preference is read only on first composition. rememberSaveable then keeps the toggled
    // value across configuration changes and saved-state restoration.
    var compact by rememberSaveable { mutableStateOf(prefs.quoteCompact()) }
    // Compact and Medium widths give a single-column list; any wider class gives a two-column
    // grid.
    val columns =
        if (widthSizeClass == WindowWidthSizeClass.Compact || widthSizeClass == WindowWidthSizeClass.Medium) 1 else 2

    // An expanded row collapses again after five seconds unless another row was expanded meanwhile.
    LaunchedEffect(expandedId) {
        // Because the effect is keyed on expandedId, any change cancels the pending timer. For
        // example, if row 7 expands at t=0 and row 9 at t=3s, the first timer is dropped and row 9
        // collapses at t=8s.
        val id = expandedId ?: return@LaunchedEffect
        delay(5000)
        if (expandedId == id) expandedId = null
    }

    Column(Modifier.fillMaxSize()) {
        // Quotes header row: Sort / Delete (left) · + Add (center) · Mini / Max / Done (right).
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The three slots have equal weight, so the centre control stays centred whichever
            // texts the side slots show.
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                if (editMode) {
                    // With nothing selected, the click is disabled and the text is transparent.
                    // The slot keeps its width, so the header does not shift.
                    Text(
                        "Delete ${selectedIds.size}",
                        modifier = Modifier.clickable(enabled = selectedIds.isNotEmpty()) {
                            // Passes the whole selection in one call, then clears it and leaves
                            // edit mode so the header returns to Sort / + Add.
                            viewModel.removeInstruments(selectedIds)
                            selectedIds = emptySet()
                            editMode = false
                        },
                        color = if (selectedIds.isEmpty()) Color.Transparent else TradeZestColors.Sell,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                } else {
                    Text(
                        "Sort",
                        modifier = Modifier.clickable { sortMenuOpen = true },
                        color = TradeZestColors.Emerald400,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The menu anchors to the enclosing left Box. Its visibility is driven only by
                    // sortMenuOpen.
                    DropdownMenu(
                        expanded = sortMenuOpen,
                        onDismissRequest = { sortMenuOpen = false },
                    ) {
                        // Each item applies its sort through the view model and then closes the
                        // menu. The item matching state.sort is highlighted.
                        SortItem("Custom", QuoteSort.Custom, state.sort, viewModel) { sortMenuOpen = false }
                        SortItem("A-Z", QuoteSort.SymbolAsc, state.sort, viewModel) { sortMenuOpen = false }
                        SortItem("Z-A", QuoteSort.SymbolDesc, state.sort, viewModel) { sortMenuOpen = false }
                        SortItem("High to Low (%)", QuoteSort.ChangeDesc, state.sort, viewModel) { sortMenuOpen = false }
                        SortItem("Low to High (%)", QuoteSort.ChangeAsc, state.sort, viewModel) { sortMenuOpen = false }
                    }
                }
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                if (!editMode) {
                    // Flips the view model's searchOpen flag. The same flag decides below whether
                    // SearchWindow is composed, so this acts as both open and close.
                    Text(
                        if (state.searchOpen) "Close" else "+ Add",
                        modifier = Modifier.clickable { viewModel.toggleSearch(!state.searchOpen) },
                        color = TradeZestColors.Emerald400,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                if (editMode) {
                    // Leaves edit mode and drops the selection without deleting anything.
                    Text(
                        "Done",
                        modifier = Modifier.clickable {
                            editMode = false
                            selectedIds = emptySet()
                        },
                        color = TradeZestColors.Emerald400,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                } else {
                    // The label shows the current density. Tapping flips it, saves the new value
                    // immediately, and on entering compact mode clears expandedId so no row is
                    // left expanded.
                    Text(
                        if (compact) "Mini" else "Max",
                        modifier = Modifier.clickable {
                            compact = !compact
                            prefs.saveQuoteCompact(compact)
                            if (compact) expandedId = null
                        },
                        color = TradeZestColors.Emerald400,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        // Composed only while the view model reports search as open. Every close path in
        // SearchWindow resets that flag.
        if (state.searchOpen) {
            SearchWindow(viewModel)
        }

        when {
            // Branch order matters: the spinner and error only take over when there are no quotes.
            // With existing quotes, the list stays visible during a reload or after a failed
            // refresh.
            state.loading && quotes.isEmpty() -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = TradeZestColors.Emerald400)
                }
            }
            state.error != null && quotes.isEmpty() -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Shows the view model's error text. The elvis only supplies an empty
                        // string if the value is null on this read.
                        Text(state.error ?: "", color = TradeZestColors.Muted)
                        TextButton(onClick = { viewModel.refresh() }) { Text("Retry") }
                    }
                }
            }
            // Reached when the list is empty and neither loading nor an error applies.
            quotes.isEmpty() -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(
                        Modifier.padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            "No futures found",
                            color = TradeZestColors.Text,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            "Tap + Add to search and build your watchlist.",
                            Modifier.padding(top = 8.dp),
                            color = TradeZestColors.Muted,
                            fontSize = 14.sp,
                        )
                    }
                }
            }
            else -> {
                if (columns == 1) {
                    LazyColumn(
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Rows are keyed by instrument id, so item state follows the instrument
                        // when the order changes. Duplicate ids in quotes would make the lazy list
                        // throw. In compact mode a tap toggles expansion; otherwise it opens the
                        // instrument. A long press enters edit mode with just that row selected.
                        itemsIndexed(quotes, key = { _, q -> q.id }) { i, q ->
                            QuoteBoardRow(
                                dto = q,
                                index = i,
                                lastIndex = quotes.lastIndex,
                                selected = q.id in selectedIds,
                                inEditMode = editMode,
                                canReorder = compact,
                                showActions = !compact || expandedId == q.id,
                                onClick = {
                                    if (compact) expandedId = if (expandedId == q.id) null else q.id else onOpenInstrument(q.id)
                                },
                                onLongClick = {
                                    editMode = true
                                    selectedIds = setOf(q.id)
                                },
                                onSelect = {
                                    selectedIds = if (q.id in selectedIds) selectedIds - q.id else selectedIds + q.id
                                },
                                onChart = { onOpenChart(q.id) },
                                onBuy = { onOpenTrade(q.id, "buy") },
                                onSell = { onOpenTrade(q.id, "sell") },
                                onSignal = { onOpenSignal(q.id) },
                                onOptionChain = { sheetInstrumentId = q.id },
                                onDelete = { viewModel.removeInstruments(listOf(q.id)) },
                                onMove = { delta -> viewModel.moveInstrument(q.id, delta) },
                            )
                        }
                    }
                } else {
                    // Same row wiring as the single-column list, laid out in a fixed grid of
                    // columns cells per line.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(columns),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Keyed by id like the list, with identical callbacks, so edit, selection
                        // and expansion behave the same in both layouts.
                        itemsIndexed(quotes, key = { _, q -> q.id }) { i, q ->
                            QuoteBoardRow(
                                dto = q,
                                index = i,
                                lastIndex = quotes.lastIndex,
                                selected = q.id in selectedIds,
                                inEditMode = editMode,
                                canReorder = compact,
                                showActions = !compact || expandedId == q.id,
                                onClick = {
                                    if (compact) expandedId = if (expandedId == q.id) null else q.id else onOpenInstrument(q.id)
                                },
                                onLongClick = {
                                    editMode = true
                                    selectedIds = setOf(q.id)
                                },
                                onSelect = {
                                    selectedIds = if (q.id in selectedIds) selectedIds - q.id else selectedIds + q.id
                                },
                                onChart = { onOpenChart(q.id) },
                                onBuy = { onOpenTrade(q.id, "buy") },
                                onSell = { onOpenTrade(q.id, "sell") },
                                onSignal = { onOpenSignal(q.id) },
                                onOptionChain = { sheetInstrumentId = q.id },
                                onDelete = { viewModel.removeInstruments(listOf(q.id)) },
                                onMove = { delta -> viewModel.moveInstrument(q.id, delta) },
                            )
                        }
                    }
                }
            }
        }

        // Shown over the board while an instrument is chosen. The closing lambda is the only place
        // in this screen that clears sheetInstrumentId.
        sheetInstrumentId?.let { id ->
            OptionChainSheet(id, viewModel) { sheetInstrumentId = null }
        }
    }
}

/**
 * Builds the callbacks for one row from the board state. Actions appear only when showActions is
 * true, and null is passed in place of any withheld callback. Reordering is offered only in edit
 * mode with canReorder set.
 */
@Composable
private fun QuoteBoardRow(
    dto: QuoteDto,
    index: Int,
    lastIndex: Int,
    selected: Boolean,
    inEditMode: Boolean,
    canReorder: Boolean,
    showActions: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onSelect: () -> Unit,
    onChart: () -> Unit,
    onBuy: () -> Unit,
    onSell: () -> Unit,
    onSignal: () -> Unit,
    onOptionChain: () -> Unit,
    onDelete: () -> Unit,
    onMove: (Int) -> Unit,
) {
    // Moving up is offered only when the row is not first, and moving down only when it is not at
    // lastIndex. In a 3-item list, index 0 gets no up, index 2 gets no down, and index 1 gets
    // both. Each call moves the row by one position (-1 or +1).
    val onMoveUp: (() -> Unit)? = if (inEditMode && canReorder && index > 0) {
        { onMove(-1) }
    } else {
        null
    }
    val onMoveDown: (() -> Unit)? = if (inEditMode && canReorder && index < lastIndex) {
        { onMove(1) }
    } else {
        null
    }
    // In edit mode a tap toggles selection instead of running onClick. The option-chain action is
    // passed only when hasOptionChain is exactly true, so null or false withholds it.
    MarketPulseRow(
        dto,
        if (inEditMode) onSelect else onClick,
        onLongClick,
        if (showActions) onChart else null,
        if (showActions) onBuy else null,
        if (showActions) onSell else null,
        if (showActions) onSignal else null,
        if (showActions && dto.hasOptionChain == true) onOptionChain else null,
        if (showActions) onDelete else null,
        onMoveUp,
        onMoveDown,
        selected,
        inEditMode,
        canReorder,
    )
}

/**
 * Full-screen search dialog. The text field feeds the view model's query, and the result list
 * reflects searchQuery, searching and searchResults from the same state.
 */
@Composable
private fun SearchWindow(viewModel: QuotesViewModel) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Remembered, so the same requester stays attached to the text field across recompositions.
    val focus = remember { FocusRequester() }
    // Full width and decorFitsSystemWindows = false let the dialog draw edge to edge. That is why
    // the column and bottom row add status-bar and navigation-bar padding themselves. Back press
    // or an outside dismiss closes search through the view model.
    Dialog(
        onDismissRequest = { viewModel.toggleSearch(false) },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(TradeZestColors.Canvas)
                .statusBarsPadding(),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = state.searchQuery,
                    onValueChange = viewModel::onSearchQuery,
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(focus),
                    placeholder = { Text("Search") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = {}),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TradeZestColors.Text,
                        unfocusedTextColor = TradeZestColors.Text,
                        focusedContainerColor = TradeZestColors.Surface,
                        unfocusedContainerColor = TradeZestColors.Surface,
                        cursorColor = TradeZestColors.Emerald400,
                        focusedBorderColor = TradeZestColors.Emerald400,
                        unfocusedBorderColor = TradeZestColors.Border,
                    ),
                )
                Text(
                    "Cancel",
                    modifier = Modifier.clickable { viewModel.toggleSearch(false) },
                    color = TradeZestColors.TextSecondary,
                    fontSize = 14.sp,
                )
            }
            // Keyed on Unit, so focus is requested once each time the dialog enters composition,
            // not on every recomposition.
            LaunchedEffect(Unit) { focus.requestFocus() }

            Box(Modifier.weight(1f).fillMaxWidth()) {
                when {
                    // A blank query always shows the hint, even if older results are still held.
                    // The spinner appears only while searching with no results, so existing
                    // results remain visible during a follow-up search.
                    state.searchQuery.isBlank() -> {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text("Search stocks to add to watchlist", color = TradeZestColors.Muted, fontSize = 14.sp)
                        }
                    }
                    state.searching && state.searchResults.isEmpty() -> {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(28.dp),
                                color = TradeZestColors.Emerald400,
                            )
                        }
                    }
                    state.searchResults.isEmpty() -> {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text("No matching contracts", color = TradeZestColors.Muted, fontSize = 14.sp)
                        }
                    }
                    else -> {
                        LazyColumn(
                            Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Tapping a result calls addInstrument, and the dialog stays open, so
                            // several contracts can be added in a row. All action and move slots
                            // are null and the three flags are false, so result rows offer only
                            // the plain tap.
                            items(state.searchResults, key = { it.id }) { result ->
                                MarketPulseRow(
                                    result,
                                    { viewModel.addInstrument(result.id) },
                                    {},
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    false,
                                    false,
                                    false,
                                )
                            }
                        }
                    }
                }
            }

            Row(
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Search stocks to add to watchlist",
                    Modifier.weight(1f),
                    color = TradeZestColors.Muted,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Closes search through the same toggleSearch(false) path as Cancel and dialog
                // dismissal.
                Text(
                    "Done",
                    modifier = Modifier.clickable { viewModel.toggleSearch(false) },
                    color = Color(0xFF38BDF8),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * One sort choice in the header menu. The label is highlighted when sort equals current; a tap
 * applies sort and then runs onDone.
 */
@Composable
private fun SortItem(
    label: String,
    sort: QuoteSort,
    current: QuoteSort,
    model: QuotesViewModel,
    onDone: () -> Unit,
) {
    DropdownMenuItem(
        text = { Text(label, color = if (current == sort) TradeZestColors.Emerald400 else TradeZestColors.Text) },
        onClick = {
            model.setSort(sort)
            onDone()
        },
    )
}

/**
 * Maps each feed connection state to a status-dot color. The when covers every listed state with
 * no else branch, so a new enum value would fail to compile here.
 */
private fun statusDotColor(connection: TickWebSocketClient.ConnectionState): Color = when (connection) {
    TickWebSocketClient.ConnectionState.Live -> TradeZestColors.GreenFlash
    TickWebSocketClient.ConnectionState.Polling -> TradeZestColors.Emerald400
    TickWebSocketClient.ConnectionState.Connecting -> TradeZestColors.Muted
    TickWebSocketClient.ConnectionState.Error -> TradeZestColors.Sell
    TickWebSocketClient.ConnectionState.Idle -> TradeZestColors.MutedDim
}

/**
 * Text label for each connection state. Both Polling and Error are labelled as polling, matching
 * the error label "Feed error · polling".
 */
private fun connectionLabel(connection: TickWebSocketClient.ConnectionState): String = when (connection) {
    TickWebSocketClient.ConnectionState.Live -> "Live"
    TickWebSocketClient.ConnectionState.Polling -> "Live · poll"
    TickWebSocketClient.ConnectionState.Connecting -> "Connecting…"
    TickWebSocketClient.ConnectionState.Error -> "Feed error · polling"
    TickWebSocketClient.ConnectionState.Idle -> "Idle"
}
