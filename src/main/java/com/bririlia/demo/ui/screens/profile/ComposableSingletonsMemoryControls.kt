/*
 * Holds the fixed Spanish labels for the memory controls as composable lambdas, each created once
 * and each drawing a single default-styled Text. Their RowScope receiver matches the content slot
 * type of Material 3 buttons.
 */
package com.bririlia.demo.ui.screens.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Composable lambda objects (process-wide singletons)
internal object ComposableSingletonsMemoryControls {

  // Unit-returning lambdas
  internal val viewMemoriesLabelLambda: @Composable RowScope.() -> Unit = {
    Text(
      text = "Ver mis recuerdos",
    )
  }

  internal val saveMemoryLabelLambda: @Composable RowScope.() -> Unit = {
    Text(
      text = "Guardar recuerdo",
    )
  }

  internal val forgetAllLabelLambda: @Composable RowScope.() -> Unit = {
    Text(
      text = "Olvidar todos mis recuerdos",
    )
  }

  internal val correctLabelLambda: @Composable RowScope.() -> Unit = {
    Text(
      text = "Corregir",
    )
  }

  /**
   * Separate from forgetAllLabelLambda above, with different text; like every label here, it never
   * reads its receiver.
   */
  internal val forgetLabelLambda: @Composable RowScope.() -> Unit = {
    Text(
      text = "Olvidar",
    )
  }

}
