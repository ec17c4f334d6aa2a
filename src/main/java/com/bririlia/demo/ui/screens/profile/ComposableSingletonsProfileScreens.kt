package com.bririlia.demo.ui.screens.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririlia.demo.core.designsystem.BririLiaColors
import com.bririlia.demo.core.designsystem.BririLiaTextStyles
import com.bririlia.demo.domain.safety.SafetyResources
import com.bririlia.demo.ui.components.PsicoCard
import com.bririlia.demo.ui.components.ScreenHeader

// Composable lambda objects (process-wide singletons)
internal object `ComposableSingletons$ProfileScreensKt` {

  // Unit-returning lambdas
  internal val `lambda$-203818109`: (Composer, Int) -> Unit = composableLambdaInstance(-203818109, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C348@20692L32:ProfileScreens.kt#1jypx")
    // Uses the same two-bit skip check as the other receiverless lambdas: 2 may skip, and 3 always
    // runs.
    if (composer.shouldExecute(changed and 0b11 != 0b10, changed and 1)) {
      if (isTraceInProgress()) traceEventStart(-203818109, changed , -1, "com.bririlia.demo.ui.screens.profile.ComposableSingletons${'$'}ProfileScreensKt.lambda${'$'}-203818109.<anonymous> (ProfileScreens.kt:348)")
      Text(
        text = "¿Borrar todos tus datos?",
      )
      if (isTraceInProgress()) traceEventEnd()
    } else {
      composer.skipToGroupEnd()
    }
  } as (Composer, Int) -> Unit

  internal val `lambda$-328973848`: RowScope.(Composer, Int) -> Unit = composableLambdaInstance(-328973848, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C365@21600L16:ProfileScreens.kt#1jypx")
    if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
      if (isTraceInProgress()) traceEventStart(-328973848, changed , -1, "com.bririlia.demo.ui.screens.profile.ComposableSingletons${'$'}ProfileScreensKt.lambda${'$'}-328973848.<anonymous> (ProfileScreens.kt:365)")
      Text(
        text = "Cancelar",
      )
      if (isTraceInProgress()) traceEventEnd()
    } else {
      composer.skipToGroupEnd()
    }
  } as RowScope.(Composer, Int) -> Unit

  /**
   * One lambda draws the whole terms body: a header, a 14 dp gap, then one card per entry. Adding
   * or removing entries changes what runs inside this single keyed group.
   */
  internal val `lambda$-748010912`: ColumnScope.(Composer, Int) -> Unit = composableLambdaInstance(-748010912, false) { _: ColumnScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C447@26228L82,448@26319L30,452@26839L40,*462@29591L258,462@29508L341:ProfileScreens.kt#1jypx")
    // Only the mask and the force bit decide whether this body is skipped.
    // SafetyResources.nicaragua is read only when the body runs, so a changed list appears on the
    // next pass that executes.
    if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
      if (isTraceInProgress()) traceEventStart(-748010912, changed , -1, "com.bririlia.demo.ui.screens.profile.ComposableSingletons${'$'}ProfileScreensKt.lambda${'$'}-748010912.<anonymous> (ProfileScreens.kt:447)")
      ScreenHeader(
        overline = "Términos y políticas",
        title = "Lo esencial, sin letra pequeña.",
      )
      Spacer(modifier = Modifier.height(14.dp))
      // Entries render in list order, one card each, with the title first and the body under it.
      // The emergency entry joins SafetyResources.nicaragua with joinToString's default ", "
      // separator, writing each item as its lowercased name followed by its phone. For example,
      // items "A"/1 and "B"/2 give "a 1, b 2". An empty list leaves nothing between the colon and
      // the parenthesised note.
      listOf<Pair<String, String>>(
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
      ).forEach { it: Pair<String, String> ->
        PsicoCard(
          modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
          padding = 14.dp,
        ) {
          // The title uses the card-title style in pale, and the body below uses small lavender
          // text. A 4 dp spacer separates the two.
          Text(
            text = it.first,
            style = BririLiaTextStyles.cardTitle,
            color = BririLiaColors.pale,
          )
          Spacer(modifier = Modifier.height(4.dp))
          Text(
            text = it.second,
            style = BririLiaTextStyles.bodySmall,
            color = BririLiaColors.lavender,
          )
        }
      }
      // Ends the trace only after every card is emitted, so the traced span covers the whole list.
      if (isTraceInProgress()) traceEventEnd()
    } else {
      composer.skipToGroupEnd()
    }
  } as ColumnScope.(Composer, Int) -> Unit

  /**
   * Unlike the other labels, this one sets its own colour and section style, so it does not take
   * the enclosing content colour or text style.
   */
  internal val `lambda$-1609595457`: RowScope.(Composer, Int) -> Unit = composableLambdaInstance(-1609595457, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C98@4956L81:ProfileScreens.kt#1jypx")
    if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
      if (isTraceInProgress()) traceEventStart(-1609595457, changed , -1, "com.bririlia.demo.ui.screens.profile.ComposableSingletons${'$'}ProfileScreensKt.lambda${'$'}-1609595457.<anonymous> (ProfileScreens.kt:98)")
      Text(
        text = "Editar",
        color = BririLiaColors.pale,
        style = BririLiaTextStyles.section,
      )
      if (isTraceInProgress()) traceEventEnd()
    } else {
      composer.skipToGroupEnd()
    }
  } as RowScope.(Composer, Int) -> Unit

  internal val `lambda$100684458`: RowScope.(Composer, Int) -> Unit = composableLambdaInstance(100684458, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C363@21483L19:ProfileScreens.kt#1jypx")
    if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
      if (isTraceInProgress()) traceEventStart(100684458, changed , -1, "com.bririlia.demo.ui.screens.profile.ComposableSingletons${'$'}ProfileScreensKt.lambda${'$'}100684458.<anonymous> (ProfileScreens.kt:363)")
      Text(
        text = "Borrar todo",
      )
      if (isTraceInProgress()) traceEventEnd()
    } else {
      composer.skipToGroupEnd()
    }
  } as RowScope.(Composer, Int) -> Unit

  /**
   * Shows the same "Cancelar" text as the lambda keyed -328973848, but it is a separate instance
   * with its own key, so the two never share a group.
   */
  internal val `lambda$758800713`: RowScope.(Composer, Int) -> Unit = composableLambdaInstance(758800713, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C187@11050L16:ProfileScreens.kt#1jypx")
    if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
      if (isTraceInProgress()) traceEventStart(758800713, changed , -1, "com.bririlia.demo.ui.screens.profile.ComposableSingletons${'$'}ProfileScreensKt.lambda${'$'}758800713.<anonymous> (ProfileScreens.kt:187)")
      Text(
        text = "Cancelar",
      )
      if (isTraceInProgress()) traceEventEnd()
    } else {
      composer.skipToGroupEnd()
    }
  } as RowScope.(Composer, Int) -> Unit

  internal val `lambda$-1929231009`: RowScope.(Composer, Int) -> Unit = composableLambdaInstance(-1929231009, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C209@12328L17:ProfileScreens.kt#1jypx")
    if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
      if (isTraceInProgress()) traceEventStart(-1929231009, changed , -1, "com.bririlia.demo.ui.screens.profile.ComposableSingletons${'$'}ProfileScreensKt.lambda${'$'}-1929231009.<anonymous> (ProfileScreens.kt:209)")
      Text(
        text = "Entendido",
      )
      if (isTraceInProgress()) traceEventEnd()
    } else {
      composer.skipToGroupEnd()
    }
  } as RowScope.(Composer, Int) -> Unit

}
