/*
 * Keeps the license, each network's session as JSON and pending connection flows in one encrypted
 * preferences file, reached through a single shared instance. Sessions live under "sesion_" plus
 * the network id, and flows under "flujo_" plus a key. Writes use apply, so they are saved
 * asynchronously.
 */
package com.telvelia.clipstampede

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONObject

/**
 * Estado entre aperturas: la licencia, la sesión de cada red y el flujo de conexión a medio
 * terminar. Todo se guarda cifrado en el teléfono.
 */
class Cuentas private constructor(private val p: SharedPreferences) {

    /**
     * Reads as an empty string when no license was ever stored.
     */
    var licencia: String
        get() = p.getString("licencia", "") ?: ""
        set(v) = p.edit().putString("licencia", v).apply()

    /**
     * Null when no session is saved for this network.
     */
    fun sesion(red: Red): JSONObject? =
        p.getString("sesion_${red.id}", null)?.let { JSONObject(it) }

    fun guardar(red: Red, sesion: JSONObject) =
        p.edit().putString("sesion_${red.id}", sesion.toString()).apply()

    fun borrar(red: Red) = p.edit().remove("sesion_${red.id}").apply()

    /** Estado y verificador del flujo abierto: el regreso a la app debe presentarlos. */
    fun guardarFlujo(clave: String, estado: String, verificador: String) =
        p.edit().putString("flujo_$clave", "$estado $verificador").apply()

    /**
     * Takes the flow once: the entry is removed on read, so a second call with the same key
     * returns null.
     */
    fun tomarFlujo(clave: String): Pair<String, String>? {
        val v = p.getString("flujo_$clave", null) ?: return null
        // The value was saved as state and verifier joined by one space; "abc xyz" yields ("abc",
        // "xyz").
        val partes = v.split(" ")
        p.edit().remove("flujo_$clave").apply()
        return Pair(partes[0], partes[1])
    }

    companion object {
        @Volatile private var unica: Cuentas? = null

        /**
         * Double-checked locking. The volatile field lets later calls skip the lock, and
         * applicationContext keeps the instance from holding an Activity.
         */
        fun de(c: Context): Cuentas = unica ?: synchronized(this) {
            unica ?: Cuentas(abrir(c.applicationContext)).also { unica = it }
        }

        private fun abrir(c: Context): SharedPreferences {
            val llave = MasterKey.Builder(c)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            return EncryptedSharedPreferences.create(
                c,
                "cuentas",
                llave,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }
    }
}
