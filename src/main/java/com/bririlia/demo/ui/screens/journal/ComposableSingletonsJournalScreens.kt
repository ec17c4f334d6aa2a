package com.bririlia.demo.ui.screens.journal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririlia.demo.R
import com.bririlia.demo.ui.components.AssetImage

/**
 * These lambdas capture no state, so one instance of each serves every call.
 */
internal object `ComposableSingletons$JournalScreensKt` {
  internal val `lambda$1990039734`: @Composable RowScope.() -> Unit = {
    AssetImage(R.drawable.brand_logo_mark, null, Modifier.size(40.dp))
  }

  internal val `lambda$2074612626`: @Composable RowScope.() -> Unit = {
    Text("Borrar")
  }

  internal val `lambda$2144260500`: @Composable RowScope.() -> Unit = {
    Text("Cancelar")
  }

  /**
   * Title, body and button labels of the delete confirmation; the body warns the entry is removed
   * only from this phone and cannot be restored.
   */
  internal val `lambda$-1236625127`: @Composable () -> Unit = {
    Text("¿Borrar esta reflexión?")
  }

  internal val `lambda$-1201801190`: @Composable () -> Unit = {
    Text("Se eliminará de este teléfono. No se puede deshacer.")
  }
}
