package com.bririlia.demo.testing

import android.os.Looper
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * Runs [block] off the main thread and keeps the main looper going meanwhile, as a device would:
 * Firebase's Tasks and the app's main-thread work report there.
 */
fun <T> drive(block: suspend () -> T): T {
    val call = CoroutineScope(Dispatchers.IO).async { block() }
    val deadline = System.currentTimeMillis() + 30_000
    while (!call.isCompleted && System.currentTimeMillis() < deadline) {
        runMainLooper()
        Thread.sleep(2)
    }
    check(call.isCompleted) { "no answer within 30 s" }
    return runBlocking { call.await() }
}

/**
 * Runs the main looper's tasks that are due, as ShadowLooper.idle() does, but returns once a few frames' time
 * has passed: Robolectric moves the clock 15 ms for each frame it hands out at once, so an endless animation
 * (a spinner, a "thinking" pulse) would keep idle() running forever.
 */
fun runMainLooper() {
    val looper = shadowOf(Looper.getMainLooper())
    val start = SystemClock.uptimeMillis()
    var tasks = 0
    while (!looper.isIdle && SystemClock.uptimeMillis() - start < 60 && tasks++ < 10_000) looper.runOneTask()
}
