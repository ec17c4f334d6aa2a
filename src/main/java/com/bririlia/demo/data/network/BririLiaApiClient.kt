/*
 * Builds and caches Retrofit implementations of BririLiaApi in two variants, one whose OkHttp
 * client adds SessionAuthInterceptor and one without it. Each api call reads the base URL from
 * preferences, and when it differs from the cached one both variants are dropped and rebuilt
 * lazily. SessionManager is given a lambda to the unauthenticated variant, so bootstrapping never
 * passes through the auth interceptor. Both variants derive from one lazily built OkHttpClient,
 * sharing its timeouts and logging setting.
 */
package com.bririlia.demo.data.network

import com.bririlia.demo.data.account.AccountBinding
import com.bririlia.demo.data.local.preferences.AppPreferencesDataStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

class BririLiaApiClient(
    private val preferences: AppPreferencesDataStore,
    private val enableLogging: Boolean = false,
    account: AccountBinding? = null,
) {
    /**
     * Unknown server fields are ignored, null properties are left out when encoding, and
     * default-valued properties are still sent.
     */
    private val json =
        Json {
            ignoreUnknownKeys = true
            explicitNulls = false
            encodeDefaults = true
        }

    // SessionManager calls back into this client (unauthenticated) to bootstrap
    // the session, so it lives here and is handed all dependencies.
    val sessions: SessionManager = SessionManager(preferences, bootstrapApi = { api(authenticated = false) }, account = account)

    /**
     * Guards the three cache fields below; cachedUrl is the URL both cached instances were built
     * for.
     */
    private val lock = Any()
    private var cachedAuthed: BririLiaApi? = null
    private var cachedPublic: BririLiaApi? = null
    private var cachedUrl: String? = null

    /**
     * The 120-second call timeout caps the whole call, including connection retries, above the
     * 110-second read timeout.
     */
    private val baseHttp: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .readTimeout(110, TimeUnit.SECONDS)
            .callTimeout(120, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .apply {
                if (enableLogging) {
                    addInterceptor(
                        HttpLoggingInterceptor().apply {
                            level = HttpLoggingInterceptor.Level.BASIC
                        },
                    )
                }
            }
            .build()
    }

    /** The stored override when it is a usable address, else the hosted API. */
    fun baseUrl(): String = effectiveBaseUrl(runBlocking { preferences.preferences.first().apiBaseUrlOverride })

    fun api(): BririLiaApi = api(authenticated = true)

    private fun api(authenticated: Boolean): BririLiaApi {
        synchronized(lock) {
            val url = baseUrl()
            if (url != cachedUrl) {
                cachedUrl = url
                cachedAuthed = null
                cachedPublic = null
            }
            val cached = if (authenticated) cachedAuthed else cachedPublic
            if (cached != null) return cached
            val built = build(url, authenticated)
            if (authenticated) cachedAuthed = built else cachedPublic = built
            return built
        }
    }

    private fun build(url: String, authenticated: Boolean): BririLiaApi {
        val http =
            if (authenticated) {
                // newBuilder keeps the base client's settings and adds the interceptor only to
                // this copy.
                baseHttp.newBuilder().addInterceptor(SessionAuthInterceptor(sessions)).build()
            } else {
                baseHttp
            }
        return Retrofit.Builder()
            .baseUrl(url)
            .client(http)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(BririLiaApi::class.java)
    }

    companion object {
        fun effectiveBaseUrl(override: String): String {
            // An empty or malformed override (normalize gives "") keeps the hosted API.
            return normalize(override).ifEmpty { "https://api.demo-backend.example/" }
        }

        fun normalize(url: String): String {
            val trimmed = url.trim()
            if (trimmed.isBlank()) return ""
            if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) return ""
            return if (trimmed.endsWith("/")) trimmed else "$trimmed/"
        }
    }
}
