/*
 * Runs one publish job as a foreground data-sync service. onStartCommand shows the progress
 * notification, starts Trabajo and hands the Intent to a background thread, whose finally block
 * always ends the job and stops the service. On that thread, publicar reads the networks and post
 * fields from the extras. It builds a Fuente from the whole video, or from a trimmed copy made by
 * tramo. It then uploads to each network in turn with a session from sesion, which is refreshed
 * first when its expira time has passed. Every step reports to Trabajo through avanzar or cambiar,
 * so one network's failure only writes its own line and the next network still runs.
 */
package com.telvelia.clipstampede

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaMuxer
import android.net.Uri
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import org.json.JSONException
import org.json.JSONObject

/**
 * Publica en primer plano, para que la subida siga con la pantalla apagada: recorta el tramo,
 * renueva las sesiones vencidas y sube a cada red marcada, contando todo en [Trabajo].
 */
class ServicioPublicar : Service() {

    override fun onBind(i: Intent?): IBinder? = null

    override fun onStartCommand(i: Intent?, flags: Int, idInicio: Int): Int {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannel(CANAL, getString(R.string.canal), NotificationManager.IMPORTANCE_LOW))
        // Android requires a service started through startForegroundService to call
        // startForeground soon, so this runs before the early return below.
        ServiceCompat.startForeground(this, AVISO, aviso(0f, ""), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        // Una segunda orden mientras se publica no empieza otra subida.
        if (i == null || Trabajo.activo) return START_NOT_STICKY
        Trabajo.empezar()
        // The upload runs off the main thread. The finally block marks the job done at parte 1 and
        // removes the notification even when publicar throws something other than Problema or
        // JSONException.
        thread {
            try {
                publicar(i)
            } finally {
                Trabajo.cambiar(parte = 1f, fin = true)
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    /**
     * parte runs from 0 to 1 and is scaled to a bar of 100, truncating: 0.375 shows as 37.
     */
    private fun aviso(parte: Float, texto: String): Notification =
        NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.publicando))
            .setContentText(texto)
            .setProgress(100, (parte * 100).toInt(), false)
            .setOngoing(true)
            .build()

    /** La última línea contada: cada trozo leído avisa, pero solo un cambio de texto se cuenta. */
    @Volatile private var contado = ""

    private fun avanzar(parte: Float, texto: String) {
        // The percentage is part of the text, so callbacks at 40.2 % and 40.7 % both read "… 40 %"
        // and the second is dropped, progress included.
        if (texto == contado) return
        contado = texto
        Trabajo.cambiar(parte = parte, estado = texto)
        NotificationManagerCompat.from(this).notify(AVISO, aviso(parte, texto))
    }

    private fun publicar(i: Intent) {
        val cuentas = Cuentas.de(this)
        // Each name must match a Red constant exactly.
        val redes = i.getStringArrayExtra("redes").orEmpty().map { Red.valueOf(it) }
        val datos = Publicacion(
            i.getStringExtra("titulo").orEmpty(),
            i.getStringExtra("descripcion").orEmpty(),
            i.getStringArrayExtra("hashtags").orEmpty().toList(),
            i.getStringExtra("privacidad") ?: "public",
        )
        // If preparing the video fails, every selected network gets the same failure line and
        // nothing is uploaded.
        val video = try {
            avanzar(0f, "Preparando el video…")
            Fuente(this, tramo(i))
        } catch (e: Problema) {
            redes.forEach { Trabajo.cambiar(red = it, linea = "${it.nombre}: ${e.message}", fallo = true) }
            return
        }
        redes.forEachIndexed { n, red ->
            avanzar(n.toFloat() / redes.size, "Subiendo a ${red.nombre}…")
            val linea = try {
                Publicadores.publicar(red, sesion(red, cuentas), video, datos) { p ->
                    avanzar((n + p) / redes.size, "Subiendo a ${red.nombre}… ${(p * 100).toInt()} %")
                }
            } catch (e: Problema) {
                Trabajo.cambiar(red = red, linea = "${red.nombre}: ${e.message}", fallo = true)
                // Only this network is skipped; the loop goes on with the next one.
                return@forEachIndexed
            } catch (_: JSONException) {
                Trabajo.cambiar(red = red, linea = "${red.nombre} respondió algo inesperado.", fallo = true)
                return@forEachIndexed
            }
            Trabajo.cambiar(red = red, linea = "${red.nombre}: $linea")
        }
    }

    /** La sesión guardada de la red; si venció, se renueva y se guarda antes de usarla. */
    private fun sesion(red: Red, cuentas: Cuentas): JSONObject {
        // The Problema thrown here is caught in publicar's loop, so an unconnected network fails
        // alone.
        val sesion = cuentas.sesion(red) ?: throw Problema("${red.nombre} no está conectado. Pulsa Conectar.")
        // Las sesiones de Página de Facebook no tienen "expira".
        if (sesion.has("expira") && sesion.getLong("expira") <= System.currentTimeMillis()) {
            // The new token and expiry are merged into the stored JSONObject, keeping its other
            // fields; expires_in falls back to 3600 when the reply lacks it.
            val nueva = Intermediario.renovar(red, sesion.getString("refresh_token"), cuentas.licencia)
            sesion.put("access_token", nueva.getString("access_token"))
                .put("expira", Publicadores.expira(nueva.optLong("expires_in", 3600)))
            // Saved before use, so the next job does not refresh again.
            cuentas.guardar(red, sesion)
        }
        return sesion
    }

    /** El video entero tal cual, o el tramo copiado sin recodificar a la caché. */
    private fun tramo(i: Intent): Uri {
        val origen = Uri.parse(i.getStringExtra("video"))
        // The extras are milliseconds, while MediaExtractor times are microseconds: 1200 ms
        // becomes 1_200_000.
        val inicio = i.getLongExtra("inicio", 0) * 1000
        val fin = i.getLongExtra("fin", 0) * 1000
        // A range covering the whole video, such as 0 to 3000 ms of 3000, skips trimming and
        // uploads the original Uri.
        if (inicio == 0L && fin == i.getLongExtra("total", 0) * 1000) return origen
        // The name is fixed, so each trim overwrites the previous one.
        val salida = File(cacheDir, "tramo.mp4")
        val lector = MediaExtractor()
        try {
            lector.setDataSource(this, origen, null)
            val mezcla = MediaMuxer(salida.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // Every track is selected, and its extractor index is mapped to its muxer index for
            // the writes below.
            val pistas = (0 until lector.trackCount).associateWith {
                lector.selectTrack(it)
                mezcla.addTrack(lector.getTrackFormat(it))
            }
            mezcla.start()
            // Desde el cuadro clave anterior al inicio, para que el tramo abra con imagen.
            lector.seekTo(inicio, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            // One reusable buffer of 4 MiB (4 shl 20 = 4,194,304 bytes) holds a single sample at a
            // time.
            val muestra = ByteBuffer.allocate(4 shl 20)
            val info = MediaCodec.BufferInfo()
            while (true) {
                val largo = lector.readSampleData(muestra, 0)
                val tiempo = lector.sampleTime
                // Stops at the end of the data or at the first sample past fin.
                if (largo < 0 || tiempo > fin) break
                // Times are shifted so the trimmed clip starts at 0. Samples from the earlier key
                // frame clamp to 0: a key frame at 0.8 s with inicio 1.2 s is written at 0.
                info.set(0, largo, (tiempo - inicio).coerceAtLeast(0), lector.sampleFlags)
                mezcla.writeSampleData(pistas.getValue(lector.sampleTrackIndex), muestra, info)
                lector.advance()
            }
            mezcla.stop()
            mezcla.release()
        } catch (e: Exception) {
            throw Problema("No pude cortar el tramo del video. Prueba con el video entero.")
        } finally {
            lector.release()
        }
        return Uri.fromFile(salida)
    }

    companion object {
        private const val CANAL = "publicar"
        private const val AVISO = 1

        /**
         * Sets this service as the target of the caller's Intent, which carries the extras
         * publicar and tramo read.
         */
        fun iniciar(c: Context, datos: Intent) =
            ContextCompat.startForegroundService(c, datos.setClass(c, ServicioPublicar::class.java))
    }
}
