package com.bririlia.demo.ui.screens.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Composable lambda objects (process-wide singletons)
internal object ComposableSingletonsNotificationsScreen {

  // Unit-returning lambdas
  internal val clearDialogTextLambda: @Composable () -> Unit = {
    Text(
      text = "Se ocultarán las notificaciones actuales. Tus solicitudes y tu progreso no cambian.",
    )
  }

  /**
   * This lambda and the one above take no receiver, unlike the RowScope lambdas below.
   */
  internal val clearDialogTitleLambda: @Composable () -> Unit = {
    Text(
      text = "¿Borrar notificaciones?",
    )
  }

  // RowScope-extension content lambdas
  internal val clearLabelLambda: @Composable RowScope.() -> Unit = {
    // The RowScope receiver itself is never used.
    Text(
      text = "Borrar",
    )
  }

  internal val cancelLabelLambda: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancelar",
    )
  }

}
