/*
 * Holds the signed auth string returned for a private-channel subscription.
 */
package `in`.ixrevia.tradezest.data.api

data class BroadcastAuthResponse(val auth: String)
