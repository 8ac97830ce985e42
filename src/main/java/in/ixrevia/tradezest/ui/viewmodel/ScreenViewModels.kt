/*
 * Screen ViewModels for sign-in, sign-up, account recovery, one instrument, trade history, price
 * alerts and paged news, plus a chart helper that folds a live price into candles. Each ViewModel
 * keeps a private MutableStateFlow of its UI state, exposes it read-only, and changes it only
 * through copy-based updates. Actions check input synchronously, set a loading flag, then launch a
 * repository call in viewModelScope. The returned Result is folded back into state as data, or as
 * an error message with a fallback text. Each companion factory hands simpleFactory a lambda that
 * builds the ViewModel.
 */
package `in`.ixrevia.tradezest.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import `in`.ixrevia.tradezest.data.api.CandleDto
import `in`.ixrevia.tradezest.data.api.NewsItemDto
import `in`.ixrevia.tradezest.data.repository.TradeZestRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Applies a live [price] to the chart data: when the latest candle's period has elapsed,
 * appends a new candle carrying [price] as open/high/low/close; otherwise sets the latest
 * candle's close to [price] and widens its high/low if the price lies outside them.
 *
 * Returns [candles] unchanged when there are no candles, or when nothing visibly moved.
 */
internal fun applyLivePrice(
  candles: List<CandleDto>,
  price: Double,
  interval: String,
): List<CandleDto> {
  // With no candles there is nothing to extend, so the same empty list comes back.
  val last = candles.lastOrNull() ?: return candles
  // Period length in seconds for each interval code; "1M" counts as 30 days, and an unknown code
  // falls back to 15 minutes.
  val period =
    when (interval) {
      "1m" -> 60L
      "5m" -> 300L
      "15m" -> 900L
      "1h" -> 3_600L
      "1d" -> 86_400L
      "1w" -> 604_800L
      "1M" -> 2_592_000L
      else -> 900L
    }
  // Candle times are compared in epoch seconds, so the clock is converted from milliseconds.
  val now = System.currentTimeMillis() / 1000
  val lastTime = last.time
  // A candle without a time is never followed by a new one; it is always updated in place.
  // Example: interval "5m", last.time 1000, now 1750; 1750 >= 1300, so a new candle is added.
  if (lastTime != null && now >= lastTime + period) {
    // Align the new candle to a whole number of periods after the last one.
    val barStart = lastTime + ((now - lastTime) / period) * period
    // Continuing the example: barStart = 1000 + (750 / 300) * 300 = 1600, because integer division
    // drops the partial period.
    return candles +
      CandleDto(
        time = barStart,
        open = price,
        high = price,
        low = price,
        close = price,
        volume = 0.0,
      )
  }
  // A missing high or low is treated as the price itself. Example: high 105, low 98, price 110
  // gives high 110 and low 98.
  val high = maxOf(last.high ?: price, price)
  val low = minOf(last.low ?: price, price)
  // No change → hand back the *same* list.
  if (last.close == price && last.high == high && last.low == low) return candles
  // Builds a new list in which only the last candle is replaced, so callers see a different list
  // whenever the candle changed.
  return candles.dropLast(1) + last.copy(close = price, high = high, low = low)
}

/**
 * build is crossinline because it runs inside the anonymous factory's create. Each create call
 * runs build again and returns a new instance.
 */
private inline fun <reified VM : ViewModel> simpleFactory(
  crossinline build: () -> VM
): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
  // modelClass is ignored; the factory always returns the result of build().
  @Suppress("UNCHECKED_CAST")
  override fun <T : ViewModel> create(modelClass: Class<T>): T = build() as T
}

/** Sign-in, the signed-in user, password change and sign-out; one instance serves login and main. */
class AuthViewModel(private val repository: TradeZestRepository) : ViewModel() {
  /**
   * The login form starts prefilled with the username the repository has saved; every other field
   * takes its default.
   */
  private val _state = MutableStateFlow(AuthUiState(username = repository.savedUsername()))
  val state: StateFlow<AuthUiState> = _state.asStateFlow()

  /**
   * Editing either credential clears any earlier error message.
   */
  fun onUsernameChange(value: String) = _state.update { it.copy(username = value, error = null) }

