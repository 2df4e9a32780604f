// The phone, for a person trying the app: runs MainActivity in Robolectric as Android's launcher
// starts it, against the servers' stand-ins, prints the texts its screen shows and saves a picture
// of the screen in target/pantalla.png. The README's start command runs it.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.telvelia.clipstampede.MainActivity
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class Arranque {
    @Test
    fun arrancar() {
        Llavero.instalar()
        println("Intermediario: ${Servidor.base}")
        val app = RuntimeEnvironment.getApplication()
        val lanzador = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val raiz = Robolectric.buildActivity(MainActivity::class.java, lanzador).setup().get().window.decorView
        shadowOf(Looper.getMainLooper()).idle()
        mostrar(raiz)
        val imagen = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
        raiz.draw(Canvas(imagen))
        FileOutputStream("target/pantalla.png").use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Pantalla: target/pantalla.png")
    }

    private fun mostrar(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is ViewGroup) (0 until v.childCount).forEach { mostrar(v.getChildAt(it)) }
        if (v is EditText) println("[${v.text.ifEmpty { v.hint ?: "" }}]")
        else if (v is TextView && v.text.isNotEmpty()) println(v.text)
    }
}
