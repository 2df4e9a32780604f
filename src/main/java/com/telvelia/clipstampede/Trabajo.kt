package com.telvelia.clipstampede

import android.os.Handler
import android.os.Looper

/**
 * La publicación en curso, tal como la pinta el panel. Solo [ServicioPublicar] la cambia, y
 * siempre en el hilo principal, a través de [cambiar].
 */
object Trabajo {
    /** Lo llama el hilo principal tras cada cambio; null cuando nadie mira. */
    var alCambiar: (() -> Unit)? = null

    var activo = false
        private set
    /** De 0 a 1. */
    var parte = 0f
        private set
    /** La línea viva: qué se está haciendo ahora. */
    var estado = ""
        private set
    /** Una línea de resultado por red, en el orden en que terminaron. */
    val lineas = linkedMapOf<Red, String>()
    val fallidas = mutableSetOf<Red>()

    /** Deja todo en blanco y marca el trabajo activo. */
    fun empezar() {
        activo = true
        parte = 0f
        estado = ""
        lineas.clear()
        fallidas.clear()
        alCambiar?.invoke()
    }

    /** Desde cualquier hilo: el cambio se hace en el principal y luego se avisa. */
    fun cambiar(parte: Float? = null, estado: String? = null, red: Red? = null, linea: String? = null,
                fallo: Boolean = false, fin: Boolean = false) {
        Handler(Looper.getMainLooper()).post {
            parte?.let { this.parte = it }
            estado?.let { this.estado = it }
            if (red != null && linea != null) lineas[red] = linea
            if (red != null && fallo) fallidas.add(red)
            if (fin) activo = false
            alCambiar?.invoke()
        }
    }
}
