package com.telvelia.clipstampede

/** Un choque que hay que decirle al usuario en lenguaje suyo, no de HTTP. */
class Problema(mensaje: String) : Exception(mensaje)
