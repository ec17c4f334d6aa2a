/*
 * Key function that ignores its item and always returns null.
 */
package com.bririlia.demo.ui.screens.neuroia

internal object NullItemKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
