/*
 * Exercises a signed-in profile against the stub server: memories are added, corrected, deleted
 * and erased all at once, and the session is signed out. Each test starts from signedIn(), which
 * creates a new account and ends on the profile screen, so every first tap assumes that screen.
 * Results are checked both on screen and in the stub server's own account and session state.
 */
package com.bririlia.demo.ui.profile

import com.bririlia.demo.BririLiaApplication
import com.bririlia.demo.testing.AppSession
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The signed-in profile's jobs: memories against the server, and signing out. */
@RunWith(RobolectricTestRunner::class)
class AccountProfileJobsTest {
    /**
     * A getter, so the application of the current Robolectric run is read on each access.
     */
    private val app get() = RuntimeEnvironment.getApplication() as BririLiaApplication

    /** A new account, signed up, verified and opened, then the app restarted into it (its profile open). */
    private fun signedIn(): AppSession = AppSession().apply {
        signInNewAccount()
        tap("Mi perfil")
        expect("Sesión iniciada")
    }

    @Test
    fun memoriesLoadAddCorrectAndDeleteAgainstTheServer() = signedIn().use { s ->
        s.tap("Privacidad y seguridad")
        // Memories are switched on first, and the list then starts empty for the new account.
        s.toggle("Usar recuerdos")
        s.tap("Ver recuerdos y propósito")
        s.expect("No hay recuerdos guardados.")
        s.type("Objetivo", "dormir mejor")
        s.tap("Guardar")
        s.expect("Objetivo: dormir mejor")
        // Loaded again from the server when the screen opens anew.
        s.back()
        s.tap("Privacidad y seguridad")
        s.tap("Ver recuerdos y propósito")
        s.expect("Objetivo: dormir mejor")
        s.tap("Corregir")
        s.type("Objetivo", "dormir ocho horas", replace = true)
        s.tap("Guardar")
        s.expect("Objetivo: dormir ocho horas")
        assertFalse(s.sees("Objetivo: dormir mejor"))
        s.tap("Eliminar", exact = true)
        s.expect("No hay recuerdos guardados.")
        // Two memories are saved so that the erase-all step is shown clearing more than one.
        s.type("Objetivo", "correr")
        s.tap("Guardar")
        s.type("Objetivo", "leer")
        s.tap("Guardar")
        s.expect("Objetivo: leer")
        s.tap("Eliminar todos estos datos")
        s.expect("No hay recuerdos guardados.")
        assertTrue(s.server!!.state.accounts.values.all { it.memories.isEmpty() })
    }

    @Test
    fun signingOutEndsTheServerSessionAndReturnsToTheAnonymousProfile() = signedIn().use { s ->
        s.tap("Cerrar sesión", exact = true)
        // The first tap opens the question and the second confirms it, in a dialog button with the
        // same label.
        s.tap("Cerrar sesión", exact = true)
        s.expect("Se cerró la conexión con el servidor.")
        s.tap("Aceptar")
        s.expect("Iniciar sesión o crear cuenta")
        assertTrue(app.container.profile.isAnonymous)
        // Only sessions tied to an account (uid set) must be revoked. Sessions without a uid are
        // left out of the check.
        assertTrue(s.server!!.state.sessions.values.filter { it.uid != null }.all { it.revoked })
    }
}
