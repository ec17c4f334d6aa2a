/*
 * Wraps System.currentTimeMillis as a () -> Long clock that callers can swap out.
 */
package com.bririlia.demo.data.repository

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
