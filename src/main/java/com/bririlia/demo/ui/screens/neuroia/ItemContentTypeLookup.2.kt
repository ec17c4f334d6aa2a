package com.bririlia.demo.ui.screens.neuroia

/**
 * Looks the content type up by position; an index outside items throws.
 */
private class ItemContentTypeLookup(
  private val contentType: (Any) -> Any?,
  private val items: List<Any>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
