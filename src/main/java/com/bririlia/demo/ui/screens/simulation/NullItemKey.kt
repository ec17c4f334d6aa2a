/*
 * Key function that returns null for every item, null included.
 */
package com.bririlia.demo.ui.screens.simulation

import kotlin.jvm.functions.Function1

object NullItemKey : Function1<Any?, Void?> {

    override fun invoke(item: Any?): Nothing? = null
}
