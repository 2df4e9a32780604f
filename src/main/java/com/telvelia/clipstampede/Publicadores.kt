package com.telvelia.clipstampede

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Las subidas a cada red, con el acceso que guarda su sesión. Cada una lee el video por trozos
 * con [Fuente.leer] y cuenta su avance de 0 a 1.
 */
object Publicadores {
    private val YOUTUBE = System.getProperty("clipstampede.youtube", "https://www.googleapis.com")
    private val FACEBOOK = System.getProperty("clipstampede.facebook", "https://graph-video.facebook.com/v19.0")
    private val TIKTOK = System.getProperty("clipstampede.tiktok", "https://open.tiktokapis.com")
    /** Múltiplo de 256 KiB, como pide YouTube. */
    private const val TROZO_YT = 8L shl 20
    /** TikTok pide trozos de 5 a 64 MB; un video de menos de dos trozos va entero. */
    private const val TROZO_TT = 10L shl 20

    /** El momento, en milisegundos, en que vence un acceso que dura [segundos]. */
    fun expira(segundos: Long): Long = System.currentTimeMillis() + segundos * 1000

    /** Sube el video y devuelve lo que el usuario ve: el enlace, si la red lo da. */
    fun publicar(red: Red, sesion: JSONObject, video: Fuente, datos: Publicacion, avance: (Float) -> Unit): String {
        val token = sesion.getString("access_token")
        return when (red) {
            Red.YOUTUBE -> youtube(token, video, datos, avance)
            Red.FACEBOOK -> facebook(sesion.getString("id"), token, video, datos, avance)
            Red.TIKTOK -> tiktok(token, video, datos, avance)
        }
    }

    /** Subida reanudable: se abre la sesión con los datos y se mandan los trozos con Content-Range. */
    private fun youtube(token: String, video: Fuente, datos: Publicacion, avance: (Float) -> Unit): String {
        val meta = JSONObject()
            .put("snippet", JSONObject().put("title", datos.titulo).put("description", datos.descripcion)
                .put("tags", JSONArray(datos.hashtags)))
            .put("status", JSONObject().put("privacyStatus", datos.privacidad))
        val apertura = llamar(Red.YOUTUBE, "POST", "$YOUTUBE/upload/youtube/v3/videos?uploadType=resumable&part=snippet,status",
            token, mapOf("Content-Type" to "application/json; charset=UTF-8",
                "X-Upload-Content-Length" to "${video.tam}", "X-Upload-Content-Type" to "video/*"),
            json(meta))
        val sesion = apertura.getHeaderField("Location").also { leer(apertura) } ?: throw Problema("YouTube no abrió la subida. Inténtalo otra vez.")
        val respuesta = trozos(Red.YOUTUBE, "PUT", sesion, token, TROZO_YT, video, avance)
        return "https://youtu.be/" + JSONObject(respuesta).getString("id")
    }

    /** Un solo envío multipart a los videos de la Página. */
    private fun facebook(pagina: String, token: String, video: Fuente, datos: Publicacion, avance: (Float) -> Unit): String {
        val limite = "clipstampede" + System.nanoTime()
        fun campo(nombre: String, valor: String) =
            "--$limite\r\nContent-Disposition: form-data; name=\"$nombre\"\r\n\r\n$valor\r\n"
        val antes = (campo("access_token", token) + campo("title", datos.titulo) +
            campo("description", conHashtags(datos.descripcion, datos)) +
            "--$limite\r\nContent-Disposition: form-data; name=\"source\"; filename=\"video.mp4\"\r\n" +
            "Content-Type: video/mp4\r\n\r\n").toByteArray()
        val despues = "\r\n--$limite--\r\n".toByteArray()
        val conexion = llamar(Red.FACEBOOK, "POST", "$FACEBOOK/$pagina/videos", null,
            mapOf("Content-Type" to "multipart/form-data; boundary=$limite"),
            Envio(antes.size + video.tam + despues.size) { salida ->
                salida.write(antes)
                video.leer(0) { copiar(it, salida, video.tam) { n -> avance(n.toFloat() / video.tam) } }
                salida.write(despues)
            })
        val id = JSONObject(leer(conexion)).getString("id")
        return "https://www.facebook.com/$pagina/videos/$id"
    }