  fun onPasswordChange(value: String) = _state.update { it.copy(password = value, error = null) }

  fun login(keepSignedIn: Boolean) {
    // The values are read here, before the coroutine starts, so the request uses the credentials
    // present when login was tapped.
    val s = _state.value
    // Blank input is rejected locally, and no request is made.
    if (s.username.isBlank() || s.password.isBlank()) {
      _state.update { it.copy(error = "Enter your User ID and password") }
      return
    }
    _state.update { it.copy(loading = true, error = null) }
    viewModelScope.launch {
      // On success the password is cleared from state and loggedIn is set; on failure only loading
      // and the message change.
      repository.login(s.username, s.password, keepSignedIn)
        .onSuccess { user -> _state.update { it.copy(loading = false, user = user, loggedIn = true, password = "") } }
        .onFailure { e -> _state.update { it.copy(loading = false, error = e.message ?: "Sign in failed") } }
    }
  }

  /** Reloads the signed-in user (balance, flags) for the main area. */
  fun refreshUser() {
    viewModelScope.launch {
      // A failed reload is ignored, so the earlier user and flags stay shown.
      repository.me().onSuccess { user -> _state.update { it.copy(user = user, loggedIn = true) } }
    }
  }

  fun updatePassword(current: String, new: String, confirm: String) {
    // Only the new password and its confirmation are compared here; the current password is
    // checked only by the repository call.
    if (new != confirm) {
      _state.update { it.copy(passwordNotice = "New password and confirmation do not match") }
      return
    }
    _state.update { it.copy(loading = true, passwordNotice = null) }
    viewModelScope.launch {
      repository.updatePassword(current, new, confirm)
        .onSuccess {
          // passwordNotice carries both the success text and the error text, so the screen shows
          // whichever came last.
          _state.update { it.copy(loading = false, passwordNotice = "Password updated successfully") }
          // Runs after loading is already false; if this reload fails, the earlier user stays in
          // state.
          repository.me().onSuccess { user -> _state.update { it.copy(user = user) } }
        }
        .onFailure { e -> _state.update { it.copy(loading = false, passwordNotice = e.message ?: "Password update failed") } }
    }
  }

  fun logout() {
    // The repository logout runs in the background, while the state reset below happens at once
    // without waiting for it.
    viewModelScope.launch { repository.logout() }
    // The reset builds a fresh AuthUiState and does not reload the saved username the way the
    // constructor does.
    _state.value = AuthUiState()
  }

  companion object {
    fun factory(repository: TradeZestRepository) = simpleFactory { AuthViewModel(repository) }
  }
}

/** The sign-up request form. */
class SignupViewModel(private val repository: TradeZestRepository) : ViewModel() {
  private val _state = MutableStateFlow(SignupUiState())
  val state: StateFlow<SignupUiState> = _state.asStateFlow()

  fun onFullName(value: String) = _state.update { it.copy(fullName = value, error = null) }
  fun onMobile(value: String) = _state.update { it.copy(mobile = value, error = null) }
  fun onEmail(value: String) = _state.update { it.copy(email = value, error = null) }
  fun onReferral(value: String) = _state.update { it.copy(referral = value, error = null) }

  fun submit() {
    val s = _state.value
    // Referral is optional; the other three fields are required before anything is sent.
    if (s.fullName.isBlank() || s.mobile.isBlank() || s.email.isBlank()) {
      _state.update { it.copy(error = "Full name, mobile number and email are required") }
      return
    }
    _state.update { it.copy(loading = true, error = null) }
    viewModelScope.launch {
      repository.signup(s.fullName, s.mobile, s.email, s.referral)
        .onSuccess { _state.update { it.copy(loading = false, submitted = true) } }
        .onFailure { e -> _state.update { it.copy(loading = false, error = e.message ?: "Sign up failed") } }
    }
  }

  companion object {
    fun factory(repository: TradeZestRepository) = simpleFactory { SignupViewModel(repository) }
  }
}

/** Forgot-password and recover-user-ID forms: both send email + mobile. */
class AccountRecoveryViewModel(private val repository: TradeZestRepository) : ViewModel() {
  private val _state = MutableStateFlow(AccountRecoveryUiState())
  val state: StateFlow<AccountRecoveryUiState> = _state.asStateFlow()

