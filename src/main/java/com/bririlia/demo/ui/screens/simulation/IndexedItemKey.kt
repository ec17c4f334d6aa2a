/*
 * Turns a per-item key function into an index-based one by looking up the item first.
 */
package com.bririlia.demo.ui.screens.simulation

import kotlin.jvm.functions.Function1

class IndexedItemKey(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any {
        // An index outside items throws before key runs.
        return key.invoke(items[index])
    }
}
