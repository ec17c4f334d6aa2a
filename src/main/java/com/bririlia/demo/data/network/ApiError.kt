package com.bririlia.demo.data.network

import com.bririlia.demo.data.account.AccountProblem
import com.bririlia.demo.data.account.AccountSessionException
import com.bririlia.demo.data.network.dto.ErrorEnvelopeDto
import kotlinx.serialization.json.Json
import retrofit2.HttpException
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

/**
 * Errores de cara a usuario-paciente que vienen del backend de NeuroIA.
 *
 * El mensaje en español es el texto accionable que la UI puede pintar
 * directamente; `retryable` indica si tiene sentido reintentar.
 */
sealed class ApiError(
    val code: String,
    val retryable: Boolean,
) {
    /**
     * The when is exhaustive over the sealed subclasses, so a new subclass fails to compile until
     * it gets a message here.
     */
    val userMessage: String
        get() = when (this) {
            Offline -> "No hay conexión con NeuroIA en este momento. Tus herramientas locales siguen disponibles."
            Timeout -> "NeuroIA tardó más de lo esperado. ¿Lo intentamos otra vez?"
            ModelUnavailable -> "NeuroIA no está disponible en este momento (puede estar iniciándose). Inténtalo de nuevo en unos minutos."
            // It shares the Timeout text, so the user sees the same message whether the transport
            // or the model timed out.
            ModelTimeout -> "NeuroIA tardó más de lo esperado. ¿Lo intentamos otra vez?"
            ModelBadResponse -> "NeuroIA no pudo preparar una respuesta clara. Inténtalo de nuevo."
            ModelQuotaExceeded -> "NeuroIA llegó a su límite de uso de hoy. Vuelve a intentarlo mañana; tus herramientas de Psico Care siguen disponibles."
            SessionFailed -> "No pudimos iniciar una sesión segura con el servidor. Inténtalo de nuevo."
            RateLimited -> "Vamos con calma: espera unos segundos antes de enviar otro mensaje."
            ConversationBusy -> "Todavía se está procesando un mensaje de esta conversación. Espera un momento antes de reintentar."
            is Invalid -> "Ese mensaje no se pudo enviar. Revisa el texto e inténtalo de nuevo."
            AccountRequired -> "Para conversar con NeuroIA necesitas iniciar sesión con tu cuenta de Psico Care."
            is Account -> when (problem) {
                // This is exhaustive over AccountProblem, so a new enum value also needs a
                // message.
                AccountProblem.NOT_CONFIGURED ->
                    "El inicio de sesión con cuenta no está disponible en esta versión de la app."
                AccountProblem.SIGNED_OUT ->
                    "Inicia sesión para continuar con tu cuenta."
                AccountProblem.TOKEN_EXPIRED,
                AccountProblem.TOKEN_REJECTED ->
                    "Tu sesión de cuenta venció o no se pudo verificar. Vuelve a iniciar sesión."
                AccountProblem.UNAVAILABLE ->
                    "El inicio de sesión no está disponible ahora. Inténtalo más tarde."
                AccountProblem.PROVIDER_FAILED ->
                    "No se pudo verificar tu cuenta. Revisa tu conexión e inténtalo de nuevo."
                AccountProblem.EMAIL_UNVERIFIED ->
                    "Confirma tu correo con el enlace que te enviamos y vuelve a intentarlo."
                AccountProblem.WRONG_ACCOUNT ->
                    "Esta sesión corresponde a otra cuenta. Inicia sesión con la cuenta correcta."
                AccountProblem.BAD_RESPONSE ->
                    "El servidor respondió algo inesperado. Inténtalo de nuevo en un momento."
            }
            is Server -> "Algo salió mal en el servidor. Inténtalo de nuevo."
        }

    /** Transporte roto o servidor/pasarela no disponible (502, 503, 504, 530). */
    data object Offline : ApiError("OFFLINE", true)
    data object Timeout : ApiError("TIMEOUT", true)
    data object ModelUnavailable : ApiError("MODEL_UNAVAILABLE", true)
    data object ModelTimeout : ApiError("MODEL_TIMEOUT", true)
    data object ModelBadResponse : ApiError("MODEL_BAD_RESPONSE", true)
    /**
     * This is the only model error that is not retryable, and its message tells the user to try
     * again tomorrow.
     */
    data object ModelQuotaExceeded : ApiError("MODEL_QUOTA_EXCEEDED", false)
    data object SessionFailed : ApiError("SESSION_FAILED", true)
    data object RateLimited : ApiError("RATE_LIMITED", true)
    data object ConversationBusy : ApiError("CONVERSATION_BUSY", true)
    data class Invalid(val details: List<String>) : ApiError("INVALID_REQUEST", false)

    /** El backend exige una cuenta (`ACCOUNT_REQUIRED`). */
    data object AccountRequired : ApiError("ACCOUNT_REQUIRED", false)

    /**
     * Fallo de la capa de cuenta. `code` lleva el problema con el prefijo
     * `ACCOUNT_`. Transitorios (no disponible, proveedor caído, respuesta
     * mala) admiten reintento.
     */
    data class Account(val problem: AccountProblem) : ApiError(
        code = "ACCOUNT_${problem.name}",
        retryable = problem == AccountProblem.UNAVAILABLE ||
            problem == AccountProblem.PROVIDER_FAILED ||
            problem == AccountProblem.BAD_RESPONSE,
    )

    /** Cualquier error del servidor que no tenga una rama específica arriba. */
    data class Server(val serverCode: String) : ApiError(serverCode, true)

    /**
     * El chat necesita que haya un usuario que inicie sesión.
     *
     * Incluye el caso en que el backend rechazó la petición como
     * `ACCOUNT_REQUIRED`.
     */
    val needsSignIn: Boolean
        get() = this == AccountRequired || (this is Account && problem in SIGN_IN_PROBLEMS)

    companion object {
        /** Problemas de cuenta que la UI resuelve iniciando sesión. */
        private val SIGN_IN_PROBLEMS = setOf(
            AccountProblem.SIGNED_OUT,
            AccountProblem.TOKEN_EXPIRED,
            AccountProblem.TOKEN_REJECTED,
            AccountProblem.EMAIL_UNVERIFIED,
            AccountProblem.WRONG_ACCOUNT,
        )

        fun from(error: Throwable): ApiError {
            // Nunca "mapees" una cancelación: se relanza intacta.
            if (error is CancellationException) throw error
            // Problema de la capa de cuenta: el boundary HTTP no se cruzó, así que
            // mapear el HTTP del backend pintaría un error engañoso aquí.
            if (error is AccountSessionException) return Account(error.problem)
            // El bootstrap envuelve el fallo real. Sin desenrollarlo, el HTTP
            // real desaparecería antes de poder mapearlo.
            if (error is SessionBootstrapException) {
                // This is null when every link in the cause chain is a SessionBootstrapException,
                // which falls to the else branch as SessionFailed.
                val cause = error.rootCause()
                return when {
                    // This check runs before serverCode(), so a 429 is classified without reading
                    // the body. ACCOUNT_REQUIRED must stay above the generic HttpException branch
                    // or it would become SessionFailed.
                    cause is HttpException && cause.code() == 429 -> RateLimited
                    cause is HttpException && cause.serverCode() == "ACCOUNT_REQUIRED" -> AccountRequired
                    cause is HttpException -> SessionFailed
                    // A SocketTimeoutException during bootstrap lands here as Offline, not
                    // Timeout, because it is an IOException.
                    cause is IOException -> Offline
                    else -> SessionFailed
                }
            }
            // SocketTimeoutException must precede IOException, its supertype, or Timeout would
            // never be returned.
            return when (error) {
                is SocketTimeoutException -> Timeout
                is IOException -> Offline
                is HttpException -> fromHttp(error)
                else -> Server("UNEXPECTED")
            }
        }

        // Ignora claves desconocidas del cuerpo de error.
        private val json = Json { ignoreUnknownKeys = true }

        // Any failure to read or decode the body yields null, so callers fall back to the HTTP
        // status instead of throwing from inside error mapping.
        private fun HttpException.envelope(): ErrorEnvelopeDto? =
            runCatching { response()?.errorBody()?.string() }
                .getOrNull()
                ?.let { raw ->
                    runCatching { json.decodeFromString<ErrorEnvelopeDto>(raw) }.getOrNull()
                }

        /** Código de error del backend, o null si el cuerpo no lo trajo. */
        private fun HttpException.serverCode(): String? = envelope()?.error?.code

        /** El bootstrap se desenrolla hasta el fallo real, no hasta su propio contenedor. */
        private fun SessionBootstrapException.rootCause(): Throwable? =
            generateSequence<Throwable>(this) { it.cause }.firstOrNull { it !is SessionBootstrapException }

        private fun fromHttp(error: HttpException): ApiError {
            // The error body is read once here and reused for both the code and the details. A
            // response body can be consumed only once, so a second envelope() call would find
            // nothing to parse.
            val envelope = error.envelope()
            // Any unlisted code becomes Server(code), which keeps the backend string as the code
            // and marks it retryable.
            return when (val code = envelope?.error?.code) {
                "MODEL_BAD_RESPONSE" -> ModelBadResponse
                "MODEL_QUOTA_EXCEEDED" -> ModelQuotaExceeded
                "MODEL_TIMEOUT" -> ModelTimeout
                "ACCOUNT_REQUIRED" -> AccountRequired
                "SESSION_REQUIRED", "SESSION_INVALID", "SESSION_EXPIRED" -> SessionFailed
                "MODEL_UNAVAILABLE" -> ModelUnavailable
                "RATE_LIMITED" -> RateLimited
                "CONVERSATION_BUSY" -> ConversationBusy
                "INVALID_REQUEST" -> Invalid(envelope?.error?.details.orEmpty())
                // This branch is reached when the body is missing, unreadable, not a valid
                // envelope, or lacks a code.
                null -> when (error.code()) {
                    // Sin cuerpo legible: deduce lo más útil para la UI por status.
                    429 -> RateLimited
                    // These statuses map to Offline, as its doc lists, and are therefore
                    // retryable.
                    530, 502, 503, 504 -> Offline
                    else -> Server("HTTP_${error.code()}")
                }
                else -> Server(code)
            }
        }
    }
}
