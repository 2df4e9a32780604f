/*
 * Tests picking, trimming and publishing a video end to end. elegir answers the picker with a copy
 * of a 3-second test file. publicar taps Publicar, runs the started ServicioPublicar by hand and
 * waits for Trabajo to finish. Each test then reads what stubs.Servidor received per network, the
 * refresh count, the result lines on screen and which networks stay ticked.
 */
package com.telvelia.clipstampede

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import com.google.android.material.slider.RangeSlider
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import stubs.Servidor

class PublicarTest : Prueba() {
    private val app get() = RuntimeEnvironment.getApplication()
    /** 3 s of H.264 and AAC. */
    private val video by lazy { File(app.cacheDir, "elegido.mp4").apply { writeBytes(File("src/test/resources/video.mp4").readBytes()) } }

    private fun elegir() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(tocar("Elegir video"))
        val pedido = shadowOf(actividad).nextStartedActivityForResult
        // Answers the picker with RESULT_OK and the file's Uri.
        shadowOf(actividad).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))
        esperar("el video listo") { vista<View>(R.id.bloqueCorte).visibility == View.VISIBLE }
    }

    /** Publicar as a user taps it, with the service run as Android would run it. */
    private fun publicar() {
        vista<TextInputEditText>(R.id.titulo).setText("Mi video")
        assertTrue(tocar("Publicar"))
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric only records started services, so the recorded Intent is taken and
        // onStartCommand is called by hand; the upload still runs on the service's own thread.
        Robolectric.buildService(ServicioPublicar::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Trabajo posts its changes to the main looper, which esperar idles between checks.
        esperar("el fin del trabajo") { !Trabajo.activo && Trabajo.lineas.isNotEmpty() }
    }

    /**
     * single expects exactly one upload per network.
     */
    private fun recibido(red: String) = Servidor.videos.entries.single { it.value.red == red }

    @Test
    fun elVideoElegidoSeVeSeRecortaYSobreviveAUnGiro() {
        abrir("CLAVE-1")
        elegir()
        assertEquals("Cambiar video", vista<TextView>(R.id.elegir).text.toString())
        assertEquals(View.VISIBLE, vista<View>(R.id.reproductor).visibility)
        assertEquals("De 0:00 a 0:03 · dura 0:03", vista<TextView>(R.id.tiempos).text.toString())
        vista<RangeSlider>(R.id.corte).setValues(1.2f, 2.9f)
        // 1.2 s and 2.9 s show as 0:01 and 0:02, and their 1.7 s difference as 0:01, so whole
        // seconds are truncated.
        assertEquals("De 0:01 a 0:02 · dura 0:01", vista<TextView>(R.id.tiempos).text.toString())
        // Recreating the activity simulates rotation.
        pantalla.recreate()
        esperar("el video de nuevo") { vista<View>(R.id.bloqueCorte).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, vista<View>(R.id.reproductor).visibility)
    }

    @Test
    fun publicaElVideoEnteroEnCadaRedRenovandoLaSesionVencida() {
        cuentas.guardar(Red.YOUTUBE, Servidor.sesion("youtube", -60).put("expira", Publicadores.expira(-60)))
        cuentas.guardar(Red.FACEBOOK, Servidor.sesion("facebook", pagina = "101"))
        cuentas.guardar(Red.TIKTOK, Servidor.sesion("tiktok").put("expira", Publicadores.expira(3600)))
        abrir("CLAVE-1")
        elegir()
        // The hashtags become ["viaje","mar"]: the # is dropped and the empty entry is skipped.
        vista<TextInputEditText>(R.id.hashtags).setText("#viaje, , mar")
        vista<RadioButton>(R.id.ytNoListado).isChecked = true
        publicar()
        // The full range is uploaded byte for byte, since tramo returns the original Uri.
        for (red in listOf("youtube", "facebook", "tiktok")) assertArrayEquals(red, video.readBytes(), recibido(red).value.bytes)
        val youtube = recibido("youtube")
        assertEquals("""{"title":"Mi video","description":"","tags":["viaje","mar"]}""", youtube.value.datos.getJSONObject("snippet").toString())
        assertEquals("unlisted", youtube.value.datos.getJSONObject("status").getString("privacyStatus"))
        assertEquals(1, Servidor.renovaciones)
        assertTrue(cuentas.sesion(Red.YOUTUBE)!!.getLong("expira") > System.currentTimeMillis())
        esperarTexto("YouTube: https://youtu.be/${youtube.key}")
        esperarTexto("Facebook: https://www.facebook.com/101/videos/${recibido("facebook").key}")
        esperarTexto("TikTok: enviado.")
        // Networks that succeeded are unticked.
        assertFalse(Red.entries.any { fila(it).first.isChecked })
    }

    @Test
    fun lasRedesQueFallanQuedanMarcadasYLasDemasSiguen() {
        cuentas.guardar(Red.YOUTUBE, Servidor.sesion("youtube").put("expira", Publicadores.expira(3600)))
        cuentas.guardar(Red.FACEBOOK, JSONObject().put("id", "101").put("access_token", "ajeno"))
        // expira 0 forces a refresh, which fails with this refresh token.
        cuentas.guardar(Red.TIKTOK, JSONObject().put("access_token", "viejo").put("refresh_token", "ajeno").put("expira", 0))
        abrir("CLAVE-1")
        elegir()
        publicar()
        esperarTexto("YouTube: https://youtu.be/")
        esperarTexto("Facebook: La conexión con Facebook venció.")
        esperarTexto("TikTok: La conexión con la red se perdió.")
        assertEquals(setOf(Red.FACEBOOK, Red.TIKTOK), Trabajo.fallidas)
        assertEquals(listOf(false, true, true), Red.entries.map { fila(it).first.isChecked })
        // A video that went away after it was picked fails every network.
        video.delete()
        publicar()
        esperarTexto("Facebook: No pude leer el video. Elíjelo otra vez.")
        assertEquals(setOf(Red.FACEBOOK, Red.TIKTOK), Trabajo.fallidas)
    }

    @Test
    fun unTramoSeCortaYUnoDeMenosDeUnSegundoNoSePublica() {
        cuentas.guardar(Red.YOUTUBE, Servidor.sesion("youtube").put("expira", Publicadores.expira(3600)))
        abrir("CLAVE-1")
        elegir()
        val muestras = "cuadros del tramo".toByteArray()
        // The extractor shadow serves these bytes as the only video track of this file, so the
        // trimmed upload must equal them.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, Uri.fromFile(video), null),
            MediaFormat.createVideoFormat("video/avc", 96, 64), muestras)
        vista<RangeSlider>(R.id.corte).setValues(1f, 1.5f)
        vista<TextInputEditText>(R.id.titulo).setText("Mi video")
        assertTrue(tocar("Publicar"))
        esperarTexto("El tramo es muy corto. Deja al menos un segundo.")
        assertNull(shadowOf(app).nextStartedService)
        // 1.5 s is long enough.
        vista<RangeSlider>(R.id.corte).setValues(1f, 2.5f)
        publicar()
        assertArrayEquals(muestras, recibido("youtube").value.bytes)
    }
}
