/*
 * Holds fixed composable lambdas (button labels, dialog titles and text, a logo, an intro row and
 * a list gap) as vals of one object, so each lambda is created once and the same instance can be
 * passed to content slots. The receiver type decides where each fits: RowScope lambdas go into
 * row-content slots such as Material3 button content, LazyItemScope lambdas into lazy-list items,
 * and receiverless ones into plain () -> Unit slots such as dialog titles. None reads parameters
 * or state, so each one always renders the same content.
 */
package com.bririlia.demo.ui.screens.simulation

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririlia.demo.R
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.ui.components.AssetImage

// Stateless composable lambdas shared by the simulation screens. Named after this file: the
// Compose compiler generates ComposableSingletons$SimulationScreensKt for SimulationScreens.kt.
internal object ComposableSingletonsSimulationScreensKt {
   /**
    * The RowScope receiver is never used in the body; it is there only so the lambda matches slots
    * typed RowScope.() -> Unit.
    */
   internal val doneLabel: @Composable RowScope.() -> Unit = {
      Text("Listo")
   }

   /**
    * Uses the section text style, while finishDialogTitle uses the default Text style.
    */
   internal val scenarioDialogTitle: @Composable () -> Unit = {
      Text("Elige el escenario", style = BririLiaTextStyles.section)
   }

   internal val logoMark: @Composable RowScope.() -> Unit = {
      AssetImage(R.drawable.brand_logo_mark, null, Modifier.size(40.dp))
   }

   /**
    * Bottom alignment lines the text up with the lower edge of the taller mascot image.
    */
   internal val practiceIntro: @Composable LazyItemScope.() -> Unit = {
      Row(verticalAlignment = Alignment.Bottom) {
         AssetImage(
            R.drawable.mascot_ring_standing,
            null,
            Modifier.width(64.dp).aspectRatio(0.64037853f)
         )
         Spacer(Modifier.width(10.dp))
         Text(
            "Practica con calma. Escribe \"terminar\" o usa el bot\u00f3n cuando quieras parar.",
            color = BririLiaColors.Lavender,
            style = BririLiaTextStyles.bodySmall
         )
      }
   }

   /**
    * Emitted as its own lazy-list item, so it adds a 4 dp gap between neighbouring items.
    */
   internal val listSpacer: @Composable LazyItemScope.() -> Unit = {
      Spacer(Modifier.height(4.dp))
   }

   internal val finishLabel: @Composable RowScope.() -> Unit = {
      Text("Terminar")
   }

   internal val continueLabel: @Composable RowScope.() -> Unit = {
      Text("Seguir")
   }

   internal val finishDialogTitle: @Composable () -> Unit = {
      Text("\u00bfTerminar la pr\u00e1ctica?")
   }

   internal val finishDialogText: @Composable () -> Unit = {
      Text("NeuroIA saldr\u00e1 del personaje y te dar\u00e1 un cierre breve.")
   }
}
