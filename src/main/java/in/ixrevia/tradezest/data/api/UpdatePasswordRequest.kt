/*
 * Request body for the password update call; Gson writes the current password and confirmation
 * under snake_case keys.
 */
package `in`.ixrevia.tradezest.data.api

import com.google.gson.annotations.SerializedName

data class UpdatePasswordRequest(
    @SerializedName("current_password") val currentPassword: String,
    val password: String,
    @SerializedName("password_confirmation") val passwordConfirmation: String
)
