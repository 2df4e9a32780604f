/*
 * Checks the first screen: with no stored licence only the licence block shows; with one, there is
 * a row per Red, unticked, with a Conectar button.
 */
package com.telvelia.clipstampede

import android.view.View
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class InicioTest : Prueba() {
    @Test
    fun sinLicenciaSoloSeVeElBloqueDeLicencia() {
        abrir()
        assertEquals(View.VISIBLE, vista<View>(R.id.bloqueLicencia).visibility)
        assertEquals(View.GONE, vista<View>(R.id.bloqueApp).visibility)
    }

    @Test
    fun conLicenciaSeVenLasTresRedesPorConectar() {
        abrir("CLAVE-1")
        assertEquals(View.GONE, vista<View>(R.id.bloqueLicencia).visibility)
        assertEquals(View.VISIBLE, vista<View>(R.id.bloqueApp).visibility)
        // One row per Red entry, read by ordinal as Prueba.fila does.
        assertEquals(Red.entries.size, vista<LinearLayout>(R.id.redes).childCount)
        for (red in Red.entries) {
            val (marca, boton) = fila(red)
            assertEquals(red.nombre, marca.text.toString())
            assertFalse(marca.isChecked)
            assertEquals("Conectar", boton.text.toString())
        }
        esperarTexto("En ClipStampede de tu PC entra a Publicar")
    }
}
