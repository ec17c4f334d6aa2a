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
internal object `ComposableSingletons$MemoryControlsKt` {

  // Unit-returning lambdas
  internal val `lambda$-1904804730`: RowScope.(Composer, Int) -> Unit = composableLambdaInstance(-1904804730, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C60@3705L25:MemoryControls.kt#1jypx")
    // Runs the body only when the masked change bits differ from the "unchanged" pattern or when
    // the force bit (bit 0) is set. Example: changed = 0x10 gives 0x10 and 0x11 = 16, so the body
    // may be skipped; changed = 0x11 gives 17, so it runs.
    if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
      // This key must stay equal to the one passed to composableLambdaInstance so trace events
      // match this lambda.
      if (isTraceInProgress()) traceEventStart(-1904804730, changed , -1, "com.bririlia.demo.ui.screens.profile.ComposableSingletons${'$'}MemoryControlsKt.lambda${'$'}-1904804730.<anonymous> (MemoryControls.kt:60)")
      Text(
        text = "Ver mis recuerdos",
      )
      // Checked again so an end event is emitted only while tracing is active, pairing it with the
      // start above.
      if (isTraceInProgress()) traceEventEnd()
    } else {
      // Skipping leaves the text composed earlier in place instead of leaving the group empty.
      composer.skipToGroupEnd()
    }
  } as RowScope.(Composer, Int) -> Unit

  internal val `lambda$-661407189`: RowScope.(Composer, Int) -> Unit = composableLambdaInstance(-661407189, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C80@5751L24:MemoryControls.kt#1jypx")
    if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
      if (isTraceInProgress()) traceEventStart(-661407189, changed , -1, "com.bririlia.demo.ui.screens.profile.ComposableSingletons${'$'}MemoryControlsKt.lambda${'$'}-661407189.<anonymous> (MemoryControls.kt:80)")
      Text(
        text = "Guardar recuerdo",
      )
      if (isTraceInProgress()) traceEventEnd()
    } else {
      composer.skipToGroupEnd()
    }
  } as RowScope.(Composer, Int) -> Unit

  /**
   * Row content holding the "forget all" label. It takes no arguments, so one shared instance
   * serves every use.
   */
  internal val `lambda$1638076249`: RowScope.(Composer, Int) -> Unit = composableLambdaInstance(1638076249, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C82@5955L35:MemoryControls.kt#1jypx")
    if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
      if (isTraceInProgress()) traceEventStart(1638076249, changed , -1, "com.bririlia.demo.ui.screens.profile.ComposableSingletons${'$'}MemoryControlsKt.lambda${'$'}1638076249.<anonymous> (MemoryControls.kt:82)")
      Text(
        text = "Olvidar todos mis recuerdos",
      )
      if (isTraceInProgress()) traceEventEnd()
    } else {
      composer.skipToGroupEnd()
    }
  } as RowScope.(Composer, Int) -> Unit

  internal val `lambda$1891134404`: RowScope.(Composer, Int) -> Unit = composableLambdaInstance(1891134404, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C67@4396L16:MemoryControls.kt#1jypx")
    if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
      if (isTraceInProgress()) traceEventStart(1891134404, changed , -1, "com.bririlia.demo.ui.screens.profile.ComposableSingletons${'$'}MemoryControlsKt.lambda${'$'}1891134404.<anonymous> (MemoryControls.kt:67)")
      Text(
        text = "Corregir",
      )
      if (isTraceInProgress()) traceEventEnd()
    } else {
      composer.skipToGroupEnd()
    }
  } as RowScope.(Composer, Int) -> Unit

  internal val `lambda$871107707`: RowScope.(Composer, Int) -> Unit = composableLambdaInstance(871107707, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C68@4561L15:MemoryControls.kt#1jypx")
    if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
      if (isTraceInProgress()) traceEventStart(871107707, changed , -1, "com.bririlia.demo.ui.screens.profile.ComposableSingletons${'$'}MemoryControlsKt.lambda${'$'}871107707.<anonymous> (MemoryControls.kt:68)")
      Text(
        text = "Olvidar",
      )
      if (isTraceInProgress()) traceEventEnd()
    } else {
      composer.skipToGroupEnd()
    }
  } as RowScope.(Composer, Int) -> Unit

}
