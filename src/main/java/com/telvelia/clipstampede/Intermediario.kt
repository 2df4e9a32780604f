package com.telvelia.clipstampede

import android.net.Uri
import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

/** El intermediario: la conexión con las redes pasa por ahí. */
object Intermediario {
    private val BASE = System.getProperty("clipstampede.intermediario", "https://intermediario.example/clipstampede/api")
    private const val VENCIDA = "La conexión venció. Pulsa Conectar otra vez."

    /**
     * Hace una llamada al intermediario: JSON adentro y afuera, la licencia
     * en la cabecera.
     * @throws Problema cuando la conexión falla o el intermediario responde con error
     */
    private fun pedir(
        metodo: String,
        ruta: String,
        licencia: String,
        cuerpo: JSONObject? = null,
    ): JSONObject {
        val conexion = URL(BASE + ruta).openConnection() as HttpURLConnection
        try {
            conexion.requestMethod = metodo
            // Milliseconds: 20 s to connect and 30 s for each read.
            conexion.connectTimeout = 20_000
            conexion.readTimeout = 30_000
            conexion.setRequestProperty("X-Licencia", licencia)
            if (cuerpo != null) {
                conexion.doOutput = true
                conexion.setRequestProperty("Content-Type", "application/json")
                conexion.outputStream.use { it.write(cuerpo.toString().toByteArray()) }
            }
            val codigo = conexion.responseCode
            // An error response may have no stream; the body then reads as empty text.
            val texto = (if (codigo < HttpURLConnection.HTTP_BAD_REQUEST) conexion.inputStream else conexion.errorStream)
                ?.bufferedReader()?.use { it.readText() }
                ?: ""
            if (codigo >= HttpURLConnection.HTTP_BAD_REQUEST) {
                // Null when the body is not JSON or lacks a detail field.
                val detalle = runCatching { JSONObject(texto).getString("detail") }.getOrNull()
                val mensaje = when {
                    // A 403 with no detail, or with exactly this detail, gets the license message;
                    // other details are shown as sent.
                    codigo == HttpURLConnection.HTTP_FORBIDDEN && (detalle == null || detalle == "Licencia no válida") ->
                        "Tu licencia no es válida. Revisa la clave o escribe a Lumenta."
                    else -> detalle ?: "Lumenta no respondió. Inténtalo en un momento."
                }
                throw Problema(mensaje)
            }
            return JSONObject(texto)
        } catch (e: IOException) {
            throw Problema("No hay conexión con Lumenta. Revisa tu internet e inténtalo de nuevo.")
        } finally {
            // Runs on every path, including a thrown Problema.
            conexion.disconnect()
        }
    }

    /** Confirma que la clave vale. */
    fun revisarLicencia(licencia: String) {
        pedir("GET", "/licencia", licencia)
    }

    /**
     * Abre el permiso: guarda las llaves del intento y devuelve la dirección
     * para el navegador.
     */
    private fun preparar(clave: String, ruta: String, cuentas: Cuentas): String {
        // 24 random bytes give 32 characters and 48 give 64, since no padding is added.
        val estadoMio = aleatorio(24)
        val verificador = aleatorio(48)
        // The challenge is the lowercase hex SHA-256 of the verifier text, so it is always 64
        // characters.
        val reto = MessageDigest.getInstance("SHA-256").digest(verificador.toByteArray())
            .joinToString("") { "%02x".format(it) }
        // Stored before the request, so the return link can later be checked against it in
        // canjear.
        cuentas.guardarFlujo(clave, estadoMio, verificador)
        val cuerpo = JSONObject()
            .put("retorno", "clipstampede://conectado/$clave")
            .put("estado", estadoMio)
            .put("reto", reto)
        return pedir("POST", ruta, cuentas.licencia, cuerpo).getString("url")
    }

    /** Empieza la conexión de una red. */
    fun iniciar(red: Red, cuentas: Cuentas): String =
        preparar(red.id, "/connect/${red.id}/prepare", cuentas)

    /** Empieza el inicio de sesión de la cuenta. */
    fun iniciarCuenta(cuentas: Cuentas): String =
        preparar("cuenta", "/cuenta/prepare", cuentas)

    /**
     * Canjea el resultado que trae el enlace de regreso, tras contrastar el
     * estado con el que se guardó al preparar.
     * @throws Problema cuando el permiso se canceló o expiró
     */
    fun recibir(red: Red, regreso: Uri, cuentas: Cuentas): JSONObject =
        canjear(red.id, regreso, cuentas) { explicar(red, it) }

    /** Canjea el regreso del inicio con Google y devuelve la licencia. */
    fun recibirCuenta(regreso: Uri, cuentas: Cuentas): String =
        canjear("cuenta", regreso, cuentas) {
            if (it == "cancelado") "Cancelaste el inicio de sesión. Pulsa Entrar con Google cuando quieras."
            else "Google no terminó el inicio de sesión. Inténtalo otra vez."
        }.getString("licencia")

    private fun canjear(clave: String, regreso: Uri, cuentas: Cuentas, explicar: (String) -> String): JSONObject {
        val flujo = cuentas.tomarFlujo(clave) ?: throw Problema(VENCIDA)
        // A return whose state differs from the saved one is treated as expired, and this check
        // runs before any reported problem is trusted.
        if (regreso.getQueryParameter("estado") != flujo.first) throw Problema(VENCIDA)
        regreso.getQueryParameter("problema")?.let { throw Problema(explicar(it)) }
        // A return with neither a problem nor a ticket also counts as expired.
        val ticket = regreso.getQueryParameter("ticket") ?: throw Problema(VENCIDA)
        // The verifier leaves the device only here; preparar sent just its hash.
        return pedir("POST", "/ticket", cuentas.licencia,
            JSONObject().put("ticket", ticket).put("verificador", flujo.second))
    }

    /** Pide la cola del PC. */
    fun colaPc(licencia: String): JSONObject = pedir("GET", "/movil/cola", licencia)

    /** Manda una orden sobre un elemento de la cola. */
    fun ordenPc(licencia: String, accion: String, id: String) {
        pedir("POST", "/movil/orden", licencia,
            JSONObject().put("accion", accion).put("id", id))
    }

    /** Pide un acceso nuevo a cambio del de renovación. */
    fun renovar(red: Red, refresh: String, licencia: String): JSONObject =
        pedir("POST", "/refresh/${red.id}", licencia,
            JSONObject().put("refresh_token", refresh))

    /** Traduce el motivo que manda el intermediario a un mensaje para el usuario. */
    private fun explicar(red: Red, problema: String): String = when (problema) {
        "sin_pagina" -> "Tu cuenta no administra ninguna Página de Facebook. Crea una o pide acceso y vuelve a conectar."
        "sin_canal" -> "Esa cuenta de Google no tiene canal de YouTube. Crea tu canal y vuelve a conectar."
        "limite" -> "YouTube llegó a su límite de hoy. Inténtalo mañana."
        "permisos" -> "Faltó marcar un permiso. Pulsa Conectar y marca todas las casillas."
        "cancelado" -> "Cancelaste la conexión con ${red.nombre}. Puedes pulsar Conectar cuando quieras."
        else -> "${red.nombre} no terminó la conexión. Pulsa Conectar otra vez."
    }

    /** Texto aleatorio en base64 para URL, sin relleno. */
    private fun aleatorio(bytes: Int): String {
        val entropia = ByteArray(bytes)
        SecureRandom().nextBytes(entropia)
        // No line breaks, no padding and no '+' or '/', so the value fits a query string as it is.
        return Base64.encodeToString(entropia, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
