/*
 * Holds the home screen's fixed composable content as properties of a single object, so each
 * lambda is created once and reused on every recomposition. The two Spanish button labels have a
 * RowScope receiver and are meant for Row-based content slots such as a button's. The mood card
 * body has a ColumnScope receiver and must be placed inside a Column.
 */
package com.bririlia.demo.ui.screens.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.bririlia.demo.R
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.ui.components.AssetImage

internal object ComposableSingletonsHomeScreenKt {
  val loginButtonContent: @Composable RowScope.() -> Unit = {
    Text("Iniciar sesi\u00f3n")
  }

  val retryButtonContent: @Composable RowScope.() -> Unit = {
    Text("Comprobar de nuevo")
  }

  /**
   * Lays out a headline box, an 8 dp gap and a full-width mascot image whose height is width
   * divided by 2.2307692; a 360 dp width gives about 161 dp.
   */
  val moodCardContent: @Composable ColumnScope.() -> Unit = {
    Box(Modifier.fillMaxWidth()) {
      Text(
          text = buildAnnotatedString {
            append("Tu bienestar\n")
            // These SpanStyle fields override the title style and pale color only for the second
            // line.
            withStyle(
                SpanStyle(
                    color = BririLiaColors.violet,
                    fontSize = BririLiaTextStyles.emphasis.fontSize,
                    fontWeight = BririLiaTextStyles.emphasis.fontWeight,
                    fontStyle = BririLiaTextStyles.emphasis.fontStyle,
                    fontFamily = BririLiaTextStyles.emphasis.fontFamily,
                )
            ) {
              append("importa.")
            }
          },
          color = BririLiaColors.pale,
          style = BririLiaTextStyles.title,
      )
      // The chevron is drawn over the headline's top-right corner, and the question string is its
      // content description.
      AssetImage(
          R.drawable.ui_btn_chevron_circle,
          "\u00bfC\u00f3mo te sientes hoy?",
          Modifier.size(30.dp).align(Alignment.TopEnd),
      )
    }
    Spacer(Modifier.height(8.dp))
    AssetImage(
        R.drawable.mascot_pair_sitting,
        null,
        Modifier.fillMaxWidth().aspectRatio(2.2307692f),
    )
  }
}
