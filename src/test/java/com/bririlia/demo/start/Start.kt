package com.bririlia.demo.start

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import com.bririlia.demo.stub.server.StubServer
import com.bririlia.demo.testing.ComposeDriver
import com.bririlia.demo.testing.DeviceHost
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * The start: builds nothing itself (Maven did), starts the stub server on 127.0.0.1 and launches the
 * app's launcher activity under Robolectric as a user would, following a steps file:
 *   mvn -B -Pstart test -Dstart.script=start.steps
 * Steps, one a line (# comments): tap TEXT | type LABEL=TEXT | say TEXT | camera FILE | allow | deny |
 * back | wait MS | expect TEXT | shot NAME | print.
 * After every step the texts on screen are printed and a PNG goes to target/start/NN-step.png.
 */
object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        val server = StubServer.start(port = System.getProperty("start.port", "8787").toInt())
        println("== stub server at ${server.baseUrl}")
        val result = try {
            JUnitCore().run(StartSession::class.java)
        } finally {
            server.stop()
        }
        result.failures.forEach { System.err.println("START FAILED: ${it.message}\n${it.trace}") }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** Not a test: its name matches none of Surefire's patterns; only [Start] runs it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartSession {

    private fun steps(): List<Pair<String, String>> {
        val script = System.getProperty("start.script").orEmpty()
        val text = if (script.isNotBlank()) File(script).readText() else System.getProperty("start.steps").orEmpty()
        return text.split('\n').map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
            .map { line -> line.substringBefore(' ').lowercase() to line.substringAfter(' ', "").trim() }
    }

    @Test
    fun run() {
        System.getProperty("start.qualifiers")?.takeIf { it.isNotBlank() }?.let { RuntimeEnvironment.setQualifiers(it) }
        val out = File(System.getProperty("start.out", "target/start")).apply { mkdirs() }
        val app = RuntimeEnvironment.getApplication()
        val device = DeviceHost(app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no MAIN/LAUNCHER activity in the manifest")
        var activity: Activity = start(launch)
        var ui = ComposeDriver(activity)
        var n = 0
        fun settle(ms: Long) {
            device.readyTextToSpeech()
            ui.settle(ms, realMs = 1500)
            device.readyTextToSpeech()
        }
        fun show(label: String) {
            val png = ui.screenshot(File(out, "%02d-%s.png".format(n++, label.replace(Regex("[^A-Za-z0-9]+"), "_").take(40))))
            println("== $label  (${activity.javaClass.simpleName}, ${png.path})\n${ui.screenText()}")
        }
        settle(1500)
        show("launch")
        for ((cmd, arg) in steps()) {
            when (cmd) {
                "tap" -> ui.tap(arg)
                "type" -> ui.type(arg.substringBefore('='), arg.substringAfter('='))
                "say" -> device.say(arg)
                "camera" -> device.showCamera(if (arg.isBlank() || arg == "none") null else File(arg))
                "allow", "deny" -> check(device.answerPermission(activity, cmd == "allow")) { "no permission prompt is open" }
                "back" -> (activity as? ComponentActivity)?.onBackPressedDispatcher?.onBackPressed() ?: activity.finish()
                "wait" -> settle(arg.toLongOrNull() ?: 1000)
                "expect" -> ui.assertText(arg)
                "shot" -> { show(arg.ifBlank { "shot" }); continue }
                "print" -> { println(ui.screenText()); continue }
                else -> error("unknown step '$cmd' (tap, type, say, camera, allow, deny, back, wait, expect, shot, print)")
            }
            settle(800)
            // Follow an activity the step started (the app restarts itself after a profile switch).
            shadowOf(app).nextStartedActivity?.let { next ->
                activity = start(next)
                ui = ComposeDriver(activity)
                settle(1000)
            }
            show("$cmd $arg")
        }
        println("== done: $n screenshots in ${out.path}")
    }

    private fun start(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }
}
