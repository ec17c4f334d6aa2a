/*
 * Adapts Play Services tasks to coroutines and turns sign-in errors into text a user can act on.
 * awaitResult suspends on a Task, and callers can pass any exception it throws to authFailureOf,
 * which reduces it to an AuthFailure; message() then gives the fixed Spanish sentence for the
 * screen. firebaseAuthOrNull returns null while no FirebaseApp is initialized, so callers can
 * report NOT_CONFIGURED instead of reaching FirebaseAuth.getInstance() with no app. In
 * authFailureOf the branches are tried top to bottom, so each subclass sits above its parent: both
 * credential cases come before GetCredentialException, and weak-password comes before
 * invalid-credentials and the generic FirebaseAuthException.
 */
package com.bririlia.demo.data.account

import android.content.Context

import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

/** Suspends until the task completes, resuming with its result or failure. */
suspend fun <T> Task<T>.awaitResult(): T = suspendCancellableCoroutine { continuation ->
    addOnCompleteListener { task ->
        val cause = task.exception
        // The exception is checked before the cancelled flag, so a task that carries an error
        // reports that error even if it is also marked cancelled.
        when {
            // The task's own exception is rethrown unchanged, so its Firebase or credential type
            // reaches authFailureOf and can be mapped, for example FirebaseNetworkException to
            // NETWORK.
            cause != null -> continuation.resumeWithException(cause)
            // A cancelled task with no exception has no result to return, so it is surfaced as an
            // IllegalStateException; authFailureOf matches none of its branches for that type and
            // falls through to UNKNOWN.
            task.isCanceled -> continuation.resumeWithException(
                IllegalStateException("The task was cancelled"),
            )
            else -> continuation.resume(task.result)
        }
    }
}

/**
 * The FirebaseAuth instance, or null when no Firebase app is configured.
 */
internal fun firebaseAuthOrNull(context: Context): FirebaseAuth? =
    if (FirebaseApp.getApps(context).isEmpty()) null else FirebaseAuth.getInstance()

/** Maps a sign-in failure onto one of our fixed, plain-language reasons. */
internal fun authFailureOf(error: Throwable): AuthFailure = when (error) {
    is GetCredentialCancellationException -> AuthFailure.CANCELLED
    is NoCredentialException -> AuthFailure.NO_GOOGLE_ACCOUNT
    is GetCredentialException -> AuthFailure.GOOGLE_UNAVAILABLE

    is FirebaseNetworkException -> AuthFailure.NETWORK
    is FirebaseTooManyRequestsException -> AuthFailure.TOO_MANY_REQUESTS
    is FirebaseAuthWeakPasswordException -> AuthFailure.WEAK_PASSWORD
    is FirebaseAuthUserCollisionException -> AuthFailure.EMAIL_IN_USE
    is FirebaseAuthInvalidUserException ->
        if (error.errorCode == "ERROR_USER_DISABLED") AuthFailure.USER_DISABLED
        else AuthFailure.INVALID_CREDENTIALS
    is FirebaseAuthInvalidCredentialsException ->
        if (error.errorCode == "ERROR_INVALID_EMAIL") AuthFailure.INVALID_EMAIL
        else AuthFailure.INVALID_CREDENTIALS
    is FirebaseAuthException -> when (error.errorCode) {
        "ERROR_OPERATION_NOT_ALLOWED" -> AuthFailure.METHOD_DISABLED
        "ERROR_TOO_MANY_REQUESTS" -> AuthFailure.TOO_MANY_REQUESTS
        "ERROR_NETWORK_REQUEST_FAILED" -> AuthFailure.NETWORK
        "ERROR_WEAK_PASSWORD",
        "ERROR_PASSWORD_DOES_NOT_MEET_REQUIREMENTS",
        -> AuthFailure.WEAK_PASSWORD
        else -> AuthFailure.UNKNOWN
    }
    else -> AuthFailure.UNKNOWN
}

/** The Spanish sentence shown for [AuthFailure]. */
fun AuthFailure.message(): String = when (this) {
    // Each reason maps to exactly one fixed sentence, and this when has no else branch, so adding
    // a new AuthFailure value will not compile until a sentence is added here.
    AuthFailure.NOT_CONFIGURED -> "El inicio de sesión no está disponible en esta versión de la app."
    AuthFailure.METHOD_DISABLED -> "Este método de acceso todavía no está habilitado. Prueba con otro o inténtalo más tarde."
    AuthFailure.INVALID_EMAIL -> "Ese correo no parece válido. Revísalo e inténtalo de nuevo."
    AuthFailure.INVALID_CREDENTIALS -> "El correo o la contraseña no son correctos."
    AuthFailure.EMAIL_IN_USE -> "Ya existe una cuenta con ese correo. Inicia sesión o restablece tu contraseña."
    AuthFailure.WEAK_PASSWORD -> "La contraseña es demasiado débil. Usa al menos 8 caracteres, con letras y números."
    AuthFailure.USER_DISABLED -> "Esta cuenta está desactivada. Escríbenos a ayuda@soporte.example."
    AuthFailure.TOO_MANY_REQUESTS -> "Demasiados intentos seguidos. Espera unos minutos e inténtalo de nuevo."
    AuthFailure.NETWORK -> "No hay conexión. Revisa tu internet e inténtalo de nuevo."
    AuthFailure.CANCELLED -> "Se canceló el inicio de sesión."
    AuthFailure.NO_GOOGLE_ACCOUNT -> "No encontramos una cuenta de Google en este teléfono. Añade una en Ajustes o usa tu correo."
    AuthFailure.GOOGLE_UNAVAILABLE -> "No se pudo abrir el inicio de sesión con Google en este teléfono. Usa tu correo."
    AuthFailure.EMAIL_NOT_VERIFIED -> "Todavía no vemos tu correo confirmado. Abre el enlace que te enviamos y vuelve a intentarlo."
    AuthFailure.UNKNOWN -> "No se pudo completar el inicio de sesión. Inténtalo de nuevo."
}
