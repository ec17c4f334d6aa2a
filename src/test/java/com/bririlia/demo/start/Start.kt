package com.bririlia.demo.start

import android.accounts.Account
import android.accounts.AccountManager
import com.bririlia.demo.stub.server.StubServer
import com.bririlia.demo.testing.AppSession
import com.google.firebase.auth.FirebaseAuth
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/** The steps a steps file may use, one a line. */
const val STEPS = "tap TEXT | toggle LABEL | type LABEL=TEXT | say TEXT | camera FILE | allow | deny | back | wait MS | " +
    "expect TEXT | verify-mail EMAIL | reset-mail EMAIL=NEW_PASSWORD | google-account EMAIL | shot NAME | print"

/**
 * The start: builds nothing itself (Maven did), starts the stub server on 127.0.0.1 and launches the
 * app's launcher activity under Robolectric as a user would, following a steps file:
 *   mvn -B -Pstart test -Dstart.script=start.steps
 * Steps, one a line (# comments): see [STEPS].
 * After every step the texts on screen are printed (with what text-to-speech spoke and the intents handed to
 * another app) and a PNG goes to target/start/NN-step.png.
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
        // The app from the launcher intent, as the job tests start it; the user sets the API address.
        val s = AppSession(server = false)
        var n = 0
        fun show(label: String) {
            val png = s.ui.screenshot(File(out, "%02d-%s.png".format(n++, label.replace(Regex("[^A-Za-z0-9]+"), "_").take(40))))
            println("== $label  (${s.activity.javaClass.simpleName}, ${png.path})")
            s.device.newlySpoken().forEach { println("== spoken: $it") }
            s.handedOn.forEach { i ->
                val asked = i.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")?.joinToString()
                println("== handed to another app: ${i.action} ${asked ?: i.dataString.orEmpty()}")
            }
            s.handedOn.clear()
            println(s.ui.screenText())
        }
        s.settle(1500)
        show("launch")
        for ((cmd, arg) in steps()) {
            val (key, value) = arg.substringBefore('=') to arg.substringAfter('=')
            when (cmd) {
                "tap" -> s.tap(arg)
                "toggle" -> s.toggle(arg)
                "type" -> s.type(key, value, replace = true)
                "say" -> s.device.say(arg)
                "camera" -> s.device.showCamera(if (arg.isBlank() || arg == "none") null else File(arg))
                "allow", "deny" -> check(s.device.answerPermission(s.activity, cmd == "allow")) { "no permission prompt is open" }
                "back" -> s.back()
                // The app's clock and real time both (a countdown on delay() needs real time too).
                "wait" -> (arg.toLongOrNull() ?: 1000).let { s.ui.settle(it, realMs = it) }
                "expect" -> s.expect(arg)
                "verify-mail" -> check(FirebaseAuth.clickVerificationLink(arg)) { "no verification e-mail was sent to $arg" }
                "reset-mail" -> check(FirebaseAuth.clickPasswordResetLink(key, value)) { "no reset e-mail was sent to $key" }
                "google-account" -> AccountManager.get(s.app).addAccountExplicitly(Account(arg, "com.google"), null, null)
                "shot" -> { show(arg.ifBlank { "shot" }); continue }
                "print" -> { println(s.ui.screenText()); continue }
                else -> error("unknown step '$cmd' ($STEPS)")
            }
            s.settle(800)
            show("$cmd $arg")
        }
        println("== done: $n screenshots in ${out.path}")
    }
}
