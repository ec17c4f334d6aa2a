/*
 * Holds the profile screens' fixed Compose content as lambdas stored in an object, so each is
 * created once per process and every call site gets the same instance. Most are RowScope labels
 * that draw one Text each, while deleteDataTitleLambda takes no receiver. legalHubLambda is the
 * only one with layout. It builds a list of title-to-body pairs and draws each pair as a
 * full-width card, reading the emergency numbers from SafetyResources.nicaragua each time it runs.
 * Only editLabelLambda and the card texts set their own style and color from BririLiaTextStyles
 * and BririLiaColors, and the other texts keep the defaults.
 */
package com.bririlia.demo.ui.screens.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.domain.safety.SafetyResources
import com.bririlia.demo.ui.components.PsicoCard
import com.bririlia.demo.ui.components.ScreenHeader

// Composable lambda objects (process-wide singletons)
internal object ComposableSingletonsProfileScreens {

  // Unit-returning lambdas
  internal val deleteDataTitleLambda: @Composable () -> Unit = {
    Text(
      text = "¿Borrar todos tus datos?",
    )
  }

  /**
   * Unlike the title lambda above, this one has a RowScope receiver, so it fits a button's content
   * slot; it never reads that receiver.
   */
  internal val deleteDataCancelLabelLambda: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancelar",
    )
  }

  /**
   * One lambda draws the whole terms body: a header, a 14 dp gap, then one card per entry.
   */
  internal val legalHubLambda: @Composable ColumnScope.() -> Unit = {
    // SafetyResources.nicaragua is read each time the body runs, so a changed list appears on the
    // next composition.
    ScreenHeader(
      overline = "Términos y políticas",
      title = "Lo esencial, sin letra pequeña.",
    )
    Spacer(modifier = Modifier.height(14.dp))
    listOf(
      "Qué es Psico Care" to "Una app de acompañamiento emocional y bienestar. NeuroIA escucha, propone ejercicios y te ayuda a practicar. No es un servicio médico ni psicológico, no diagnostica y no reemplaza a profesionales ni a servicios de emergencia.",
      "En una emergencia" to "Si estás en peligro, llama a los servicios de emergencia de tu país o busca a alguien de confianza. En Nicaragua: ${SafetyResources.nicaragua.joinToString { "${it.name.lowercase()} ${it.phone}" }} (lista verificada el 2026-10-07).",
      "Créditos y licencias" to "El servicio actual utiliza Qwen3.5 (Qwen Team), bajo Apache 2.0. Las atribuciones y avisos de los componentes anteriores se conservan en la documentación de licencias de BririLia. NeuroIA ofrece apoyo limitado; no se presenta como un profesional sanitario ni como atención clínica validada.",
      "Contacto" to "Psico Care · ayuda@correo.example",
      "Tus datos" to "Tu diario y tu progreso se guardan solo en tu teléfono y no se copian a la nube. Sin cuenta, tus conversaciones con NeuroIA también quedan solo en el teléfono y el servidor procesa tus mensajes para responder, sin guardarlos. Con una cuenta, tus conversaciones se guardan en ella para que puedas recuperarlas; solo tu cuenta puede verlas y puedes eliminarlas cuando quieras (o usar la sesión privada para no guardarlas). Las solicitudes de apoyo humano se guardan para poder contactarte, con el mínimo de datos.",
      "Tu cuenta" to "Si creas una cuenta, Firebase Authentication (un servicio de Google) guarda tu correo y verifica tu contraseña; Psico Care nunca la ve. El servidor de Psico Care registra solo un identificador de tu cuenta y la fecha de acceso. Para eliminar tu cuenta escribe a ayuda@correo.example desde el correo de la cuenta.",
      "Cámara y micrófono" to "Son opcionales y se piden solo cuando los usas. La cámara detecta en tu teléfono si hay una persona; si además activas el análisis visual (solo con cuenta), envía fotos pequeñas de forma periódica para que BririLia la describa mediante un servicio externo, sin guardarlas ni reconocer a nadie. El micrófono convierte tu voz en texto que revisas antes de enviar. No se guardan imágenes ni audio.",
      "Tus derechos" to "Puedes borrar todos tus datos locales desde Privacidad y seguridad, y retirar cada permiso cuando quieras.",
      "Procesamiento externo" to "El texto necesario para responder se procesa en el servicio privado de BririLia alojado en Hugging Face. Si autorizas el análisis visual, las fotos pequeñas se procesan mediante Cloudflare. El acceso a la cuenta utiliza Firebase Authentication de Google. Las consultas de información pública se hacen por tema, sin enviar tus mensajes ni recuerdos. Para localizar referencias, Crossref recibe únicamente un tema general. Cada servicio puede procesar datos de conexión bajo sus propias condiciones; no se promete confidencialidad absoluta.",
      "Recuerdos y fuentes" to "Recuerdos: solo si activas Usar recuerdos; sirven para adaptar futuras conversaciones. Puedes revisarlos, corregirlos y borrarlos. Caducan en un máximo de 90 días y no se incluyen en copias de recuperación. La sesión privada no los utiliza ni los crea. Fuentes en internet: BririLia puede consultar páginas oficiales para información psicológica general. No envía tu conversación ni tus recuerdos; solo comparte un tema general o abre páginas elegidas por tema. Al abrir una fuente sales a un sitio externo, que puede recibir datos de conexión.",
    ).forEach { entry ->
      PsicoCard(
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
        padding = 14.dp,
      ) {
        // Pair.first becomes the card title, set in the card-title style and the pale color so it
        // stands apart from the lavender body below it.
        Text(
          text = entry.first,
          style = BririLiaTextStyles.cardTitle,
          color = BririLiaColors.pale,
        )
        // This 4 dp gap only separates a card's title from its body. The space between cards comes
        // from the 10 dp bottom padding on each card's modifier.
        Spacer(modifier = Modifier.height(4.dp))
        // Pair.second is the body text. For the emergency entry, this string is built when the
        // list is created: joinToString takes each SafetyResources.nicaragua item, writes its
        // lowercased name and then its phone, and joins the items with ", ". For example, items
        // named X and Y with phones 1 and 2 give "x 1, y 2".
        Text(
          text = entry.second,
          style = BririLiaTextStyles.bodySmall,
          color = BririLiaColors.lavender,
        )
      }
    }
  }

  /**
   * This is the only label in the object that sets its own color and the section style. The plain
   * labels fall back to Material's current content color and text style.
   */
  internal val editLabelLambda: @Composable RowScope.() -> Unit = {
    Text(
      text = "Editar",
      color = BririLiaColors.pale,
      style = BririLiaTextStyles.section,
    )
  }

  /**
   * This label has no explicit style or color, so its look depends entirely on the container that
   * hosts it.
   */
  internal val clearAllLabelLambda: @Composable RowScope.() -> Unit = {
    Text(
      text = "Borrar todo",
    )
  }

  /**
   * Shows the same "Cancelar" text as deleteDataCancelLabelLambda, as a separate instance.
   */
  internal val clearCancelLabelLambda: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancelar",
    )
  }

  /**
   * Like the other plain labels, it ignores its RowScope receiver and only emits one fixed Text.
   */
  internal val understoodLabelLambda: @Composable RowScope.() -> Unit = {
    Text(
      text = "Entendido",
    )
  }

}
