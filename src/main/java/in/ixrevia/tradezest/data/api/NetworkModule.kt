/*
 * Builds the Retrofit API and a separate WebSocket client. Each API request goes through an
 * interceptor that sets headers from TokenStore and retries once after a 401, then through
 * logging, before Gson parses the response.
 */
package `in`.ixrevia.tradezest.data.api

import `in`.ixrevia.tradezest.BuildConfig
import `in`.ixrevia.tradezest.data.local.TokenStore
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkModule {
    fun createApi(tokenStore: TokenStore): TradeZestApi {
        // Runs before logging, so a retried request also passes through the logging interceptor.
        val authInterceptor = Interceptor { chain ->
            val response: Response = chain.proceed(chain.request().withAuth(tokenStore))

            // Retry once on 401 while a token is stored.
            if (response.code == 401 && chain.request().header("X-Auth-Retry") == null) {
                val token = tokenStore.getToken()
                if (!token.isNullOrBlank()) {
                    // OkHttp needs the first response closed before the chain proceeds again.
                    response.close()
                    // withAuth reads the token again, so a token saved after the first attempt is
                    // used.
                    val retryRequest = chain.request()
                        .withAuth(tokenStore)
                        .newBuilder()
                        .header("X-Auth-Retry", "1")
                        .build()
                    return@Interceptor chain.proceed(retryRequest)
                }
            }

            response
        }

        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.NONE
        }

        val client = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .addInterceptor(authInterceptor)
            .addInterceptor(logging)
            .build()

        return Retrofit.Builder()
            .baseUrl(BuildConfig.API_BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(TradeZestApi::class.java)
    }

    /**
     * Sets Accept and User-Agent, plus a Bearer header for any non-null token, replacing earlier
     * values of those headers.
     */
    private fun Request.withAuth(tokenStore: TokenStore): Request {
        val builder = newBuilder()
            .header("Accept", "application/json")
            .header("User-Agent", BuildConfig.APP_USER_AGENT)
        val token = tokenStore.getToken()
        if (token != null) {
            builder.header("Authorization", "Bearer $token")
        }
        return builder.build()
    }

    fun createWsClient(): OkHttpClient = OkHttpClient.Builder()
        .pingInterval(25, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
}
