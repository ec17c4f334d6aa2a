package com.bririlia.demo.testing

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.test.platform.app.InstrumentationRegistry
import com.bririlia.demo.AppContainer
import com.bririlia.demo.BririLiaApplication
import com.bririlia.demo.core.model.Mood
import com.bririlia.demo.data.account.AuthOutcome
import com.bririlia.demo.data.account.OpenResult
import com.bririlia.demo.stub.server.StubServer
import com.bririlia.demo.ui.navigation.AppRestart
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.io.Closeable

/**
 * The app as a user starts it, for the job tests: the stub server on 127.0.0.1 (its address stored as
 * the app's API address setting unless [server] is false), the host's device part, and MainActivity
 * launched from the launcher intent, driven through [ui].
 */
class AppSession(server: Boolean = true) : Closeable {
    val app = RuntimeEnvironment.getApplication() as BririLiaApplication
    val device = DeviceHost(app)
    val server: StubServer? = if (server) StubServer.start() else null
    val container: AppContainer get() = app.container
    lateinit var activity: Activity
        private set
    lateinit var ui: ComposeDriver
        private set

    /** The intents the app handed to other apps, oldest first. */
    val handedOn = mutableListOf<Intent>()

    init {
        // A phone driven by touch is in touch mode (else a dialog's first focusable takes keyboard focus and shows its tooltip).
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        this.server?.let { s -> drive { app.container.settings.setApiBaseUrlOverride(s.baseUrl) } }
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    private var controller: ActivityController<out Activity>? = null

    private fun launch(intent: Intent) {
        // What the system does with an activity that finished: it closes it as the next one starts.
        controller?.takeIf { activity.isFinishing }?.pause()?.stop()?.destroy()
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        controller = Robolectric.buildActivity(cls, intent).setup()
        activity = controller!!.get()
        ui = ComposeDriver(activity)
        settle(1000)
    }

    /** Lets time pass (the app's and some real time), readying text-to-speech and following a restart of the app. */
    fun settle(ms: Long = 300) {
        device.readyTextToSpeech()
        ui.settle(ms, realMs = 600)
        device.readyTextToSpeech()
        // Only the app's own activities start here; what goes to another app (a permission prompt, answered
        // through the device; the dialler) is kept in [handedOn].
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: break
            if (next.component?.packageName == app.packageName) launch(next) else handedOn += next
        }
    }

    /** The user leaves the app and opens it again from the launcher (the process and its stores stay). */
    fun relaunch() {
        activity.finish()
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /** Onboarding as a person goes through it, from Landing (or Welcome, where an onboarded person lands) to Home. */
    fun onboard(name: String = "Ana", mood: Mood = Mood.CALM) {
        var waits = 0
        while (!sees("Saltar") && !sees("Iniciar sesión o crear cuenta") && waits++ < 100) settle(200)
        if (sees("Iniciar sesión o crear cuenta")) tap("Comenzar")
        tap("Siguiente"); tap("Entiendo y acepto"); tap("Comenzar")
        type("Nombre o apodo", name); tap("Continuar"); tap(mood.tag); tap("Continuar")
        expect("Hola, ${name.substringBefore(' ')}")
    }

    /** A new e-mail account, verified, confirmed on the server and opened as the account screen does; the app restarts into it. */
    fun signInNewAccount() {
        val email = "ana.${System.nanoTime()}@correo.example"
        drive { app.accountAuth.createWithEmail(email, "clave1234") }
        FirebaseAuth.clickVerificationLink(email)
        val uid = (drive { app.accountAuth.confirmVerified() } as AuthOutcome.SignedIn).uid
        drive { app.confirm(uid) }
        assertEquals(OpenResult.SWITCHED, app.open(uid))
        AppRestart.restart(activity)
        settle()
    }

    fun tap(text: String, exact: Boolean = false) { ui.tap(text, exact); settle() }
    fun type(label: String, text: String, replace: Boolean = false) { ui.type(label, text, replace); settle() }
    fun toggle(label: String) { ui.toggle(label); settle() }
    fun expect(text: String) = ui.assertText(text)
    fun sees(text: String) = ui.find(text) != null
    fun back() { (activity as ComponentActivity).onBackPressedDispatcher.onBackPressed(); settle() }

    override fun close() { server?.stop() }
}
