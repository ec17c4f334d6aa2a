/*
 * Turns a per-item content-type function into an index-based one by looking up the item first.
 */
package com.bririlia.demo.ui.screens.simulation

import kotlin.jvm.functions.Function1

class IndexedContentType(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        // An index outside items throws before contentType runs.
        return contentType.invoke(items[index])
    }
}
