package com.telvelia.clipstampede

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.Llavero
import stubs.Servidor

/** What every test shares: the keystore and the servers' stand-ins, and the screen as a user sees it. */
@RunWith(RobolectricTestRunner::class)
abstract class Prueba {
    lateinit var pantalla: ActivityController<MainActivity>
    val actividad: MainActivity get() = pantalla.get()
    val cuentas: Cuentas get() = Cuentas.de(RuntimeEnvironment.getApplication())

    @Before
    fun limpiar() {
        Llavero.instalar()
        Servidor.reiniciar()
        // Each test starts on a new phone: Cuentas opens its new preferences, and no job ran before.
        Trabajo.lineas.clear()
        Trabajo.fallidas.clear()
        Cuentas::class.java.getDeclaredField("unica").apply { isAccessible = true }.set(null, null)
        // Material's SnackbarManager outlives a test, and a snackbar that the last test left current
        // would hold back every snackbar of this one.
        Class.forName("com.google.android.material.snackbar.SnackbarManager")
            .getDeclaredField("snackbarManager").apply { isAccessible = true }.set(null, null)
    }

    /** Opens the app as the launcher does, with the licence that the test stores first. */
    fun abrir(licencia: String = ""): MainActivity {
        cuentas.licencia = licencia
        pantalla = Robolectric.buildActivity(MainActivity::class.java).setup()
        return actividad
    }

    fun <T : View> vista(id: Int): T = actividad.findViewById<T>(id)!!

    fun esperar(que: String, hasta: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (hasta()) return
            Thread.sleep(10)
        }
        fail("Nunca pasó: $que")
    }

    /** The texts the window shows, from every visible view. */
    fun textos(v: View = actividad.window.decorView): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    fun esperarTexto(texto: String) {
        esperar(texto) { textos().any { texto in it } }
        // Lets a snackbar time out: one queued behind it is held only weakly until it shows, and a
        // collection in between would lose it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
    }

    /** Taps the visible button that reads [texto]. */
    fun tocar(texto: String, v: View = actividad.window.decorView): Boolean = when {
        v.visibility != View.VISIBLE -> false
        v is Button && v.isEnabled && v.text.toString() == texto -> v.performClick()
        v is ViewGroup -> (0 until v.childCount).any { tocar(texto, v.getChildAt(it)) }
        else -> false
    }

    /** The row of a network: its tick box and its Conectar/Quitar button. */
    fun fila(red: Red): Pair<CheckBox, Button> {
        val fila = vista<ViewGroup>(R.id.redes).getChildAt(red.ordinal) as ViewGroup
        return fila.getChildAt(0) as CheckBox to fila.getChildAt(1) as Button
    }

    /** Plays the browser: visits the page the app opened and hands the link it ends on back to the app. */
    fun navegador(problema: String? = null): Uri {
        esperar("el navegador") { shadowOf(actividad).peekNextStartedActivity() != null }
        val url = shadowOf(actividad).nextStartedActivity.data.toString() + (problema?.let { "?problema=$it" } ?: "")
        val c = URL(url).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        val regreso = Uri.parse(c.getHeaderField("Location"))
        volver(regreso)
        return regreso
    }

    fun volver(enlace: Uri) {
        pantalla.newIntent(Intent(Intent.ACTION_VIEW, enlace))
    }
}
