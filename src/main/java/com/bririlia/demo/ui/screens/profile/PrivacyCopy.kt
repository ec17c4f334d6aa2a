package com.bririlia.demo.ui.screens.profile

/**
 * Textos reutilizables sobre el cifrado y el destino de los mensajes.
 */
object PrivacyCopy {

    /**
     * Línea breve del mensaje. Con [keptInAccount] se reconoce que las conversaciones con
     * NeuroIA se guardan en la cuenta (para recuperarlas).
     */
    fun messagesLine(serverUrl: String, keptInAccount: Boolean = false): String {
        val transport = if (isEncrypted(serverUrl))
            "Mensajes a NeuroIA: viajan por una conexión cifrada (HTTPS) al servidor de Psico Care."
        else
            "Mensajes a NeuroIA: van al servidor de Psico Care. En esta versión de desarrollo " +
                "esa conexión no está cifrada."
        // The storage sentence is chosen independently of the transport, so there are four
        // possible texts. Each branch starts with a space so that it joins the first sentence
        // cleanly. Because keptInAccount defaults to false, a caller that leaves it out always
        // gets the "not stored" wording, even when the user has an account.
        return transport + if (keptInAccount)
            " Con tu cuenta, tus conversaciones se guardan en ella para que las recuperes en " +
                "cualquier teléfono: solo tu cuenta puede verlas, puedes eliminarlas desde " +
                "«Tus conversaciones» y nunca se escriben en los registros del servidor."
        else
            " Sin cuenta, el servidor los usa solo para responder: no los guarda ni los registra."
    }

    /** true si el servidor configurado se contacta por HTTPS (supuesto de cifrado). */
    fun isEncrypted(serverUrl: String): Boolean =
        serverUrl.trim().startsWith("https://", ignoreCase = true)

    /** Explicación de la sesión privada. */
    const val PRIVATE_SESSION_BODY =
        "No guardar las conversaciones con NeuroIA, ni en este teléfono ni en tu cuenta. " +
        "Tampoco utiliza ni crea recuerdos."

    /** Permiso y destino de los recuerdos automáticos. */
    const val MEMORY_LINE =
        "Recuerdos: solo si activas Usar recuerdos; sirven para adaptar futuras conversaciones. " +
        "Puedes revisarlos, corregirlos y borrarlos. Caducan en un máximo de 90 días y no se " +
        "incluyen en copias de recuperación. La sesión privada no los utiliza ni los crea."

    /** Cómo procesa BririLia el texto para responder y dónde consultar quién lo recibe. */
    const val PROCESSING_LINE =
        "Para responder, BririLia procesa el texto y los recuerdos pertinentes que autorizaste " +
        "mediante un servicio externo. En Términos y políticas puedes consultar quién lo recibe. " +
        "No se promete confidencialidad absoluta."

    /** Imagen de la cámara: lo que sale del teléfono y quién la recibe. */
    const val CAMERA_LINE =
        "Cámara en el chat: la presencia se detecta solo en tu teléfono. Si activas el análisis " +
        "visual, se envían fotos pequeñas de vez en cuando al servidor de Psico Care, que usa " +
        "un servicio externo para describirlas y no las guarda; NeuroIA recibe solo esa " +
        "descripción en texto. El micrófono nunca envía audio al servidor de Psico Care."

    /** Dictado por voz: qué ocurre cuando el teléfono no reconoce voz sin conexión. */
    const val DICTATION_LINE =
        "Dictado por voz: si tu teléfono no puede reconocer voz sin conexión, usa el servicio " +
        "de voz del teléfono, que puede enviar el audio a su proveedor. Psico Care no graba " +
        "ni guarda el audio."

    /** Búsqueda en internet: qué sale del teléfono cuando BririLia consulta fuentes oficiales. */
    const val WEB_LINE =
        "Fuentes en internet: BririLia puede consultar páginas oficiales para información " +
        "psicológica general. No envía tu conversación ni tus recuerdos; solo comparte un tema " +
        "general o abre páginas elegidas por tema. Al abrir una fuente sales a un sitio " +
        "externo, que puede recibir datos de conexión."
}
