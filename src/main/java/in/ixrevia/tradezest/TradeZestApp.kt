/*
 * Builds the app-wide objects once per process. The token store comes first, because both the API
 * client and the repository take it. The repository and the tick client then share that same API
 * instance and token store. The tick client also gets the WebSocket host and app key from
 * BuildConfig. Other code reads these objects through public getters, while the setters stay
 * private.
 */
package `in`.ixrevia.tradezest

import android.app.Application
import coil.Coil
import `in`.ixrevia.tradezest.data.api.NetworkModule
import `in`.ixrevia.tradezest.data.local.TokenStore
import `in`.ixrevia.tradezest.data.news.NewsImages
import `in`.ixrevia.tradezest.data.repository.TradeZestRepository
import `in`.ixrevia.tradezest.data.ws.TickWebSocketClient

/** Application-scoped holder of the shared token store, repository and tick client. */
class TradeZestApp : Application() {

    lateinit var tokenStore: TokenStore
        private set
    lateinit var repository: TradeZestRepository
        private set
    lateinit var tickClient: TickWebSocketClient
        private set

    override fun onCreate() {
        super.onCreate()
        // Install the shared image loader used for news images.
        Coil.setImageLoader(NewsImages.imageLoader(this))
        tokenStore = TokenStore(this)
        val api = NetworkModule.createApi(tokenStore)
        repository = TradeZestRepository(api, tokenStore)
        tickClient = TickWebSocketClient(api, tokenStore, BuildConfig.WS_HOST, BuildConfig.REVERB_APP_KEY)
    }
}
