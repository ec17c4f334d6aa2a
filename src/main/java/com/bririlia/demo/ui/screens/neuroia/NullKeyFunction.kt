/*
 * Key function that returns null for every item.
 */
package com.bririlia.demo.ui.screens.neuroia

private object NullKeyFunction : (Any) -> Any? {
  override fun invoke(item: Any): Any? = null
}
