/*
 * Holds the sign-up form fields, the request's loading and error, and whether the request was
 * sent.
 */
package `in`.ixrevia.tradezest.ui.viewmodel

data class SignupUiState(
  val fullName: String = "",
  val mobile: String = "",
  val email: String = "",
  val referral: String = "",
  val loading: Boolean = false,
  val submitted: Boolean = false,
  val error: String? = null,
)
