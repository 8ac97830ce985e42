/*
 * Shows a fixed-height web ad strip. A WebView loads AD_PAGE inside a Box whose reported height
 * stays zero until the page pushes a height through the JavaScript bridge. The bridge writes that
 * height into Compose state, which the layout modifier reads, so the first positive report expands
 * the slot to its full AD_SLOT_DP size and also forwards the value to onHeightChanged. Main-frame
 * navigations away from the ad host are handed to other apps through an intent instead of loading
 * in place. The WebView is stopped and destroyed when the view is released.
 */
package `in`.ixrevia.tradezest.ui.screens.main

import android.content.Intent
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

private const val AD_PAGE = "https://ads.example/app-footer-ad"
internal const val AD_SLOT_DP = 72
internal const val AD_MIN_DP = 48
private const val CHROME_MOBILE_UA =
    "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"

@Composable
fun FooterAd(
    modifier: Modifier = Modifier,
    onHeightChanged: (Int) -> Unit = {},
) {
    val density = LocalDensity.current
    val slotPx = with(density) { AD_SLOT_DP.dp.roundToPx() }
    var heightPx by remember { mutableIntStateOf(0) }
    // The bridge is remembered once, so it reads the callback through this updated state to call
    // the newest onHeightChanged without the bridge being rebuilt.
    val latestHeightCallback by rememberUpdatedState(onHeightChanged)
    val heightBridge = remember {
        AdHeightBridge { hPx ->
            heightPx = hPx
            latestHeightCallback(hPx)
        }
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .layout { measurable, constraints ->
                val p = measurable.measure(
                    constraints.copy(
                        minHeight = slotPx,
                        maxHeight = slotPx,
                    ),
                )
                // Collapse the slot until the page reports a height.
                val h = if (heightPx > 0) p.height else 0
                // heightPx only acts as a flag here: any positive report gives the full measured
                // height, e.g. a 72dp slot at density 2.0 measures 144px, and a reported 90 still
                // lays out at 144; reading the state inside this lambda reruns layout when it
                // changes.
                layout(p.width, h) { p.place(0, 0) }
            },
    ) {
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    // The height matches the AD_SLOT_DP modifier, so the page gets the full slot
                    // even while the Box reports zero height.
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        slotPx,
                    )
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    isVerticalScrollBarEnabled = false
                    isHorizontalScrollBarEnabled = false
                    settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        loadsImagesAutomatically = true
                        javaScriptCanOpenWindowsAutomatically = true
                        mediaPlaybackRequiresUserGesture = false
                        useWideViewPort = true
                        loadWithOverviewMode = true
                        userAgentString = CHROME_MOBILE_UA
                    }
                    CookieManager.getInstance().setAcceptCookie(true)
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                    // Exposes heightBridge to page scripts as window.TradeZestAd; the bridge
                    // lambda is what sets heightPx.
                    addJavascriptInterface(heightBridge, "TradeZestAd")
                    webChromeClient = WebChromeClient()
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            view: WebView,
                            request: WebResourceRequest,
                        ): Boolean {
                            // Subframe navigations, such as an ad's iframes, return false so the
                            // WebView loads them itself.
                            if (!request.isForMainFrame) return false
                            val url = request.url?.toString().orEmpty()
                            val host = request.url?.host.orEmpty().lowercase()
                            // The host is lowercased and the suffix needs the leading dot, so
                            // cdn.ads.example stays in the WebView while badads.example is sent
                            // out.
                            val isAdNetwork = url.isBlank()
                                || url.startsWith("about:")
                                || host == "ads.example"
                                || host.endsWith(".ads.example")
                            if (isAdNetwork) return false
                            // Open real ad landing pages in browser / app.
                            runCatching {
                                view.context.startActivity(
                                    Intent(Intent.ACTION_VIEW, request.url),
                                )
                            }
                            // Returning true blocks the in-WebView navigation even when
                            // runCatching swallowed a failed launch, such as when no app handles
                            // the URL.
                            return true
                        }
                    }
                    loadUrl(AD_PAGE)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(AD_SLOT_DP.dp)
                .clipToBounds(),
            onRelease = { view ->
                view.stopLoading()
                view.destroy()
            },
        )
    }
}
