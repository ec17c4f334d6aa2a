/*
 * Exercises FirebaseAccountAuth's email and Google sign-in paths on Robolectric, without the app's
 * own Application class. Setup starts FirebaseApp once, as the init provider would, and turns off
 * the platform credential service. Each test then takes one account from creation or device lookup
 * to readyAccount, which returns the uid and address only after sign-in completes.
 */
package com.bririlia.demo.data.account

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Application
import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.provider.FirebaseInitProvider
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import com.bririlia.demo.testing.drive
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FirebaseAccountAuthTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Skipped when a FirebaseApp already exists for this context, so the provider is created at
     * most once per application.
     */
    @Before
    fun startFirebase() {
        // What a device does with the manifest's FirebaseInitProvider before the app starts.
        if (FirebaseApp.getApps(app).isEmpty()) Robolectric.buildContentProvider(FirebaseInitProvider::class.java).create()
        // A device without the platform's credential service: Credential Manager uses the manifest's provider.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    }

    @Test
    fun emailAccountSignsInOnlyOnceItsAddressIsVerified() {
        val auth = FirebaseAccountAuth(app)
        assertTrue(auth.isConfigured())
        val email = "ana.${System.nanoTime()}@correo.example"
        // linkSent shows that creation also sent the verification mail; until the link is used,
        // pendingVerification holds the address, readyAccount is null and confirmVerified fails
        // with EMAIL_NOT_VERIFIED.
        assertEquals(AuthOutcome.NeedsVerification(email, linkSent = true), drive { auth.createWithEmail(email, "clave1234") })
        assertEquals(email, auth.pendingVerification())
        assertNull(auth.readyAccount())
        assertEquals(AuthOutcome.Failure(AuthFailure.EMAIL_NOT_VERIFIED), drive { auth.confirmVerified() })

        assertTrue(FirebaseAuth.clickVerificationLink(email))
        val signedIn = drive { auth.confirmVerified() } as AuthOutcome.SignedIn
        assertEquals(signedIn.uid to email, auth.readyAccount())
        // The token handed to the backend carries the verification that confirmVerified refreshed.
        val token = (drive { FirebaseIdentityProvider(app).idToken(false) } as IdentityResult.Token).idToken
        // Only the first dot-separated segment is decoded, as base64url JSON, so the test reads
        // the uid, email_verified and provider claims without checking any signature.
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(token.substringBefore('.'))))
        assertEquals(listOf(signedIn.uid, true, "password"), listOf(claims["uid"], claims["email_verified"], claims["provider"]))

        // After abandon, a wrong password fails with the user-facing message, a second create with
        // the same address is refused as EMAIL_IN_USE, and the right password gives the same
        // SignedIn outcome as before.
        auth.abandon()
        val wrong = drive { auth.signInWithEmail(email, "otra1234") } as AuthOutcome.Failure
        assertEquals("El correo o la contraseña no son correctos.", wrong.reason.message())
        assertEquals(AuthOutcome.Failure(AuthFailure.EMAIL_IN_USE), drive { auth.createWithEmail(email, "clave1234") })
        assertEquals(signedIn, drive { auth.signInWithEmail(email, "clave1234") })
    }

    @Test
    fun googleAccountOfTheDeviceSignsInThroughCredentialManager() {
        val auth = FirebaseAccountAuth(app)
        // With no Google account on the device the call fails as NO_GOOGLE_ACCOUNT; once an
        // account of type com.google is added to AccountManager, the same call succeeds and
        // readyAccount pairs the uid with that account's name.
        assertEquals(AuthOutcome.Failure(AuthFailure.NO_GOOGLE_ACCOUNT), drive { auth.signInWithGoogle(app) })
        AccountManager.get(app).addAccountExplicitly(Account("luis@gmail.example", "com.google"), null, null)
        val signedIn = drive { auth.signInWithGoogle(app) } as AuthOutcome.SignedIn
        assertEquals(signedIn.uid to "luis@gmail.example", auth.readyAccount())
    }
}
