// Stand-in for the device's keystore (a device part, not the project's code): a JCA provider
// named "AndroidKeyStore" that keeps the keys in memory, so that MasterKey and
// EncryptedSharedPreferences work for real under Robolectric.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object Llavero : Provider("AndroidKeyStore", "1.0", "Llaves en memoria") {
    private val llaves = Collections.synchronizedMap(mutableMapOf<String, Key>())

    init {
        put("KeyStore.AndroidKeyStore", Almacen::class.java.name)
        put("KeyGenerator.AES", GeneradorAes::class.java.name)
    }

    fun instalar() {
        if (Security.getProvider(name) == null) Security.addProvider(this)
    }

    class Almacen : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = llaves[alias]
        override fun engineContainsAlias(alias: String) = alias in llaves
        override fun engineDeleteEntry(alias: String) { llaves.remove(alias) }
        override fun engineAliases() = Collections.enumeration(llaves.keys.toList())
        override fun engineSize() = llaves.size
        override fun engineIsKeyEntry(alias: String) = alias in llaves
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            llaves[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /** Makes an AES key of the spec's size and keeps it under the spec's alias. */
    class GeneradorAes : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var azar = SecureRandom()

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
            random?.let { azar = it }
        }

        override fun engineGenerateKey(): SecretKey {
            val s = spec!!
            // The key is plain AES bytes kept in memory, and only its size and alias are read from
            // the spec. A real Android Keystore key does not expose its bytes and is bound to the
            // purposes, block modes and padding its spec names.
            val llave = SecretKeySpec(ByteArray(s.keySize / 8).also { azar.nextBytes(it) }, "AES")
            llaves[s.keystoreAlias] = llave
            return llave
        }
    }
}