  fun onEmail(value: String) = _state.update { it.copy(email = value, error = null) }
  fun onMobile(value: String) = _state.update { it.copy(mobile = value, error = null) }

  fun submitForgotPassword() = submit(repository::forgotPassword)

  fun submitRecoverUserId() = submit(repository::recoverUserId)

  /**
   * Shared by both forms; call is a suspend reference to the repository method. On success the
   * returned message becomes status.
   */
  private fun submit(call: suspend (String, String) -> Result<String>) {
    val s = _state.value
    if (s.email.isBlank() || s.mobile.isBlank()) {
      _state.update { it.copy(error = "Enter your email and mobile number", status = null) }
      return
    }
    // status is cleared too, so a message from an earlier request does not stay on screen while
    // the new one runs.
    _state.update { it.copy(loading = true, error = null, status = null) }
    viewModelScope.launch {
      call(s.email, s.mobile)
        .onSuccess { message -> _state.update { it.copy(loading = false, status = message) } }
        .onFailure { e -> _state.update { it.copy(loading = false, error = e.message ?: "Request failed") } }
    }
  }

  companion object {
    fun factory(repository: TradeZestRepository) = simpleFactory { AccountRecoveryViewModel(repository) }
  }
}

/** Snapshot of one instrument. */
class InstrumentViewModel(private val repository: TradeZestRepository, private val id: Long) : ViewModel() {
  private val _state = MutableStateFlow(InstrumentUiState())
  val state: StateFlow<InstrumentUiState> = _state.asStateFlow()

  /**
   * Loads as soon as the ViewModel is created.
   */
  init { refresh() }

  fun refresh() {
    viewModelScope.launch {
      // Loading is not set back to true here; a failure keeps the earlier quote and shows the
      // error beside it.
      repository.instrument(id)
        .onSuccess { quote -> _state.update { it.copy(loading = false, error = null, quote = quote) } }
        .onFailure { e -> _state.update { it.copy(loading = false, error = e.message ?: "Failed to load instrument") } }
    }
  }

  companion object {
    fun factory(repository: TradeZestRepository, id: Long) = simpleFactory { InstrumentViewModel(repository, id) }
  }
}

/** Deals and orders for a from / to window, with the user's balance. */
class HistoryViewModel(private val repository: TradeZestRepository) : ViewModel() {
  private val _state = MutableStateFlow(HistoryUiState())
  val state: StateFlow<HistoryUiState> = _state.asStateFlow()

  fun load(from: String?, to: String?) {
    _state.update { it.copy(loading = true, error = null) }
    viewModelScope.launch {
      // The three requests run one after another inside the same coroutine.
      val deals = repository.tradeHistory(from, to)
      val orders = repository.orderHistory(from, to)
      val balance = repository.me().getOrNull()?.balance
      // A deals error wins over an orders error; a failed balance lookup is not reported at all.
      val error = deals.exceptionOrNull() ?: orders.exceptionOrNull()
      _state.update {
        it.copy(
          loading = false,
          error = error?.let { e -> e.message ?: "Failed to load history" },
          deals = deals.getOrDefault(it.deals),
          orders = orders.getOrDefault(it.orders),
          balance = balance ?: it.balance,
        )
      }
    }
  }

  companion object {
    fun factory(repository: TradeZestRepository) = simpleFactory { HistoryViewModel(repository) }
  }
}

/** Price alerts: the list, and composing one for an instrument. */
class SignalViewModel(private val repository: TradeZestRepository) : ViewModel() {
  private val _state = MutableStateFlow(SignalUiState())
  val state: StateFlow<SignalUiState> = _state.asStateFlow()

  init { refresh() }

  fun refresh() {
    viewModelScope.launch {
      repository.priceAlerts()
        .onSuccess { list -> _state.update { it.copy(loading = false, error = null, items = list) } }
        .onFailure { e -> _state.update { it.copy(loading = false, error = e.message ?: "Failed to load signals") } }
    }
  }

