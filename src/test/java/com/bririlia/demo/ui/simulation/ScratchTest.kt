package com.bririlia.demo.ui.simulation

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.bririlia.demo.core.model.Mood
import com.bririlia.demo.testing.AppSession
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScratchTest {
    private fun windows(): String {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val views = (field.get(instance) as List<View>).toList()
        return views.joinToString { v -> v.javaClass.name + "/" + (if (v is ViewGroup && v.childCount > 0) v.getChildAt(0).javaClass.simpleName else "") + " shown=" + v.isShown }
    }

    @Test
    fun probe() = AppSession().use { s ->
        s.tap("Comenzar"); s.tap("Siguiente"); s.tap("Entiendo y acepto"); s.tap("Comenzar")
        println("W1 " + windows())
        s.type("Nombre o apodo", "Ana"); 
        println("W2 " + windows())
        s.tap("Continuar"); s.tap(Mood.CALM.tag); s.tap("Continuar")
        s.expect("Hola, Ana")
        println("W3 " + windows())
        s.tap("Simulaciones")
        s.tap("Practicar por voz")
        s.expect("Cuéntame un poco sobre ti.")
        println("W4 " + windows())
        println(s.ui.screenText())
        val main = Thread.currentThread()
        val dog = Thread {
            try {
                Thread.sleep(20_000)
                repeat(4) {
                    val st = main.stackTrace
                    println("STACK depth=${st.size}\n" + st.filter { f -> !f.className.startsWith("java.lang.invoke") && !f.className.startsWith("jdk.") && !f.className.startsWith("org.junit") }.take(120).joinToString("\n") { "   $it" })
                    Thread.sleep(1500)
                }
            } catch (e: InterruptedException) {}
        }.apply { isDaemon = true; start() }
        s.ui.scrollIntoView("Hablar"); val n = s.ui.node("Hablar")
        val b = n.boundsInWindow
        val root = s.activity.window.decorView
        val t = android.os.SystemClock.uptimeMillis()
        val looper = shadowOf(Looper.getMainLooper())
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, (b.left + b.right) / 2, (b.top + b.bottom) / 2, 0))
        looper.idleFor(java.time.Duration.ofMillis(50))
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, 1, (b.left + b.right) / 2, (b.top + b.bottom) / 2, 0))
        for (i in 0 until 3000) {
            if (looper.isIdle) { if (i % 50 == 0) println("IDLE at $i " + windows()); looper.idleFor(java.time.Duration.ofMillis(16)); if (i > 1000) break; continue }
            val next = looper.nextScheduledTaskTime
            looper.runOneTask()
            if (i % 50 == 0) println("T$i next=$next " + windows())
        }
        dog.interrupt()
        println(s.ui.screenText())
        println("END " + windows())
    }
}
