package com.telvelia.clipstampede

/** Los datos de una publicación. */
data class Publicacion(
    val titulo: String,
    val descripcion: String,
    val hashtags: List<String>,
    val privacidad: String = "public",
)
