/*
 * Runs the app's chat, session, support and account flows over the network against a StubServer
 * started for each test. Setup starts the server, builds a DeviceHost for the application and
 * stores the server's URL as the API base override before any test body runs. Each test then
 * reaches the services through app.container, and the server is stopped afterwards. Server-side
 * controls such as expireSessions, and FirebaseAuth.clickVerificationLink, let a test put the
 * backend into the case it wants.
 */
package com.bririlia.demo.data

import com.bririlia.demo.BririLiaApplication
import com.bririlia.demo.core.model.ChatMessage
import com.bririlia.demo.core.model.ChatRole
import com.bririlia.demo.core.model.ContactMethod
import com.bririlia.demo.core.model.NeuroIaMode
import com.bririlia.demo.core.model.SafetyAction
import com.bririlia.demo.core.model.SafetyLevel
import com.bririlia.demo.core.model.SupportStatus
import com.bririlia.demo.core.model.SupportTopic
import com.bririlia.demo.data.account.AuthOutcome
import com.bririlia.demo.data.account.FirebaseAccountAuth
import com.bririlia.demo.data.account.OpenResult
import com.bririlia.demo.data.network.ApiResult
import com.bririlia.demo.data.network.SessionEnd
import com.bririlia.demo.data.repository.AccountState
import com.bririlia.demo.data.repository.ConversationRef
import com.bririlia.demo.data.repository.ModelAvailability
import com.bririlia.demo.stub.server.StubServer
import com.bririlia.demo.testing.DeviceHost
import com.bririlia.demo.testing.drive
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's network side against the stub server, through the container the application builds. */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private lateinit var server: StubServer
    /**
     * A getter rather than a stored value, so each use reads the application Robolectric set up
     * for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as BririLiaApplication

    @Before
    fun pointTheAppAtTheStubServer() {
        server = StubServer.start()
        DeviceHost(app)
        // Set before any test body reaches the network, so every request in these tests targets
        // the local server's URL.
        drive { app.container.settings.setApiBaseUrlOverride(server.baseUrl) }
    }

    @After
    fun stop() = server.stop()

    private fun user(text: String) = ChatMessage(role = ChatRole.USER, content = text)

    @Test
    fun chatRepliesFromTheServerAndACrisisComesBackWithResources() {
        val neuroIa = app.container.neuroIa
        // Casting to ApiResult.Success turns any other result into a ClassCastException, failing
        // the test right at the call.
        val reply = (drive { neuroIa.chat(NeuroIaMode.entries.first(), listOf(user("Mañana tengo un examen de química")), null) } as ApiResult.Success).value
        assertTrue(reply.text.isNotBlank())
        assertEquals(SafetyLevel.NORMAL, reply.safety.level)
        // The same call with a self-harm message must come back marked CRISIS with at least one
        // support resource attached.
        val crisis = (drive { neuroIa.chat(NeuroIaMode.entries.first(), listOf(user("me voy a matar hoy")), null) } as ApiResult.Success).value
        assertEquals(SafetyAction.CRISIS, crisis.safety.action)
        assertTrue(crisis.safety.resources.isNotEmpty())
        assertEquals(ModelAvailability.AVAILABLE, drive { neuroIa.availability() })
    }

    @Test
    fun anExpiredSessionIsBootstrappedAgainOnTheNext401() {
        val sessions = app.container.apiClient.sessions
        val first = drive { sessions.token() }
        // Only the server forgets the session here; the client still holds the first token, so the
        // later calls succeed only if a new session is bootstrapped when the old one is rejected.
        server.expireSessions()
        assertEquals(ModelAvailability.AVAILABLE, drive { app.container.neuroIa.availability() })
        val chat = drive { app.container.neuroIa.chat(NeuroIaMode.entries.first(), listOf(user("hola")), null) }
        assertTrue(chat is ApiResult.Success)
        // A token different from the first shows the session was replaced, not reused.
        assertNotEquals(first, drive { sessions.token() })
    }

    @Test
    fun supportRequestIsSentAndItsStatusRefreshed() {
        val support = app.container.support
        // The request comes back as the server recorded it, starting in RECEIVED.
        val sent = drive {
            support.submit(SupportTopic.entries.first(), ContactMethod.EMAIL, "ana@correo.example", "Quisiera hablar con alguien", true)
        } as ApiResult.Success
        assertEquals(SupportStatus.RECEIVED, sent.value.request.status)
        // refreshStatuses returns how many requests it updated, here the single one sent;
        // afterwards the local requests flow shows it as IN_REVIEW, so the refreshed status is
        // written back.
        assertEquals(1, drive { support.refreshStatuses() })
        assertEquals(SupportStatus.IN_REVIEW, drive { support.requests.first().first() }.status)
    }

    @Test
    fun signUpVerifyConfirmOpenThenSignOutBackToAnonymous() {
        val auth = FirebaseAccountAuth(app)
        // nanoTime keeps the address unique per run, so creation is not refused as an address
        // already in use.
        val email = "marta.${System.nanoTime()}@correo.example"
        // A new email account starts unverified, so creation yields NeedsVerification rather than
        // a uid.
        assertTrue(drive { auth.createWithEmail(email, "clave1234") } is AuthOutcome.NeedsVerification)
        // Marking the address verified is what lets confirmVerified return SignedIn.
        assertTrue(FirebaseAuth.clickVerificationLink(email))
        val uid = (drive { auth.confirmVerified() } as AuthOutcome.SignedIn).uid
        // confirm reports a first-time sign-in for the new uid; open then switches the container
        // to that account's profile, so the profile stops being anonymous.
        assertEquals(AccountState.SignedIn(firstTime = true), drive { app.confirm(uid) })
        assertEquals(OpenResult.SWITCHED, app.open(uid))
        assertTrue(!app.container.profile.isAnonymous)

        // An account conversation gets a receipt from the server.
        val ref = ConversationRef("conv-1", "msg-1")
        // The fourth argument ties the chat to a conversation and message id; the reply's receipt
        // carries that conversation id back.
        val reply = (drive { app.container.neuroIa.chat(NeuroIaMode.entries.first(), listOf(user("Hola de nuevo")), null, ref) } as ApiResult.Success).value
        assertEquals("conv-1", reply.receipt?.conversationId)

        // Leaving the account revokes the server session and returns the container to the
        // anonymous profile.
        val exit = drive { app.profileExit().leaveAccount() }
        assertEquals(SessionEnd.REVOKED, exit.sessionEnd)
        assertTrue(exit.leftAccountProfile)
        assertTrue(app.container.profile.isAnonymous)
    }
}
