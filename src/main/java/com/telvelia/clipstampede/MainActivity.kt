package com.telvelia.clipstampede

val PENDIENTES: Set<String> = setOf("borrador", "error")

/**
 * Has more keys than Red: youtube_shorts and instagram have no Red entry.
 */
val REDES: Map<String, String> = mapOf(
    "youtube" to "YouTube",
    "youtube_shorts" to "YouTube Shorts",
    "facebook" to "Facebook",
    "instagram" to "Instagram",
    "tiktok" to "TikTok",
)

val ESTADOS: Map<String, String> = mapOf(
    "borrador" to "Espera tu aprobación",
    "aprobado" to "Aprobado",
    "publicando" to "Publicando",
    "publicado" to "Publicado",
    "error" to "Falló",
)
