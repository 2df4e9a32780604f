/*
 * Drives the app's single screen: a license gate, per-network connect toggles, a video picker with
 * a trim slider, and a panel listing posts queued on the user's PC. Slow calls to Intermediario
 * run on background threads through enHilo or cargarPc and report back on the UI thread, where a
 * Problema message becomes a snackbar. Links with the clipstampede scheme arrive through onCreate
 * or onNewIntent, and tratar routes them to license activation or to storing a network session.
 * Publishing packs the chosen range, texts and ticked networks into an Intent for
 * ServicioPublicar. pintarTrabajo redraws from Trabajo whenever its alCambiar callback fires,
 * which happens only between onStart and onStop.
 */
package com.telvelia.clipstampede

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.telvelia.clipstampede.databinding.PrincipalBinding
import java.text.DateFormat
import java.util.Date
import kotlin.concurrent.thread
import org.json.JSONException
import org.json.JSONObject

val PENDIENTES: Set<String> = setOf("borrador", "error")

/**
 * Has more keys than Red: youtube_shorts and instagram have no Red entry.
 */
val REDES: Map<String, String> = mapOf(
    "youtube" to "YouTube",
    "youtube_shorts" to "YouTube Shorts",
    "facebook" to "Facebook",
    "instagram" to "Instagram",
    "tiktok" to "TikTok",
)

val ESTADOS: Map<String, String> = mapOf(
    "borrador" to "Espera tu aprobación",
    "aprobado" to "Aprobado",
    "publicando" to "Publicando",
    "publicado" to "Publicado",
    "error" to "Falló",
)

/** El panel. Elige un video, marca las redes y el tramo, y entrega todo a
 *  [ServicioPublicar]. */
class MainActivity : AppCompatActivity() {
    /**
     * Set in onCreate; every method that touches views assumes onCreate has already run.
     */
    private lateinit var v: PrincipalBinding
    private lateinit var cuentas: Cuentas
    /**
     * URI of the chosen video. It is null until one is picked and is reset to null when playback
     * fails, which keeps the publish button off.
     */
    private var video: Uri? = null
    /**
     * Only one player exists at a time: abrir releases the previous one before building a new one,
     * and onDestroy releases the last.
     */
    private var jugador: ExoPlayer? = null
    /** Duración real del video, descubierta al abrirlo. */
    private var total = 0L

    /** Cada red de destino ofrece su interruptor y su botón de conectar. */
    private val marcas = mutableMapOf<Red, CheckBox>()
    /**
     * Filled once by pintarRedes with one entry per Red, so getValue in pintarRed and conectar
     * always finds the network.
     */
    private val botones = mutableMapOf<Red, MaterialButton>()

    /**
     * Main-thread handler used both for the 15 s PC poll and for the delayed reload after a PC
     * order.
     */
    private val reloj = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself after each load, so once onStart posts it, it repeats every 15 seconds
     * until onStop removes it.
     */
    private val vigilarPc = object : Runnable {
        override fun run() {
            cargarPc()
            reloj.postDelayed(this, 15_000L)
        }
    }

