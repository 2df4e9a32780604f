/*
 * Drives MainActivity against the test server stubs.Servidor: licence activation, Google sign-in,
 * connecting each network through Prueba.navegador, removing a session, and the PC's queue panel.
 * Each test seeds Servidor or Cuentas, then acts through taps and return links as a user and
 * browser would. It waits for on-screen text, then checks what Servidor received and what Cuentas
 * stored. A return link the app did not just ask for, or one used twice, is refused.
 */
package com.telvelia.clipstampede

import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.Servidor

class IntermediarioTest : Prueba() {
    /**
     * The message both licence tests end on, since Servidor refuses the licences they send.
     */
    private val rechazo = "Tu licencia no es válida. Revisa la clave o escribe a Lumenta."

    @Test
    fun activarPreguntaAlIntermediarioYSinClaveSoloAvisa() {
        abrir()
        tocar("Activar")
        esperarTexto("Pulsa Entrar con Google o pega tu clave.")
        vista<TextInputEditText>(R.id.licencia).setText(" CLAVE-9 ")
        tocar("Activar")
        esperarTexto(rechazo)
        volver(Uri.parse("clipstampede://licencia/CLAVE-10"))
        // Waits for both requests and for Activar to be enabled again, which means the second
        // reply was handled.
        esperar("segundo rechazo") { Servidor.licencias.size == 2 && vista<View>(R.id.activar).isEnabled }
        assertEquals(listOf("CLAVE-9", "CLAVE-10"), Servidor.licencias)
        // A refused licence is not stored.
        assertEquals("", cuentas.licencia)
        assertEquals(View.VISIBLE, vista<View>(R.id.bloqueLicencia).visibility)
    }

    @Test
    fun entrarConGoogleCanjeaLaLicenciaYLaRevisa() {
        abrir()
        tocar("Entrar con Google")
        val regreso = navegador()
        assertEquals("/cuenta", regreso.path)
        esperarTexto(rechazo)
        // The key the server issued after sign-in, 32 characters, is the only licence checked.
        assertEquals(32, Servidor.licencias.single().length)
    }

    @Test
    fun conectarYouTubeGuardaLaSesionConSuVencimiento() {
        Servidor.cuentas["youtube"] = "Mi canal"
        abrir("CLAVE-1")
        fila(Red.YOUTUBE).second.performClick()
        navegador()
        esperarTexto("YouTube conectado.")
        val (marca, boton) = fila(Red.YOUTUBE)
        assertTrue(marca.isChecked)
        assertEquals("YouTube\nMi canal", marca.text.toString())
        assertEquals("Quitar", boton.text.toString())
        val vence = cuentas.sesion(Red.YOUTUBE)!!.getLong("expira") - System.currentTimeMillis()
        // About one hour ahead: 3_600_000 ms is 3600 s, with 10 s of slack for the test's own run
        // time.
        assertTrue(vence in 3_590_000..3_600_000)
    }

    @Test
    fun facebookConVariasPaginasGuardaLaElegida() {
        Servidor.paginas["101"] = "Tienda"
        Servidor.paginas["102"] = "Blog"
        abrir("CLAVE-1")
        fila(Red.FACEBOOK).second.performClick()
        navegador()
        esperar("la lista de Páginas") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val lista = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals("Tienda", lista.adapter.getItem(0))
        // Position 1 is "Blog", the Page with id 102.
        lista.performItemClick(null, 1, 1)
        esperarTexto("Facebook conectado.")
        assertEquals("102", cuentas.sesion(Red.FACEBOOK)!!.getString("id"))
        // Page sessions carry no expira, so ServicioPublicar.sesion never refreshes them.
        assertFalse(cuentas.sesion(Red.FACEBOOK)!!.has("expira"))
    }