  fun startCompose(instrumentId: Long) {
    // Starting a compose resets the name, last price and target, so nothing from an earlier
    // instrument shows while this one loads.
    _state.update { it.copy(composingId = instrumentId, composingName = null, composingLtp = null, target = "", error = null) }
    viewModelScope.launch {
      repository.instrument(instrumentId).onSuccess { q ->
        _state.update {
          // Drops the result if the user cancelled or switched instruments while it loaded.
          // Otherwise the target is prefilled with the last price, or left empty when there is
          // none.
          if (it.composingId != instrumentId) it
          else it.copy(composingName = q.displayName ?: q.symbol, composingLtp = q.ltp, target = q.ltp?.toString().orEmpty())
        }
      }
    }
  }

  fun onTarget(value: String) = _state.update { it.copy(target = value) }

  fun cancel() = _state.update { it.copy(composingId = null, composingName = null, composingLtp = null, target = "") }

  fun save() {
    val s = _state.value
    // Does nothing when no instrument is being composed.
    val id = s.composingId ?: return
    // Surrounding spaces are ignored, so " 101.5 " parses as 101.5; zero, negatives and text that
    // is not a number are rejected.
    val target = s.target.trim().toDoubleOrNull()
    if (target == null || target <= 0.0) {
      _state.update { it.copy(error = "Enter a valid target price") }
      return
    }
    _state.update { it.copy(saving = true, error = null) }
    viewModelScope.launch {
      // Sends the single target as a one-item list. On success the items are replaced with the
      // returned list and the composer closes.
      repository.createPriceAlert(id, listOf(target))
        .onSuccess { list ->
          _state.update { it.copy(saving = false, items = list, composingId = null, composingName = null, composingLtp = null, target = "") }
        }
        .onFailure { e -> _state.update { it.copy(saving = false, error = e.message ?: "Failed to save signal") } }
    }
  }

  fun delete(id: Long) {
    viewModelScope.launch {
      // The server's returned list replaces the items; on failure the current items stay.
      repository.deletePriceAlert(id)
        .onSuccess { list -> _state.update { it.copy(items = list, error = null) } }
        .onFailure { e -> _state.update { it.copy(error = e.message ?: "Failed to delete signal") } }
    }
  }

  companion object {
    fun factory(repository: TradeZestRepository) = simpleFactory { SignalViewModel(repository) }
  }
}

/** News pages by offset: the first page, more while has_more, refresh. */
class NewsViewModel(private val repository: TradeZestRepository) : ViewModel() {
  private val _state = MutableStateFlow(ListUiState<NewsItemDto>())
  val state: StateFlow<ListUiState<NewsItemDto>> = _state.asStateFlow()

  /**
   * Offset of the next page to fetch; null means the last page has been reached.
   */
  private var nextOffset: Int? = 0
  /**
   * Set while a page request is in flight, so loadMore cannot start a second one.
   */
  private var loadingMore = false

  /**
   * Reads the plain field, so it is not part of the emitted state.
   */
  val hasMore: Boolean get() = nextOffset != null

  init { refresh() }

  fun refresh() {
    // Starts again from offset 0; load with replace set to true then swaps out the whole list.
    nextOffset = 0
    _state.update { it.copy(loading = true, error = null) }
    load(replace = true)
  }

  fun loadMore() {
    // Skips the request while a page is loading, after the last page, or during the first load or
    // a refresh.
    if (loadingMore || nextOffset == null || _state.value.loading) return
    load(replace = false)
  }

  private fun load(replace: Boolean) {
    val offset = nextOffset ?: return
    loadingMore = true
    viewModelScope.launch {
      repository.newsPage(offset)
        .onSuccess { page ->
          val items = page.data.orEmpty()
          // Example: offset 20, ten items, hasMore true and no nextOffset gives 30. When hasMore
          // is false or null, paging ends.
          nextOffset = if (page.hasMore == true) page.nextOffset ?: (offset + items.size) else null
          _state.update { it.copy(loading = false, error = null, items = if (replace) items else it.items + items) }
        }
        .onFailure { e -> _state.update { it.copy(loading = false, error = e.message ?: "Failed to load news") } }
      // Cleared after success and failure alike. A failure leaves nextOffset unchanged, so the
      // next loadMore asks for the same offset again.
      loadingMore = false
    }
  }

  companion object {
    fun factory(repository: TradeZestRepository) = simpleFactory { NewsViewModel(repository) }
  }
}
