package com.bririlia.demo.core.model

import kotlinx.serialization.Serializable

/** Referencia a una fuente: título, institución, versión, fecha, página, sección y URL. */
@Serializable
data class SourceReference(
    val title: String,
    val institution: String = "",
    val version: String = "",
    val date: String? = null,
    val page: Int? = null,
    val section: String? = null,
    val url: String,
)
