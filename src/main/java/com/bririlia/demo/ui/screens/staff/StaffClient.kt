/*
 * Sends authenticated JSON requests to the staff endpoints of the app's API and turns failures
 * into StaffFailure. Each call first gets an identity token, then runs the blocking HTTP call on
 * the IO dispatcher and returns the parsed response object.
 */
package com.bririlia.demo.ui.screens.staff

import android.content.Context

import com.bririlia.demo.BririLiaApplication

import com.bririlia.demo.data.account.FirebaseIdentityProvider
import com.bririlia.demo.data.account.IdentityResult

import java.util.concurrent.TimeUnit

import kotlin.io.use

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class StaffClient(context: Context) {
    private val app = context.applicationContext as BririLiaApplication
    private val identity = FirebaseIdentityProvider(context.applicationContext)
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    suspend fun request(path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
        // Any result other than a token fails as denied before any network call is made.
        val token = (identity.idToken(false) as? IdentityResult.Token)?.idToken
            ?: throw StaffFailure("Inicia sesión con una cuenta verificada.", denied = true)
        return withContext(Dispatchers.IO) {
            // The same address as the app's API client: the stored override, else the hosted API.
            val request = Request.Builder()
                .url(app.container.apiClient.baseUrl().trimEnd('/') + "/v1/staff/$path")
                .header("Authorization", "Bearer $token")
                .method(method, if (method == "GET") null else (body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType()))
                .build()
            // `use` closes the response on every path, including the thrown failure.
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    val message = when (response.code) {
                        401 -> "Vuelve a iniciar sesión con una cuenta verificada."
                        403 -> "Esta cuenta no tiene autorización para este panel."
                        409 -> "Ese correo ya está registrado."
                        400 -> "Revisa los datos del formulario."
                        else -> "No se pudo actualizar el panel. Inténtalo de nuevo."
                    }
                    // Only 401 and 403 mark the failure as denied.
                    throw StaffFailure(message, response.code == 401 || response.code == 403)
                }
                // An absent body yields an empty object; a non-JSON body makes the constructor
                // throw.
                JSONObject(response.body?.string() ?: "{}")
            }
        }
    }
}
