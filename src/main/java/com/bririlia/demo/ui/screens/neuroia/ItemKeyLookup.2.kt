package com.bririlia.demo.ui.screens.neuroia

/**
 * Looks the key up by position; an index outside items throws.
 */
private class ItemKeyLookup(private val key: (Any) -> Any, private val items: List<Any>) :
  (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
