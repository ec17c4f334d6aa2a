package com.bririlia.demo.data.network

import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Attaches `Authorization: Bearer` to every request EXCEPT the session, status and
 * health endpoints (by path, so it won't recurse into the bootstrap), and handles
 * 401 by re-bootstrapping once and retrying. The retry is bounded to a single
 * re-mint — a second 401 is returned as is rather than looping.
 */
class SessionAuthInterceptor(private val sessions: SessionManager) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val path = original.url.encodedPath
        // Matching on the path suffix keeps working under any base path prefix.
        if (path.endsWith("/v1/session/bootstrap") ||
            path.endsWith("/v1/session/end") ||
            path.endsWith("/v1/status") ||
            path.endsWith("/health")
        ) {
            return chain.proceed(original)
        }

        // Blocks the OkHttp worker thread until a token is available.
        val token = runBlocking { sessions.token() }
        val response =
            chain.proceed(
                original.newBuilder().header("Authorization", "Bearer $token").build(),
            )
        // Only 401 triggers a re-mint. Other error codes pass through unchanged.
        if (response.code != 401) return response

        // The token was rejected: drop it, mint a fresh one, and retry exactly once.
        response.close()
        val fresh =
            runBlocking {
                sessions.invalidate()
                sessions.token(forceRefresh = true)
            }
        // Whatever this second attempt returns, including another 401, goes straight back.
        return chain.proceed(
            original.newBuilder().header("Authorization", "Bearer $fresh").build(),
        )
    }
}
