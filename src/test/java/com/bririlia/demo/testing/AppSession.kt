package com.bririlia.demo.testing

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import com.bririlia.demo.AppContainer
import com.bririlia.demo.BririLiaApplication
import com.bririlia.demo.stub.server.StubServer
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
    private var controller: ActivityController<out Activity>? = null

    init {
        this.server?.let { s -> drive { app.container.settings.setApiBaseUrlOverride(s.baseUrl) } }
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    private fun launch(intent: Intent) {
        // A finished activity goes away, as the system would end it (its screen stops drawing).
        controller?.takeIf { it.get().isFinishing }?.pause()?.stop()?.destroy()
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
        // Only this app's activities are followed (a permission prompt or another app's screen is not one).
        shadowOf(app).nextStartedActivity?.takeIf { it.component?.packageName == app.packageName }?.let { launch(it) }
    }

    fun tap(text: String, substring: Boolean = true) { ui.tap(text, substring); settle() }
    fun type(label: String, text: String) { ui.type(label, text); settle() }
    fun expect(text: String) = ui.assertText(text)
    fun sees(text: String) = ui.find(text) != null
    fun back() { (activity as ComponentActivity).onBackPressedDispatcher.onBackPressed(); settle() }

    override fun close() { server?.stop() }
}
