package com.bririlia.demo.ui.screens.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Composable lambda objects (process-wide singletons)
internal object `ComposableSingletons$NotificationsScreenKt` {

  // Unit-returning lambdas
  internal val `lambda$-1471726342`: (Composer, Int) -> Unit = composableLambdaInstance(-1471726342, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C155@7567L91:NotificationsScreen.kt#1jypx")
    // With no receiver the mask is 0b11. changed = 2 matches the unchanged pattern and may skip.
    // changed = 3 always runs because of bit 0.
    if (composer.shouldExecute(changed and 0b11 != 0b10, changed and 1)) {
      // The trace key and the lambda key are the same number, so keep them in step when either
      // changes.
      if (isTraceInProgress()) traceEventStart(-1471726342, changed , -1, "com.bririlia.demo.ui.screens.profile.ComposableSingletons${'$'}NotificationsScreenKt.lambda${'$'}-1471726342.<anonymous> (NotificationsScreen.kt:155)")
      Text(
        text = "Se ocultarán las notificaciones actuales. Tus solicitudes y tu progreso no cambian.",
      )
      if (isTraceInProgress()) traceEventEnd()
    } else {
      // Leaves the text composed earlier in place when nothing changed.
      composer.skipToGroupEnd()
    }
  } as (Composer, Int) -> Unit

  /**
   * This lambda and the one above take no receiver, unlike the RowScope lambdas below, so their
   * skip check masks with 0b11 rather than 0x11.
   */
  internal val `lambda$-1506550279`: (Composer, Int) -> Unit = composableLambdaInstance(-1506550279, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C154@7511L31:NotificationsScreen.kt#1jypx")
    if (composer.shouldExecute(changed and 0b11 != 0b10, changed and 1)) {
      if (isTraceInProgress()) traceEventStart(-1506550279, changed , -1, "com.bririlia.demo.ui.screens.profile.ComposableSingletons${'$'}NotificationsScreenKt.lambda${'$'}-1506550279.<anonymous> (NotificationsScreen.kt:154)")
      Text(
        text = "¿Borrar notificaciones?",
      )
      if (isTraceInProgress()) traceEventEnd()
    } else {
      composer.skipToGroupEnd()
    }
  } as (Composer, Int) -> Unit

  // RowScope-extension content lambdas
  internal val `lambda$1804687474`: RowScope.(Composer, Int) -> Unit = composableLambdaInstance(1804687474, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C156@7753L14:NotificationsScreen.kt#1jypx")
    // The RowScope receiver moves the check to mask 0x11 compared against 16. The receiver itself
    // is never used.
    if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
      if (isTraceInProgress()) traceEventStart(1804687474, changed , -1, "com.bririlia.demo.ui.screens.profile.ComposableSingletons${'$'}NotificationsScreenKt.lambda${'$'}1804687474.<anonymous> (NotificationsScreen.kt:156)")
      Text(
        text = "Borrar",
      )
      if (isTraceInProgress()) traceEventEnd()
    } else {
      composer.skipToGroupEnd()
    }
  } as RowScope.(Composer, Int) -> Unit

  internal val `lambda$1874335348`: RowScope.(Composer, Int) -> Unit = composableLambdaInstance(1874335348, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C157@7852L16:NotificationsScreen.kt#1jypx")
    if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
      if (isTraceInProgress()) traceEventStart(1874335348, changed , -1, "com.bririlia.demo.ui.screens.profile.ComposableSingletons${'$'}NotificationsScreenKt.lambda${'$'}1874335348.<anonymous> (NotificationsScreen.kt:157)")
      Text(
        text = "Cancelar",
      )
      if (isTraceInProgress()) traceEventEnd()
    } else {
      composer.skipToGroupEnd()
    }
  } as RowScope.(Composer, Int) -> Unit

}
