// Stand-in for the servers this app talks to and that can't be had here: its own backend (the
// intermediario, with Google's sign-in and the networks' consent pages it sends the browser to) and
// the networks' upload APIs (YouTube's resumable upload, a Facebook Page's videos, TikTok's Content
// Posting API). Only the calls the app makes, on 127.0.0.1, with real state: flows, one-time
// tickets, issued tokens, the PC queue it is given and the bytes it receives. Its licence check
// always refuses.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object Servidor {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base = "http://127.0.0.1:${http.address.port}"

    class Flujo(val clave: String, val retorno: String, val estado: String, val reto: String)
    class Acceso(val red: String, val pagina: String?, val vence: Long)
    class Subida(val red: String, val total: Long, val datos: JSONObject) { val bytes = java.io.ByteArrayOutputStream() }
    class Video(val red: String, val bytes: ByteArray, val datos: JSONObject)

    /** The Pages (id to name) that Facebook's consent hands over. */
    val paginas = linkedMapOf<String, String>()
    /** The account each network's consent answers with. */
    val cuentas = mutableMapOf<String, String>()
    /** What GET /movil/cola answers; /movil/orden changes its posts. */
    @Volatile var cola = JSONObject().put("conectada", false)
    val videos = ConcurrentHashMap<String, Video>()
    @Volatile var renovaciones = 0
    /** The keys the licence check was asked about, in order. */
    val licencias = java.util.Collections.synchronizedList(mutableListOf<String>())
    private val flujos = ConcurrentHashMap<String, Flujo>()
    private val tickets = ConcurrentHashMap<String, Flujo>()
    private val accesos = ConcurrentHashMap<String, Acceso>()
    private val renovables = ConcurrentHashMap<String, String>()
    private val subidas = ConcurrentHashMap<String, Subida>()

    init {
        http.createContext("/") { x -> x.use { atender(it) } }
        http.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        http.start()
        for (p in listOf("intermediario", "youtube", "facebook", "tiktok")) System.setProperty("clipstampede.$p", base)
    }

    fun reiniciar() {
        listOf(paginas, cuentas, videos, flujos, tickets, accesos, renovables, subidas).forEach { it.clear() }
        licencias.clear()
        cola = JSONObject().put("conectada", false)
        renovaciones = 0
    }

    /** A network session as the consent gives it, valid for [segundos]; a Page's has no refresh. */
    fun sesion(red: String, segundos: Long = 3600, pagina: String? = null): JSONObject {
        if (pagina != null) return JSONObject().put("id", pagina).put("access_token", acceso(red, pagina, segundos).getString("access_token"))
        val refresh = nuevo()
        renovables[refresh] = red
        return acceso(red, null, segundos).put("refresh_token", refresh).put("cuenta", cuentas[red] ?: "")
    }

    private fun acceso(red: String, pagina: String?, segundos: Long): JSONObject {
        val token = nuevo()
        accesos[token] = Acceso(red, pagina, System.currentTimeMillis() + segundos * 1000)
        return JSONObject().put("access_token", token).put("expires_in", segundos)
    }

    private fun vale(token: String?, red: String, pagina: String? = null): Boolean {
        val a = accesos[token?.removePrefix("Bearer ")] ?: return false
        return a.red == red && a.pagina == pagina && a.vence > System.currentTimeMillis()
    }

    private fun nuevo() = UUID.randomUUID().toString().replace("-", "")

    private fun atender(x: HttpExchange) {
        val ruta = x.requestURI.path
        val cuerpo = x.requestBody.readBytes()
        val json = { JSONObject(String(cuerpo)) }
        val red = Regex("^/(?:connect|refresh)/(\\w+)").find(ruta)?.groupValues?.get(1)
        when {
            ruta == "/licencia" -> {
                licencias.add(x.requestHeaders.getFirst("X-Licencia"))
                responder(x, 403, detalle("Licencia no válida"))
            }
            ruta.endsWith("/prepare") -> {
                val id = nuevo()
                val pedido = json()
                flujos[id] = Flujo(red ?: "cuenta", pedido.getString("retorno"), pedido.getString("estado"), pedido.getString("reto"))
                responder(x, 200, JSONObject().put("url", "$base/consentir/$id"))
            }
            ruta.startsWith("/consentir/") -> {
                // The consent page: the visit grants, or says why not with ?problema=.
                val flujo = flujos.remove(ruta.substringAfterLast('/')) ?: return responder(x, 404, detalle("No existe"))
                val problema = x.requestURI.query?.substringAfter("problema=", "")?.takeIf { it.isNotEmpty() }
                val ticket = nuevo().also { if (problema == null) tickets[it] = flujo }
                val fin = if (problema == null) "ticket=$ticket" else "problema=$problema"
                x.responseHeaders.add("Location", "${flujo.retorno}?estado=${URLEncoder.encode(flujo.estado, "UTF-8")}&$fin")
                responder(x, 302, JSONObject())
            }
            ruta == "/ticket" -> ticket(x, json())
            ruta == "/movil/cola" -> responder(x, 200, cola)
            ruta == "/movil/orden" -> orden(x, json())
            ruta.startsWith("/refresh/") -> {
                if (renovables[json().optString("refresh_token")] != red) return responder(x, 401, detalle("La conexión con la red se perdió. Pulsa Quitar y conéctala otra vez."))
                renovaciones++
                responder(x, 200, acceso(red!!, null, 3600))
            }
            ruta == "/upload/youtube/v3/videos" && x.requestMethod == "POST" -> {
                if (!vale(x.requestHeaders.getFirst("Authorization"), "youtube")) return noVale(x)
                val id = nuevo()
                subidas[id] = Subida("youtube", x.requestHeaders.getFirst("X-Upload-Content-Length").toLong(), json())
                x.responseHeaders.add("Location", "$base/upload/youtube/v3/videos?uploadType=resumable&upload_id=$id")
                responder(x, 200, JSONObject())
            }
            ruta == "/upload/youtube/v3/videos" -> trozo(x, x.requestURI.query.substringAfter("upload_id="), cuerpo, 308)
            ruta.matches(Regex("/\\d+/videos")) -> facebook(x, ruta.split("/")[1], cuerpo)
            ruta == "/v2/post/publish/video/init/" -> {
                if (!vale(x.requestHeaders.getFirst("Authorization"), "tiktok")) return noVale(x)
                val id = nuevo()
                val pedido = json()
                subidas[id] = Subida("tiktok", pedido.getJSONObject("source_info").getLong("video_size"), pedido)
                responder(x, 200, JSONObject().put("data", JSONObject().put("publish_id", id).put("upload_url", "$base/tiktok/$id"))
                    .put("error", JSONObject().put("code", "ok").put("message", "")))
            }
            ruta.startsWith("/tiktok/") -> trozo(x, ruta.substringAfterLast('/'), cuerpo, 206)
            else -> responder(x, 404, detalle("No existe"))
        }
    }

    private fun ticket(x: HttpExchange, pedido: JSONObject) {
        val flujo = tickets.remove(pedido.optString("ticket"))
            ?: return responder(x, 400, detalle("Ese enlace ya se usó o venció. Pulsa Conectar otra vez."))
        val reto = MessageDigest.getInstance("SHA-256").digest(pedido.optString("verificador").toByteArray())
            .joinToString("") { "%02x".format(it) }
        if (reto != flujo.reto) return responder(x, 400, detalle("La verificación no coincide. Pulsa Conectar otra vez."))
        responder(x, 200, when (flujo.clave) {
            "cuenta" -> JSONObject().put("licencia", nuevo())
            "facebook" -> JSONObject().put("paginas", JSONArray(paginas.map { (id, nombre) ->
                sesion("facebook", pagina = id).put("name", nombre)
            }))
            else -> sesion(flujo.clave)
        })
    }

    private fun orden(x: HttpExchange, pedido: JSONObject) {
        val posts = cola.optJSONArray("posts") ?: JSONArray()
        val campo = if (pedido.getString("accion") == "aprobar_lote") "lote" else "id"
        val cuales = (0 until posts.length()).map { posts.getJSONObject(it) }
            .filter { it.optString(campo) == pedido.getString("id") && it.optString("status") in setOf("borrador", "error") }
        if (cuales.isEmpty()) return responder(x, 404, detalle("Esa publicación ya no espera aprobación."))
        cuales.forEach { it.put("status", "aprobado").put("error", JSONObject.NULL) }
        responder(x, 200, JSONObject().put("ok", true))
    }

    /** One chunk, at the offset its Content-Range gives; the last one makes the video. */
    private fun trozo(x: HttpExchange, id: String, cuerpo: ByteArray, falta: Int) {
        val subida = subidas[id] ?: return responder(x, 404, error("Upload not found"))
        val desde = Regex("bytes (\\d+)-").find(x.requestHeaders.getFirst("Content-Range") ?: "")?.groupValues?.get(1)?.toLong()
        if (desde != subida.bytes.size().toLong()) return responder(x, 400, error("Wrong offset"))
        subida.bytes.write(cuerpo)
        if (subida.bytes.size() < subida.total) {
            x.responseHeaders.add("Range", "bytes=0-${subida.bytes.size() - 1}")
            return responder(x, falta, JSONObject())
        }
        subidas.remove(id)
        videos[id] = Video(subida.red, subida.bytes.toByteArray(), subida.datos)
        responder(x, if (falta == 308) 200 else 201, subida.datos.put("id", id))
    }

    private fun facebook(x: HttpExchange, pagina: String, cuerpo: ByteArray) {
        // Only a multipart body is read, and the token comes only from its access_token field. The
        // Graph API also accepts access_token in the query string, and there title and description
        // are optional. Here getValue throws when either of them is missing.
        val limite = x.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val campos = String(cuerpo, Charsets.ISO_8859_1).split("--$limite").dropLast(1).drop(1).associate { parte ->
            Regex("name=\"(\\w+)\"").find(parte)!!.groupValues[1] to parte.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        }
        if (!vale(campos["access_token"], "facebook", pagina)) return noVale(x)
        val id = System.nanoTime().toString()
        val texto = { k: String -> String(campos.getValue(k).toByteArray(Charsets.ISO_8859_1)) }
        val datos = JSONObject().put("title", texto("title")).put("description", texto("description"))
        videos[id] = Video("facebook", campos.getValue("source").toByteArray(Charsets.ISO_8859_1), datos)
        responder(x, 200, JSONObject().put("id", id))
    }

    private fun detalle(texto: String) = JSONObject().put("detail", texto)
    private fun error(texto: String) = JSONObject().put("error", JSONObject().put("message", texto))
    private fun noVale(x: HttpExchange) = responder(x, 401, error("Invalid access token"))

    private fun responder(x: HttpExchange, codigo: Int, cuerpo: JSONObject) {
        val bytes = cuerpo.toString().toByteArray()
        x.responseHeaders.add("Content-Type", "application/json")
        x.sendResponseHeaders(codigo, bytes.size.toLong())
        x.responseBody.write(bytes)
    }
}
