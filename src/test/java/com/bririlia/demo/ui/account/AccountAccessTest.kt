/*
 * Each test opens its own AppSession and closes it at the end through use. It drives Landing by
 * its Spanish texts, then checks the result on screen and in the Firebase user and the session's
 * container profile. The sign-up test depends on its order: the first confirmation attempt comes
 * before the verification link is clicked.
 */
package com.bririlia.demo.ui.account

import android.accounts.Account
import android.accounts.AccountManager
import com.bririlia.demo.data.account.ProfileScope
import com.bririlia.demo.testing.AppSession
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Account access from Landing: sign up with e-mail verification, a wrong password, Google. */
@RunWith(RobolectricTestRunner::class)
class AccountAccessTest {

    @Test
    fun signUpVerifiedAndConfirmedSwitchesToTheAccountProfile() = AppSession().use { s ->
        s.tap("Iniciar sesión o crear cuenta")
        s.tap("Crear una cuenta")
        s.type("Correo electrónico", "lucia@correo.example")
        s.type("Contraseña", "clave1234")
        s.type("Repite la contraseña", "clave1234")
        s.tap("Crear cuenta")
        s.expect("Confirma tu correo")
        s.expect("Te enviamos un enlace a lucia@correo.example.")
        s.tap("Ya confirmé mi correo")
        // Confirming before the link is clicked must leave the user in the anonymous profile; the
        // second attempt, after the click, is the one that succeeds.
        s.expect("Todavía no vemos tu correo confirmado.")
        assertTrue(s.container.profile.isAnonymous)
        assertTrue(FirebaseAuth.clickVerificationLink("lucia@correo.example"))
        s.tap("Ya confirmé mi correo")
        s.expect("Tu cuenta quedó registrada")
        // The activity before Continuar, compared by identity afterwards.
        val before = s.activity
        s.tap("Continuar")
        // The app restarted into the account's own profile, onto Home.
        assertTrue(s.activity !== before)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        assertEquals(ProfileScope.forAccount(uid), s.container.profile)
        // The server's stored account under the new uid must carry the address typed at sign-up.
        assertEquals("lucia@correo.example", s.server!!.state.accounts[uid]?.email)
        s.tap("Mi perfil")
        s.expect("Sesión iniciada")
    }

    @Test
    fun wrongPasswordShowsItsMessage() = AppSession().use { s ->
        // The host's part: an account that already exists.
        FirebaseAuth.getInstance().apply { createUserWithEmailAndPassword("tomas@correo.example", "clave1234"); signOut() }
        s.tap("Iniciar sesión o crear cuenta")
        s.type("Correo electrónico", "tomas@correo.example")
        s.type("Contraseña", "otra5678")
        s.tap("Iniciar sesión")
        s.expect("El correo o la contraseña no son correctos.")
        // A failed sign-in must leave no current user, since the existing account was signed out
        // before the screen was driven.
        assertEquals(null, FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun googleSignInEndsSignedIn() = AppSession().use { s ->
        AccountManager.get(s.app).addAccountExplicitly(Account("marta@gmail.example", "com.google"), null, null)
        s.tap("Iniciar sesión o crear cuenta")
        s.tap("Continuar con Google")
        s.expect("Tu cuenta quedó registrada")
        assertEquals("marta@gmail.example", FirebaseAuth.getInstance().currentUser?.email)
        s.tap("Continuar")
        assertEquals(ProfileScope.forAccount(FirebaseAuth.getInstance().currentUser!!.uid), s.container.profile)
    }
}
