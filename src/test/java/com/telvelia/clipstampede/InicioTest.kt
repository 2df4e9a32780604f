package com.telvelia.clipstampede

import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton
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
        val redes = vista<LinearLayout>(R.id.redes)
        assertEquals(Red.entries.map { it.nombre }, (0 until redes.childCount).map {
            val fila = redes.getChildAt(it) as LinearLayout
            val marca = fila.getChildAt(0) as CheckBox
            assertFalse(marca.isChecked)
            assertEquals("Conectar", (fila.getChildAt(1) as MaterialButton).text)
            marca.text.toString()
        })
        esperarTexto("En ClipStampede de tu PC entra a Publicar")
    }
}
