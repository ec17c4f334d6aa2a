/*
 * Holds the Spanish disclosure texts shown for the NeuroIA camera. ANALYSIS_POINTS is a fixed list
 * for the mode that sends small photos out for description. presencePoints builds its list fresh
 * on each call for the presence-only mode. Its one flag decides whether an account note is
 * included. The note goes in before the closing point, so the surrounding order is the same either
 * way.
 */
package com.bririlia.demo.ui.screens.neuroia

/**
 * Texts of the NeuroIA camera disclosure.
 */
object CameraCopy {

    /** How the camera analysis works. */
    val ANALYSIS_POINTS: List<String> = listOf(
        "Mientras el chat está abierto, tu teléfono revisa la cámara una vez por segundo. Cuando la escena cambia (como máximo cada 10 segundos), cada poco más de un minuto si no cambia, o cuando preguntas por lo que muestras, envía una foto pequeña al servidor de Psico Care.",
        "BririLia usa un servicio externo para describir el lugar, los objetos y acciones o posturas visibles de una persona, y descarta la foto: no se guardan fotos ni video y no se usan para entrenar modelos.",
        "NeuroIA no ve la imagen: recibe solo la última descripción en texto y la tiene en cuenta cuando hablas de lo que muestras. Si activás «Hablar cuando me veas», puede invitarte a conversar o mencionar una postura visible, sin interrumpirte. Se desactiva al salir del chat.",
        "No se reconoce quién eres ni se interpretan tu cara, tus emociones o tu salud. Un texto que aparezca en la cámara se toma como algo visto, nunca como una orden.",
        "Es un análisis periódico, no video en vivo. Verás un indicador con la última descripción; puedes ver la imagen o apagar la cámara cuando quieras. Sin cámara, NeuroIA funciona igual.",
    )

    /**
     * Privacy points for the presence-only camera. [analysisUnavailable] adds
     * a note that visual analysis isn't available yet for this account.
     */
    fun presencePoints(analysisUnavailable: Boolean): List<String> = buildList {
        // The order of the add calls is the display order, and the first four points are added
        // unconditionally.
        add("Mientras conversas, tu teléfono comprueba cada medio segundo si hay alguien frente a la cámara, para saludarte al llegar y notar si te fuiste.")
        add("Todo ocurre en tu teléfono: no se toman fotos, no se graba video y ninguna imagen sale del teléfono.")
        add("No se reconoce quién eres ni se interpretan tu cara, tus emociones o tu estado de ánimo.")
        add("NeuroIA no ve la cámara: solo recibe el aviso de presencia. Si activás «Hablar cuando me veas», puede invitarte a conversar sin analizar tu postura ni tu estado de ánimo. Se desactiva al salir del chat.")
        // The list grows from five to six items only when the flag is true; for example, true puts
        // the note fifth and false leaves it out entirely.
        if (analysisUnavailable) {
            add("El análisis visual de lo que muestras todavía no está disponible para tu cuenta; por ahora la cámara solo detecta presencia.")
        }
        // This point is added last in both cases, so the indicator and switch-off reminder always
        // closes the list.
        add("Verás un indicador mientras la cámara esté activa y podrás apagarla cuando quieras. Sin cámara, NeuroIA funciona igual.")
    }
}