    @Test
    fun unRegresoAjenoCanceladoOUsadoDosVecesNoConecta() {
        abrir("CLAVE-1")
        fila(Red.TIKTOK).second.performClick()
        esperar("el navegador") { shadowOf(actividad).peekNextStartedActivity() != null }
        // Consumes the browser Intent without visiting it, so the next navegador call sees only
        // the new one.
        shadowOf(actividad).nextStartedActivity
        // A link whose estado and ticket were not issued for this connection is refused.
        volver(Uri.parse("clipstampede://conectado/tiktok?estado=otro&ticket=otro"))
        esperarTexto("La conexión venció. Pulsa Conectar otra vez.")
        fila(Red.TIKTOK).second.performClick()
        // "cancelado" becomes ?problema=cancelado on the page URL, and the server answers with a
        // cancelled return.
        navegador("cancelado")
        esperarTexto("Cancelaste la conexión con TikTok.")
        fila(Red.TIKTOK).second.performClick()
        val regreso = navegador()
        esperarTexto("TikTok conectado.")
        // The session is deleted, then the same link is replayed; a used link is refused, so no
        // session comes back.
        cuentas.borrar(Red.TIKTOK)
        volver(regreso)
        esperarTexto("La conexión venció. Pulsa Conectar otra vez.")
        assertNull(cuentas.sesion(Red.TIKTOK))
    }

    @Test
    fun quitarConfirmadoBorraLaSesion() {
        cuentas.guardar(Red.TIKTOK, Servidor.sesion("tiktok"))
        abrir("CLAVE-1")
        fila(Red.TIKTOK).second.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(cuentas.sesion(Red.TIKTOK))
        assertEquals("Conectar", fila(Red.TIKTOK).second.text.toString())
        // With no session, the tick box is disabled.
        assertFalse(fila(Red.TIKTOK).first.isEnabled)
    }

    /** Lets the clock run, so the queue loads again, until the screen shows what [hasta] awaits. */
    private fun recargada(hasta: () -> Boolean) = esperar("la cola recargada") {
        // Advancing the clock one second per round lets the app's timed reload of the queue run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        hasta()
    }

    @Test
    fun laColaDelPcMuestraSuEstadoYMandaLasAprobaciones() {
        fun post(id: String, estado: String, lote: String, error: Any = JSONObject.NULL, url: String = "") =
            JSONObject().put("id", id).put("title", "Video $id").put("platform", "youtube").put("status", estado)
                .put("scheduled_at", 1.7e9).put("lote", lote).put("error", error).put("url", url)
        // Seconds with a fraction, the unit of the visto field.
        val ahora = System.currentTimeMillis() / 1000.0
        Servidor.cola = JSONObject().put("conectada", true).put("en_linea", true).put("visto", ahora).put("posts", JSONArray()
            .put(post("1", "borrador", "A")).put(post("2", "error", "A", "Sin espacio"))
            .put(post("3", "borrador", "")).put(post("4", "publicado", "", url = "https://youtu.be/cuatro")))
        abrir("CLAVE-1")
        esperarTexto("Tu PC está en línea.")
        // A borrador shows as awaiting approval, an error shows as Falló with its message and a
        // Reintentar button, and a published post shows its URL.
        listOf("YouTube · Espera tu aprobación", "Sin espacio", "YouTube · Falló", "https://youtu.be/cuatro", "Reintentar")
            .forEach { t -> assertTrue(t, textos().any { t in it }) }
        // Posts 1 and 2 share lote A, so one tap approves both; post 3, which has no lote, gets
        // its own button next.
        assertTrue(tocar("Aprobar los 2 del lote"))
        esperarTexto("Listo. Tu PC lo toma en unos segundos.")
        recargada { textos().count { "Aprobado" in it } == 2 }
        assertTrue(tocar("Aprobar y publicar"))
        recargada { textos().count { "Aprobado" in it } == 3 }
        // A copy of the queue marked offline and last seen 15 min (900 s) ago.
        Servidor.cola = JSONObject(Servidor.cola.toString()).put("en_linea", false).put("visto", ahora - 15 * 60)
        assertTrue(tocar("Actualizar"))
        // A poll that read the queue before the change may answer last; the next poll shows it again.
        recargada { textos().any { "Tu PC no responde desde hace 15 min." in it } }
        // An offline PC hides the approve and retry buttons.
        assertFalse(textos().any { it.startsWith("Aprobar") || it == "Reintentar" })
    }
}
