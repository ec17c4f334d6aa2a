package com.bririlia.demo.ui.screens.journal

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Fecha de una entrada (o solicitud) a partir de un instante en milisegundos. */
internal fun journalDate(epochMillis: Long): String =
    SimpleDateFormat("d MMM yyyy", Locale.forLanguageTag("es")).format(Date(epochMillis))
