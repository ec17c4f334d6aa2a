package com.bririlia.demo.testing

import android.os.Looper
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
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(2)
    }
    check(call.isCompleted) { "no answer within 30 s" }
    return runBlocking { call.await() }
}
