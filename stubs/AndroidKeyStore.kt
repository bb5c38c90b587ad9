/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a provider named
 * "AndroidKeyStore" whose KeyGenerator "AES" makes a key of the KeyGenParameterSpec's size and keeps
 * it under the spec's alias, and whose KeyStore reads those keys. AndroidKeyStore.installieren()
 * puts a new one in place as the device would (the JVM keeps providers across test classes).
 */
package com.elrezo.core.b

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

class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "stand-in for the device's key store") {
    init {
        // A new provider is a new device: it holds no keys yet.
        schluessel.clear()
        put("KeyStore.AndroidKeyStore", Speicher::class.java.name)
        put("KeyGenerator.AES", Erzeuger::class.java.name)
    }

    companion object {
        val schluessel = HashMap<String, SecretKey>()

        fun installieren() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStore())
        }
    }

    class Erzeuger : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var zufall = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw IllegalStateException("a KeyGenParameterSpec is needed")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
            if (random != null) zufall = random
        }

        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialised")
            val bytes = ByteArray(s.keySize / 8).also { zufall.nextBytes(it) }
            // Keys on the real Android Keystore stay inside the keystore and give no encoded
            // bytes, whereas this SecretKeySpec holds the raw bytes. The spec's purposes, block
            // modes and authentication rules are also ignored here, where the real keystore
            // enforces them.
            return SecretKeySpec(bytes, "AES").also { schluessel[s.keystoreAlias] = it }
        }
    }

    class Speicher : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = schluessel[alias]
        override fun engineContainsAlias(alias: String) = schluessel.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = schluessel.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { schluessel.remove(alias) }
        override fun engineAliases() = Collections.enumeration(schluessel.keys.toList())
        override fun engineSize() = schluessel.size
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * The real Android Keystore accepts imported keys through setEntry, but here any import
         * throws.
         */
        override fun engineSetKeyEntry(a: String, k: Key, p: CharArray?, c: Array<Certificate>?) =
            throw UnsupportedOperationException("keys are made by the KeyGenerator")
        override fun engineSetKeyEntry(a: String, k: ByteArray, c: Array<Certificate>?) =
            throw UnsupportedOperationException("keys are made by the KeyGenerator")
        override fun engineSetCertificateEntry(a: String, c: Certificate) =
            throw UnsupportedOperationException("no certificates")
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("kept in memory")
    }
}