    /** Content Posting API: se declara el archivo y sus trozos, y se suben a la dirección que da. */
    private fun tiktok(token: String, video: Fuente, datos: Publicacion, avance: (Float) -> Unit): String {
        val trozo = if (video.tam < 2 * TROZO_TT) video.tam else TROZO_TT
        val pedido = JSONObject()
            .put("post_info", JSONObject().put("title", conHashtags(datos.titulo, datos))
                .put("privacy_level", if (datos.privacidad == "public") "PUBLIC_TO_EVERYONE" else "SELF_ONLY"))
            .put("source_info", JSONObject().put("source", "FILE_UPLOAD").put("video_size", video.tam)
                .put("chunk_size", trozo).put("total_chunk_count", video.tam / trozo))
        val inicio = llamar(Red.TIKTOK, "POST", "$TIKTOK/v2/post/publish/video/init/", token,
            mapOf("Content-Type" to "application/json; charset=UTF-8"), json(pedido))
        val destino = JSONObject(leer(inicio)).getJSONObject("data").getString("upload_url")
        trozos(Red.TIKTOK, "PUT", destino, null, trozo, video, avance)
        return "enviado. Aparece en tu perfil cuando TikTok termine de procesarlo."
    }

    /** Manda el video por trozos; el último se lleva el resto. Devuelve la última respuesta. */
    private fun trozos(red: Red, metodo: String, url: String, token: String?, trozo: Long, video: Fuente,
                       avance: (Float) -> Unit): String {
        val cuantos = maxOf(1, video.tam / trozo)
        var respuesta = ""
        for (n in 0 until cuantos) {
            val desde = n * trozo
            val largo = if (n == cuantos - 1) video.tam - desde else trozo
            val conexion = llamar(red, metodo, url, token,
                mapOf("Content-Type" to "video/mp4", "Content-Range" to "bytes $desde-${desde + largo - 1}/${video.tam}"),
                Envio(largo) { salida ->
                    video.leer(desde) { copiar(it, salida, largo) { k -> avance((desde + k).toFloat() / video.tam) } }
                })
            respuesta = leer(conexion)
        }
        return respuesta
    }

    /** El texto seguido de los hashtags, para las redes que los leen del texto mismo. */
    private fun conHashtags(texto: String, datos: Publicacion) =
        (listOf(texto) + datos.hashtags.map { "#$it" }).filter { it.isNotEmpty() }.joinToString(" ")

    private class Envio(val largo: Long, val escribir: (OutputStream) -> Unit)

    private fun json(o: JSONObject): Envio {
        val bytes = o.toString().toByteArray()
        return Envio(bytes.size.toLong()) { it.write(bytes) }
    }

    private fun copiar(entrada: InputStream, salida: OutputStream, largo: Long, avance: (Long) -> Unit) {
        val buf = ByteArray(64 shl 10)
        var hecho = 0L
        while (hecho < largo) {
            val n = entrada.read(buf, 0, minOf(buf.size.toLong(), largo - hecho).toInt())
            if (n < 0) throw Problema(Fuente.ILEGIBLE)
            salida.write(buf, 0, n)
            hecho += n
            avance(hecho)
        }
    }

    /**
     * Hace la llamada y devuelve la conexión ya respondida. Un error de la red se vuelve un
     * [Problema] con su mensaje; 308 (YouTube) y 206 (TikTok) piden el trozo siguiente.
     */
    private fun llamar(red: Red, metodo: String, url: String, token: String?, cabeceras: Map<String, String>,
                       envio: Envio): HttpURLConnection {
        val conexion = URL(url).openConnection() as HttpURLConnection
        try {
            conexion.requestMethod = metodo
            conexion.instanceFollowRedirects = false
            conexion.connectTimeout = 20_000
            conexion.readTimeout = 120_000
            token?.let { conexion.setRequestProperty("Authorization", "Bearer $it") }
            cabeceras.forEach { (k, v) -> conexion.setRequestProperty(k, v) }
            conexion.doOutput = true
            conexion.setFixedLengthStreamingMode(envio.largo)
            conexion.outputStream.use { envio.escribir(it) }
            val codigo = conexion.responseCode
            if (codigo >= HttpURLConnection.HTTP_BAD_REQUEST) {
                val texto = conexion.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                val detalle = runCatching { JSONObject(texto).getJSONObject("error").getString("message") }.getOrNull()
                throw Problema(when {
                    codigo == HttpURLConnection.HTTP_UNAUTHORIZED -> "La conexión con ${red.nombre} venció. Pulsa Quitar y conéctala otra vez."
                    detalle != null -> "${red.nombre} rechazó el video: $detalle"
                    else -> "${red.nombre} no respondió. Inténtalo en un momento."
                })
            }
            return conexion
        } catch (e: IOException) {
            throw Problema("No hay conexión con ${red.nombre}. Revisa tu internet e inténtalo de nuevo.")
        }
    }

    private fun leer(conexion: HttpURLConnection): String = try {
        conexion.inputStream.bufferedReader().use { it.readText() }
    } catch (e: IOException) {
        throw Problema("No hay conexión. Revisa tu internet e inténtalo de nuevo.")
    } finally {
        conexion.disconnect()
    }
}
