package `in`.ixrevia.tradezest.ui.screens.main

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * Bridge exposed to the WebView's JavaScript. The reported ad height is clamped
 * to 48..72 (0 for non-positive values) and forwarded to [onHeight] on the main thread.
 */
internal class AdHeightBridge(private val onHeight: (Int) -> Unit) {
    @JavascriptInterface
    fun onHeight(height: Int) {
        // Example: 30 gives 48, 100 gives 72, and -5 gives 0.
        val clamped = if (height <= 0) 0 else height.coerceIn(AD_MIN_DP, AD_SLOT_DP)
        // JavaScript calls arrive off the main thread, so the callback is posted to the main
        // looper.
        Handler(Looper.getMainLooper()).post { onHeight.invoke(clamped) }
    }
}
