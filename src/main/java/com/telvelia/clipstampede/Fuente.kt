package com.telvelia.clipstampede

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileNotFoundException

/**
 * El video tal como lo entrega el selector, leído por offset. El tamaño se mide una sola
 * vez al entrar.
 */
class Fuente(private val c: Context, val uri: Uri) {

    /**
     * The size is read once; zero or a negative value, meaning the provider cannot tell the size,
     * rejects the video.
     */
    val tam: Long = abrir().use { it.statSize }.also {
        if (it <= 0) throw Problema(ILEGIBLE)
    }

    private fun abrir() =
        try { c.contentResolver.openFileDescriptor(uri, "r") } catch (_: FileNotFoundException) { null }
            ?: throw Problema(ILEGIBLE)

    /** Lee el video desde [desde] sin copiarlo: el canal se coloca en ese offset. */
    fun <T> leer(desde: Long, uso: (FileInputStream) -> T): T =
        ParcelFileDescriptor.AutoCloseInputStream(abrir()).use { ins ->
            ins.channel.position(desde)
            // Each read opens its own descriptor, so several reads can run at different offsets
            // without moving each other's position.
            uso(ins)
        }

    /** Ancho, alto y duración del video, con ancho y alto girados según la rotación. */
    fun medidas(): Triple<Int, Int, Long> {
        val r = MediaMetadataRetriever()
        try {
            r.setDataSource(c, uri)
            fun l(k: Int) = r.extractMetadata(k)?.toLongOrNull() ?: 0L
            // A rotation of 90 or 270 swaps the sides: 1920x1080 stored with rotation 90 is
            // reported as 1080x1920. Any missing or non-numeric value counts as 0.
            val girado = l(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) % 180 != 0L
            val w = l(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
            val h = l(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()
            return Triple(if (girado) h else w, if (girado) w else h, l(MediaMetadataRetriever.METADATA_KEY_DURATION))
        } finally {
            // Released in finally so the retriever is freed even when setDataSource throws.
            r.release()
        }
    }

    companion object {
        const val ILEGIBLE = "No pude leer el video. Elíjelo otra vez."
    }
}