    override fun onCreate(guardado: Bundle?) {
        super.onCreate(guardado)
        v = PrincipalBinding.inflate(layoutInflater)
        setContentView(v.root)
        // Must come before pintarRedes and pintarInicio, which read the stored sessions and the
        // license from it.
        cuentas = Cuentas.de(this)

        pintarRedes()
        v.resultado.movementMethod = LinkMovementMethod.getInstance()
        // Slider values are seconds as floats, and the label shows them in clock form. For
        // example, 75.4 becomes 1:15.
        v.corte.setLabelFormatter { s -> reloj((s * 1000).toLong()) }
        v.corte.addOnChangeListener { slider, _, usuario ->
            pintarTiempos()
            // Arrastrar un extremo nos lleva a ese punto para ver qué cortamos.
            if (usuario) {
                // activeThumbIndex can be -1 when no thumb is active, so it is clamped to the
                // first thumb. The seconds value is turned back into milliseconds for the player.
                jugador?.seekTo((slider.values[slider.activeThumbIndex.coerceAtLeast(0)] * 1000).toLong())
            }
        }

        v.elegir.setOnClickListener {
            // Restricts the picker to videos; the chosen URI comes back through selector.
            selector.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
        }
        v.activar.setOnClickListener { activar(v.licencia.text.toString().trim()) }
        v.entrarGoogle.setOnClickListener { entrarConGoogle() }
        v.publicar.setOnClickListener { pedirPermisoYPublicar() }
        v.pcActualizar.setOnClickListener { cargarPc() }

        // El botón solo se enciende con un video, un título y al menos una red.
        v.titulo.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, i: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, i: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) = revisarBoton()
        })

        pintarInicio()
        // Un giro de pantalla no debe perder el video elegido.
        guardado?.getString("video")?.let { abrir(Uri.parse(it)) }
        // Only a fresh start handles the launching intent, so a recreated activity does not act on
        // the same link again.
        if (guardado == null) tratar(intent)
    }

    /**
     * Declared as a property so it is registered during construction, as the result API requires.
     * A cancelled pick yields null and is ignored.
     */
    private val selector = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> uri?.let { abrir(it) } }

    private val permiso = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { publicar() }   // con o sin permiso, se publica igual

    /** Un link que ya tenía la app abierta llega aquí, no a onCreate. */
    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        tratar(i)
    }

    override fun onStart() {
        super.onStart()
        // Redraws once right away, to catch changes that happened while the activity was stopped.
        Trabajo.alCambiar = { pintarTrabajo() }
        pintarTrabajo()
        reloj.post(vigilarPc)
    }

    override fun onStop() {
        Trabajo.alCambiar = null   // la vista se irá
        reloj.removeCallbacks(vigilarPc)
        jugador?.pause()           // jamás escuchado de fondo
        super.onStop()
    }

    override fun onDestroy() {
        jugador?.release()
        super.onDestroy()
    }

    override fun onSaveInstanceState(s: Bundle) {
        super.onSaveInstanceState(s)
        // Only the URI string is saved. On recreation abrir rebuilds the player and the trim, so
        // the range starts over at the full length.
        video?.let { s.putString("video", it.toString()) }
    }

    /** Sin licencia solo se muestra el bloque de licencia. */
    private fun pintarInicio() {
        // An empty license means the app is not activated. activar stores a key only after the
        // background check passes.
        val activada = cuentas.licencia.isNotEmpty()
        v.bloqueLicencia.visibility = if (activada) View.GONE else View.VISIBLE
        v.bloqueApp.visibility = if (activada) View.VISIBLE else View.GONE
    }

    /** A donde vuelven los links con el esquema clipstampede. */
    private fun tratar(i: Intent?) {
        // Intents without data, and links of other schemes, are ignored.
        val data = i?.data ?: return
        if (data.scheme != "clipstampede") return
        // Clearing the data keeps the same intent from being handled a second time.
        i.data = null
        when (data.host) {
            "licencia" -> if (cuentas.licencia.isEmpty()) {
                data.lastPathSegment?.let { activar(it) }
            }
            "conectado" -> {
                if (data.lastPathSegment == "cuenta") recibirCuenta(data)
                else Red.entries.firstOrNull { it.id == data.lastPathSegment }?.let { recibir(it, data) }
            }
        }
    }

    /** Abre en el navegador el inicio de sesión con Google. */
    private fun entrarConGoogle() {
        v.entrarGoogle.isEnabled = false
        // url is filled on the worker thread and read in listo, which runs only if the call did
        // not fail.
        var url = ""
        enHilo(
            { url = Intermediario.iniciarCuenta(cuentas) },
            siempre = { v.entrarGoogle.isEnabled = true },
            listo = { navegar(url) },
        )
    }

    /** Vuelve de Google; si ya hay licencia no hace nada. */
    private fun recibirCuenta(regreso: Uri) {
        if (cuentas.licencia.isNotEmpty()) return
        // clave is filled on the worker thread and activated only when the call succeeded.
        var clave = ""
        enHilo({ clave = Intermediario.recibirCuenta(regreso, cuentas) }, listo = { activar(clave) })
    }

    /** Un aviso útil en vez de que la app cierre si no hay navegador. */
    private fun navegar(url: String) {
        try {
            CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(url))
        } catch (_: ActivityNotFoundException) {
            decir("Necesitas un navegador para iniciar sesión. Instala Chrome e inténtalo de nuevo.")
        }
    }

    /**
     * Shared by the key field, license links and Google sign-in; an empty key only shows a hint.
     * Once the check passes, the key is stored, the app block appears and the PC queue loads.
     */
    private fun activar(clave: String) {
        if (clave.isEmpty()) {
            decir("Pulsa Entrar con Google o pega tu clave.")
            return
        }
        v.activar.isEnabled = false
        enHilo(
            { Intermediario.revisarLicencia(clave) },
            siempre = { v.activar.isEnabled = true },
            listo = {
                cuentas.licencia = clave
                pintarInicio()
                cargarPc()
            },
        )
    }

    /** Una fila por red: el interruptor marca a cuál llega el video. */
    private fun pintarRedes() {
        for (red in Red.entries) {
            val fila = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            val marca = CheckBox(this).apply {
                // Zero width with weight 1 lets the checkbox take the space the button leaves.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                setOnCheckedChangeListener { _, _ -> revisarBoton() }
            }
            val boton = MaterialButton(
                this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle,
            )
            fila.addView(marca)
            fila.addView(boton)
            v.redes.addView(fila)
            marcas[red] = marca
            botones[red] = boton
            pintarRed(red)
        }
    }

    private fun pintarRed(red: Red) {
        val guardada = cuentas.sesion(red)
        val marca = marcas.getValue(red)
        val boton = botones.getValue(red)

        // A network without a saved session cannot be ticked, and a saved one is ticked by
        // default. A saved session shows its name and its cuenta on two lines; trim drops the
        // newline when cuenta is empty.
        marca.isEnabled = guardada != null
        marca.isChecked = guardada != null
        marca.text = if (guardada == null) red.nombre
            else "${red.nombre}\n${guardada.optString("cuenta")}".trim()
        boton.text = if (guardada == null) "Conectar" else "Quitar"
        // The listener captures guardada as it was at draw time. Removing a network calls
        // pintarRed again, so the button switches back to Conectar.
        boton.setOnClickListener {
            if (guardada == null) conectar(red)
            else MaterialAlertDialogBuilder(this)
                .setMessage("¿Quitar ${red.nombre} de este teléfono?")
                .setPositiveButton("Quitar") { _, _ -> cuentas.borrar(red); pintarRed(red) }
                .setNegativeButton("Cancelar", null).show()
        }
        // Unticking or disabling a box can change whether publishing is possible.
        revisarBoton()
    }

    private fun conectar(red: Red) {
        val boton = botones.getValue(red)
        // Disabled during the request so it cannot start twice; siempre re-enables it even when
        // the call fails.
        boton.isEnabled = false
        var url = ""
        enHilo(
            { url = Intermediario.iniciar(red, cuentas) },
            siempre = { boton.isEnabled = true },
            listo = { navegar(url) },
        )
    }

    /** Vuelve de la red con una sesión, o con las Páginas de Facebook por elegir. */
    private fun recibir(red: Red, regreso: Uri) {
        var resultado = JSONObject()
        // Facebook returns Pages to choose from. Other networks get an expira value from
        // Publicadores.expira based on expires_in, which defaults to 3600 when absent.
        enHilo({ resultado = Intermediario.recibir(red, regreso, cuentas) }, listo = {
            if (red == Red.FACEBOOK) elegirPagina(resultado)
            else guardarSesion(red, resultado.put("expira", Publicadores.expira(resultado.optLong("expires_in", 3600))))
        })
    }

    /** Guarda la sesión de la red y avisa. */
    private fun guardarSesion(red: Red, sesion: JSONObject) {
        cuentas.guardar(red, sesion)
        pintarRed(red)
        decir("${red.nombre} conectado.")
    }

    private fun elegirPagina(datos: JSONObject) {
        val paginas = datos.getJSONArray("paginas")
        val lista = (0 until paginas.length()).map { paginas.getJSONObject(it) }
        fun usar(pagina: JSONObject) {
            // La sesión de la Página se guarda sin "expira".
            guardarSesion(Red.FACEBOOK, JSONObject()
                .put("id", pagina.getString("id"))
                .put("access_token", pagina.getString("access_token"))
                .put("cuenta", pagina.optString("name")))
        }
        // A single Page is used directly. Several Pages open a non-cancellable list, so one must
        // be chosen.
        if (lista.size == 1) { usar(lista.first()); return }
        MaterialAlertDialogBuilder(this)
            .setTitle("¿En qué Página publicas?")
            .setItems(lista.map { it.optString("name") }.toTypedArray()) { _, i -> usar(lista[i]) }
            .setCancelable(false).show()
    }

    /**
     * total is reset to 0, so publishing stays off until the new player reports its duration.
     */
    private fun abrir(u: Uri) {
        video = u
        total = 0
        jugador?.release()
        val j = ExoPlayer.Builder(this).build().also { jugador = it }
        v.reproductor.player = j
        v.reproductor.visibility = View.VISIBLE
        v.elegir.setText(R.string.cambiar)
        j.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(estado: Int) {
                // STATE_READY can fire again later. The total comparison rebuilds the trim only
                // when the duration differs, so the user's range is kept.
                if (estado == Player.STATE_READY && total != j.duration) prepararCorte(j.duration)
            }

            // Si este teléfono no puede abrir el video, se avisa ahí mismo.
            override fun onPlayerError(e: PlaybackException) {
                // Clearing video and hiding the trim block keeps publishing disabled until another
                // video is chosen.
                video = null
                v.reproductor.visibility = View.GONE
                v.bloqueCorte.visibility = View.GONE
                revisarBoton()
                decir("Este teléfono no puede abrir ese video. Elige otro.")
            }
        })
        j.setMediaItem(MediaItem.fromUri(u))
        // The duration arrives later, through onPlaybackStateChanged.
        j.prepare()
    }

    /** El tramo parte completo; el usuario aprieta desde los extremos. */
    private fun prepararCorte(ms: Long) {
        total = ms
        // Both thumbs go to 0 first, so neither lies outside the range when valueTo changes.
        v.corte.setValues(listOf(0f, 0f))
        // Milliseconds become seconds, so 95 400 ms gives 95.4. The 0.1 floor keeps valueTo above
        // valueFrom for zero or tiny durations.
        v.corte.valueTo = (ms / 1000f).coerceAtLeast(0.1f)
        v.corte.setValues(listOf(0f, v.corte.valueTo))
        v.bloqueCorte.visibility = View.VISIBLE
        pintarTiempos()
    }

    private fun tramo(): Pair<Long, Long> {
        val inicio = (v.corte.values[0] * 1000).toLong()
        // Example: with total 95 400 and an end thumb read as 95 370, the end becomes 95 400,
        // since 30 < 50.
        val fin = (v.corte.values[1] * 1000).toLong()
        // A 50 ms del final cuenta como el final.
        return inicio to if (total - fin < 50) total else fin
    }

    private fun pintarTiempos() {
        val (inicio, fin) = tramo()
        // Example: 12.5 s to 70 s reads "De 0:12 a 1:10 · dura 0:57".
        v.tiempos.text = "De ${reloj(inicio)} a ${reloj(fin)} · dura ${reloj(fin - inicio)}"
    }

    private fun revisarBoton() {
        // Publishing needs no job running, a loaded video with a known duration, a non-blank title
        // and at least one ticked network.
        v.publicar.isEnabled = !Trabajo.activo && video != null && total > 0L &&
            !v.titulo.text.isNullOrBlank() && marcas.values.any { it.isChecked }
    }

    private fun pedirPermisoYPublicar() {
        // From API 33 the notification permission is requested first, and its callback publishes
        // either way; older versions publish directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permiso.launch(Manifest.permission.POST_NOTIFICATIONS)
        else publicar()
    }

    private fun publicar() {
        val origen = video ?: return
        val (inicio, fin) = tramo()
        // Example: 10 000 to 10 800 ms is 800 ms, so it is refused.
        if (fin - inicio < 1_000L) {
            decir("El tramo es muy corto. Deja al menos un segundo.")
            return
        }
        // Networks travel as enum names, such as FACEBOOK.
        val redes = marcas.filterValues { it.isChecked }.keys.map { it.name }
        // Example: "#viaje, , comida ,#mar" gives viaje, comida and mar; blank items are dropped.
        val tags = v.hashtags.text.toString().split(",")
            .map { it.trim().trimStart('#') }
            .filter { it.isNotEmpty() }

        // These extras are what ServicioPublicar receives: times in milliseconds, trimmed texts,
        // and arrays of hashtags and network names.
        ServicioPublicar.iniciar(this, Intent().apply {
            putExtra("video", origen.toString())
            putExtra("inicio", inicio)
            putExtra("fin", fin)
            putExtra("total", total)
            putExtra("titulo", v.titulo.text.toString().trim())
            putExtra("descripcion", v.descripcion.text.toString().trim())
            putExtra("hashtags", tags.toTypedArray())
            putExtra("redes", redes.toTypedArray())
            // Any other id, including none checked, is sent as public.
            putExtra("privacidad", when (v.privacidadYt.checkedRadioButtonId) {
                R.id.ytPrivado -> "private"
                R.id.ytNoListado -> "unlisted"
                else -> "public"
            })
        })
    }

    private fun pintarTrabajo() {
        v.progreso.visibility = if (Trabajo.activo) View.VISIBLE else View.GONE
        // parte is scaled by 100, so 0.42 shows as 42.
        v.progreso.setProgressCompat((Trabajo.parte * 100).toInt(), true)
        v.publicar.setText(if (Trabajo.activo) R.string.publicando else R.string.publicar)
        // Copies the finished lines and, while a job runs, appends the live status. Blocks are
        // separated by a blank line, and web addresses become tappable links.
        val lineas = Trabajo.lineas.values.toMutableList()
        if (Trabajo.activo) lineas.add(Trabajo.estado)
        v.resultado.text = lineas.joinToString("\n\n")
        Linkify.addLinks(v.resultado, Linkify.WEB_URLS)
        // With no lines, the ticks are left as they are.
        if (!Trabajo.activo && Trabajo.lineas.isNotEmpty()) {
            // Solo quedan marcadas las redes que fallaron, para reintentar.
            marcas.forEach { (red, marca) -> marca.isChecked = marca.isEnabled && red in Trabajo.fallidas }
        }
        revisarBoton()
    }

    /** Lee la cola de publicaciones de tu PC. */
    private fun cargarPc() {
        // The license is read once on the UI thread and captured by the worker thread.
        val miLicencia = cuentas.licencia
        if (miLicencia.isEmpty()) return
        thread {
            // A Problema shows its message as the PC status. An unexpected JSON reply changes
            // nothing until the next poll.
            val cola = try {
                Intermediario.colaPc(miLicencia)
            } catch (e: Problema) {
                // The isDestroyed check keeps a late reply from touching the views of a destroyed
                // activity.
                runOnUiThread { if (!isDestroyed) v.pcEstado.text = e.message }
                return@thread
            } catch (_: JSONException) {
                return@thread
            }
            runOnUiThread { if (!isDestroyed) pintarPc(cola) }
        }
    }

    private fun pintarPc(datos: JSONObject) {
        // The queue is rebuilt from scratch on every load.
        v.pcCola.removeAllViews()
        if (!datos.optBoolean("conectada")) {
            v.pcEstado.text = "En ClipStampede de tu PC entra a Publicar y pulsa Activar desde cualquier lugar."
            return
        }
        val enLinea = datos.optBoolean("en_linea")
        // visto is in epoch seconds. Example: now 1 000 000 and visto 999 100 give 15 min.
        val minutos = (System.currentTimeMillis() / 1000 - datos.optDouble("visto", 0.0).toLong()) / 60
        v.pcEstado.text = if (enLinea) "Tu PC está en línea."
            else "Tu PC no responde desde hace $minutos min. Revisa que esté encendida con ClipStampede abierto."

        val posts = datos.getJSONArray("posts")
        val lista = (0 until posts.length()).map { posts.getJSONObject(it) }
        if (lista.isEmpty()) { nota(v.pcCola, "No hay publicaciones en tu PC."); return }

        // Only pending posts that carry a lote are grouped, and a batch button appears only for a
        // lote with more than one, and only while the PC is online. Example: three pending posts
        // in lote A and one in lote B show only "Aprobar los 3 del lote".
        val pendientes = lista.filter { it.optString("lote").isNotEmpty() && it.optString("status") in PENDIENTES }
        val lotes = pendientes.groupingBy { it.optString("lote") }.eachCount().filterValues { it > 1 }
        if (enLinea) lotes.forEach { (lote, n) ->
            boton(v.pcCola, "Aprobar los $n del lote") { b -> ordenar(b, "aprobar_lote", lote) }
        }

        lista.forEach { post ->
            val bloque = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, dp(12), 0, 0)
            }
            bloque.addView(TextView(this).apply {
                text = post.optString("title")
                setTextColor(getColor(R.color.texto))
                setTypeface(typeface, Typeface.BOLD)
            })
            // scheduled_at is epoch seconds and may be fractional; a missing value gives time
            // zero.
            val cuando = DateFormat
                .getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(Date((post.optDouble("scheduled_at", 0.0) * 1000).toLong()))
            // REDES and ESTADOS translate raw codes; an unknown code is shown as is.
            val red = REDES[post.optString("platform")] ?: post.optString("platform")
            val estado = ESTADOS[post.optString("status")] ?: post.optString("status")
            nota(bloque, "$red · $estado · $cuando")
            // The literal "null" is skipped because org.json's optString returns it for a JSON
            // null.
            post.optString("error").takeIf { it.isNotEmpty() && it != "null" }?.let {
                bloque.addView(TextView(this).apply { text = it; setTextColor(0xFFFF6B6B.toInt()) })
            }
            // Only values starting with http become a link line.
            post.optString("url").takeIf { it.startsWith("http") }?.let { enlace ->
                bloque.addView(TextView(this).apply {
                    text = enlace
                    setTextColor(getColor(R.color.verde))
                    Linkify.addLinks(this, Linkify.WEB_URLS)
                })
            }
            // Posts in error get a retry label and other pending posts an approve label; both
            // appear only while the PC is online.
            if (enLinea && post.optString("status") in PENDIENTES) boton(
                bloque,
                if (post.optString("status") == "error") "Reintentar" else "Aprobar y publicar",
            ) { b -> ordenar(b, "aprobar", post.getString("id")) }
            v.pcCola.addView(bloque)
        }
    }

    private fun ordenar(b: MaterialButton, accion: String, id: String) {
        // Disabled until the reply comes. On success the queue reloads after 12 s, giving the PC
        // time to pick up the order.
        b.isEnabled = false
        enHilo({ Intermediario.ordenPc(cuentas.licencia, accion, id) },
            siempre = { b.isEnabled = true },
            listo = {
                decir("Listo. Tu PC lo toma en unos segundos.")
                reloj.postDelayed({ cargarPc() }, 12_000)
            })
    }

    private fun nota(padre: LinearLayout, texto: String) {
        padre.addView(TextView(this).apply {
            text = texto
            setTextColor(getColor(R.color.mutado))
        })
    }

    private fun boton(padre: LinearLayout, texto: String, alPulsar: (MaterialButton) -> Unit) {
        padre.addView(MaterialButton(this).apply {
            text = texto
            setOnClickListener { alPulsar(this) }
        })
    }

    /**
     * Converts dp to pixels; for example, 12 at density 2.75 gives 33.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()

    private fun decir(texto: String) = Snackbar.make(v.root, texto, Snackbar.LENGTH_LONG).show()

    /**
     * Seconds are truncated. Example: 3 725 000 ms gives 1:02:05, and 65 000 ms gives 1:05.
     */
    private fun reloj(ms: Long): String {
        val s = ms / 1000
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
        else "%d:%02d".format(s / 60, s % 60)
    }

    /**
     * Runs trabajo on a new thread. On the UI thread it then always calls siempre, and afterwards
     * either shows the error as a snackbar or calls listo. siempre runs even after destruction;
     * listo and the snackbar are skipped then. Only Problema and JSONException are caught here.
     */
    private fun enHilo(trabajo: () -> Unit, siempre: () -> Unit = {}, listo: () -> Unit) {
        thread {
            val aviso = try { trabajo(); null }
                // Problema ya trae la frase lista.
                catch (e: Problema) { e.message }
                catch (_: JSONException) { "Acme Estudio respondió algo inesperado. Inténtalo en un momento." }
            runOnUiThread {
                siempre()
                if (isDestroyed) return@runOnUiThread
                // aviso is null only on success, so listo never runs after an error was shown.
                aviso?.let(::decir) ?: listo()
            }
        }
    }
}
