/*
 * Request body for signup, sent as JSON with fullName written under the key full_name.
 */
package `in`.ixrevia.tradezest.data.api

import com.google.gson.annotations.SerializedName

data class SignupRequestBody(
    @SerializedName("full_name") val fullName: String,
    val mobile: String,
    val email: String,
    val referral: String? = null,
)
