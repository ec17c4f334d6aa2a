package com.bririlia.demo.tmpx

import com.bririlia.demo.testing.AppSession
import kotlinx.coroutines.flow.first
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TwoSessionsTest {
    @Test fun a() = AppSession().use { s -> s.expect("Comenzar")
        val ch = android.view.Choreographer.getInstance()
        val f = android.view.Choreographer::class.java.getDeclaredField("mLastFrameTimeNanos").apply { isAccessible = true }
        val fs = android.view.Choreographer::class.java.getDeclaredField("mFrameScheduled").apply { isAccessible = true }.getBoolean(ch)
        System.err.println("A frameScheduled=$fs last=${f.getLong(ch)} up=${android.os.SystemClock.uptimeMillis()} next=${org.robolectric.shadows.ShadowChoreographer.getNextVsyncTimeNanos()}")
    }
    @Test fun b() = AppSession().use { s ->
        val main = androidx.compose.ui.platform.AndroidUiDispatcher.Main[kotlin.coroutines.ContinuationInterceptor] as androidx.compose.ui.platform.AndroidUiDispatcher
        val ch = main.choreographer
        val f = android.view.Choreographer::class.java.getDeclaredField("mLastFrameTimeNanos").apply { isAccessible = true }
        System.err.println("CHOREO same=${ch === android.view.Choreographer.getInstance()} last=${f.getLong(ch)} now=${System.nanoTime()} up=${android.os.SystemClock.uptimeMillis()} next=${org.robolectric.shadows.ShadowChoreographer.getNextVsyncTimeNanos()} paused=${org.robolectric.shadows.ShadowChoreographer.isPaused()}")
        fun st(tag: String) {
            val sc = org.robolectric.shadows.ShadowPausedSystemClock::class.java
            val sl = sc.getDeclaredField("staticListeners").apply { isAccessible = true }.get(null) as List<*>
            val li = sc.getDeclaredField("listeners").apply { isAccessible = true }.get(null) as List<*>
            val fs = android.view.Choreographer::class.java.getDeclaredField("mFrameScheduled").apply { isAccessible = true }.getBoolean(ch)
            System.err.println("ST $tag static=${sl.size} listeners=${li.size} frameScheduled=$fs last=${f.getLong(ch)} up=${android.os.SystemClock.uptimeMillis()} next=${org.robolectric.shadows.ShadowChoreographer.getNextVsyncTimeNanos()}")
        }
        st("start"); s.ui.idle(100); st("after idle")
        System.err.println("PREFS " + runCatching { com.bririlia.demo.testing.drive { kotlinx.coroutines.withTimeout(5000) { s.container.settings.preferences.first() } } })
        System.err.println("SEED " + runCatching { com.bririlia.demo.testing.drive { kotlinx.coroutines.withTimeout(5000) { s.container.exposure.ensureSeeded() } } })
        runCatching { s.ui.node("Comenzar", 15_000) }.onFailure {
            Thread.getAllStackTraces().forEach { (t, st) ->
                val lines = st.filter { f -> !f.className.startsWith("java.lang.invoke") && !f.className.startsWith("jdk.internal") }.take(40)
                if (lines.any { it.className.contains("bririlia") || it.className.contains("datastore") || it.className.contains("room") })
                    System.err.println("THREAD ${t.name}\n" + lines.joinToString("\n") { "   $it" })
            }
            throw it
        }
        Unit
    }
}
