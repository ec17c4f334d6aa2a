/*
 * Holds composable lambdas for the journal screens in an object, so each is created once and
 * reused: a logo mark for a row and the Spanish labels, title and text of a delete confirmation.
 */
package com.bririlia.demo.ui.screens.journal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririlia.demo.R
import com.bririlia.demo.ui.components.AssetImage

internal object ComposableSingletonsJournalScreens {
  /**
   * The logo mark is drawn at 40dp. The RowScope receiver lets this lambda fill a row content
   * slot.
   */
  internal val logoMarkLambda: @Composable RowScope.() -> Unit = {
    AssetImage(R.drawable.brand_logo_mark, null, Modifier.size(40.dp))
  }

  /**
   * These two labels take a RowScope receiver. The title and text lambdas below take none.
   */
  internal val deleteLabelLambda: @Composable RowScope.() -> Unit = {
    Text("Borrar")
  }

  internal val cancelLabelLambda: @Composable RowScope.() -> Unit = {
    Text("Cancelar")
  }

  internal val deleteTitleLambda: @Composable () -> Unit = {
    Text("¿Borrar esta reflexión?")
  }

  internal val deleteTextLambda: @Composable () -> Unit = {
    Text("Se eliminará de este teléfono. No se puede deshacer.")
  }
}
