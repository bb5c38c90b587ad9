/*
 * Hosts the app's Tauri activity. At creation it styles the system bars, loads the native library,
 * recovers or creates a 32-byte data key wrapped by an Android Keystore AES key, and hands that
 * key to native code before the web content is built. A full-screen lock overlay is then laid over
 * the content and stays until the user passes device-credential or strong-biometric
 * authentication. The flags locked and lastStoppedMillis, shared by the lifecycle callbacks, bring
 * the overlay back after more than five minutes in the background. Back presses go to the page's
 * script unless locked, and public methods open files and links and check the microphone
 * permission.
 */
package com.elrezo.core.b

import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.SystemClock
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.Button
import android.widget.FrameLayout
import android.graphics.Color

import java.security.KeyStore
import java.security.SecureRandom
import java.util.Locale

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Extends TauriActivity, so the web view and its back handling come from the base class and are
 * extended here through overrides.
 */
class MainActivity : TauriActivity() {

    /**
     * True while the overlay should cover the content; set in onCreate and onStart, cleared only
     * by hideLockOverlay.
     */
    private var locked = false
    /**
     * SystemClock.elapsedRealtime() at the last stop while unlocked; 0 means no stop is recorded,
     * so onStart skips the timeout check.
     */
    private var lastStoppedMillis = 0L
    private var overlay: FrameLayout? = null

    /**
     * 5 * 60 * 1000 = 300,000 ms of background time before relocking.
     */
    private val timeoutMillis = 5 * 60 * 1000L

    companion object {
        const val DEFAULT_VALUE = 0x0000

        /**
         * Picks the text for the device language, falling back to English; e.g. with language "nl"
         * the key "knopf" yields "Unlock", and an unknown key yields an empty string.
         */
        private fun localizedText(key: String): String {
            val language = Locale.getDefault().language
            val texts = mapOf(
                "titel" to mapOf(
                    "de" to "M·Alpha·Core entsperren",
                    "en" to "Unlock M·Alpha·Core", "fr" to "Déverrouiller M·Alpha·Core",
                    "es" to "Desbloquear M·Alpha·Core", "it" to "Sblocca M·Alpha·Core",
                    "pt" to "Desbloquear M·Alpha·Core", "ru" to "Разблокировать M·Alpha·Core",
                    "zh" to "解锁 M·Alpha·Core", "tr" to "M·Alpha·Core kilidini aç",
                ),
                "knopf" to mapOf(
                    "de" to "Entsperren", "en" to "Unlock", "fr" to "Déverrouiller",
                    "es" to "Desbloquear", "it" to "Sblocca", "pt" to "Desbloquear",
                    "ru" to "Разблокировать", "zh" to "解锁", "tr" to "Kilidi aç",
                ),
                "abbrechen" to mapOf(
                    "de" to "Abbrechen", "en" to "Cancel", "fr" to "Annuler",
                    "es" to "Cancelar", "it" to "Annulla", "pt" to "Cancelar",
                    "ru" to "Отмена", "zh" to "取消", "tr" to "İptal",
                ),
            )
            return texts[key]?.get(language) ?: texts[key]?.get("en") ?: ""
        }
    }

    /**
     * Native entry point; it can only be called after System.loadLibrary has loaded the library.
     */
    private external fun tresorOeffnen(schluessel: ByteArray, pfad: String, geraeteId: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Randlose Darstellung: Stile für Status- und Navigationsleiste einrichten
        enableEdgeToEdge()
        // Must run before tresorOeffnen, which it binds to the native library.
        System.loadLibrary("m_alpha_core_lib")

        // Tresor-Schlüssel aus dem Android Keystore holen bzw. anlegen
        val einstellungen = getSharedPreferences("malpha_tresor", MODE_PRIVATE)
        // load(null) is required before any entry of the AndroidKeyStore can be read.
        val hardwareSpeicher = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The safe cast yields null when the alias is missing or holds no secret key; in both
        // cases a new key is generated below.
        var hardwareSchluessel = hardwareSpeicher.getKey("malpha_tresor_waechter", null)
            as? SecretKey

        if (hardwareSchluessel == null) {
            val erzeuger = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore"
            )
            // AES-256 in GCM mode without padding, matching the "AES/GCM/NoPadding" cipher used
            // for both wrapping and unwrapping.
            val parameter = KeyGenParameterSpec.Builder(
                "malpha_tresor_waechter",
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
            erzeuger.init(parameter)
            hardwareSchluessel = erzeuger.generateKey()
        }

        // 32-Byte-Datenschlüssel, mit dem Keystore-Schlüssel per AES-GCM verschlüsselt
        // in den SharedPreferences (IV + Chiffrat)
        val gespeicherteVerschluesselt = einstellungen.getString("datenschluessel", null)
        // Reuses the stored key when the preference exists. If the Keystore key was replaced, GCM
        // authentication fails and a new key is made below, overwriting the stale preference.
        val datenschluessel = (if (gespeicherteVerschluesselt != null) {
            val kombiniert = Base64.decode(gespeicherteVerschluesselt, Base64.NO_WRAP)
            val haertung = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes are the IV written by the encrypt branch; the rest is ciphertext
            // plus the 128-bit tag.
            val einmalzahl = kombiniert.copyOfRange(0, 12)
            haertung.init(
                Cipher.DECRYPT_MODE, hardwareSchluessel,
                GCMParameterSpec(128, einmalzahl)
            )
            // Decrypts from offset 12 to the end, giving back the original 32 bytes.
            try {
                haertung.doFinal(kombiniert, 12, kombiniert.size - 12)
            } catch (e: AEADBadTagException) {
                null
            }
        } else null) ?: run {
            // Erststart oder verlorener Keystore-Schlüssel: frischen Schlüssel erzeugen und schützen
            val neu = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val haertung = Cipher.getInstance("AES/GCM/NoPadding")
            haertung.init(Cipher.ENCRYPT_MODE, hardwareSchluessel)
            // init without an IV lets the Keystore generate one, which is read back here so it can
            // be stored with the ciphertext.
            val einmalzahl = haertung.iv
            val verschluesselt = haertung.doFinal(neu)
            // Stored layout is IV then ciphertext: 12 + (32 + 16 tag) = 60 bytes before Base64.
            val kombiniert = einmalzahl + verschluesselt
            // commit() statt apply(): der neue Schlüssel wird sofort synchron geschrieben.
            einstellungen.edit()
                .putString(
                    "datenschluessel",
                    Base64.encodeToString(kombiniert, Base64.NO_WRAP)
                )
                .commit()
            neu
        }

        val verzeichnis = filesDir.absolutePath
        // Falls back to an empty string when no ANDROID_ID is available, so the native call always
        // gets a non-null string.
        val geraeteId =
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        // Opens the vault before super.onCreate, so it is ready before the base activity sets up
        // its content.
        tresorOeffnen(datenschluessel, verzeichnis, geraeteId)

        super.onCreate(savedInstanceState)

        // Insets-Listener für den Inhaltsbereich setzen
        val deckliche = findViewById<android.view.View>(android.R.id.content)
        ViewCompat.setOnApplyWindowInsetsListener(deckliche) { ansicht, einsaetze ->
            val leisten = einsaetze.getInsets(WindowInsetsCompat.Type.systemBars())
            ansicht.setPadding(leisten.left, leisten.top, leisten.right, leisten.bottom)
            einsaetze
        }

        // The overlay is clickable, so it consumes touches and the content below cannot be used
        // while it is visible.
        val luecke = FrameLayout(this)
        luecke.setBackgroundColor(Color.rgb(31, 31, 31))
        luecke.isClickable = true
        val knopf = Button(this)
        knopf.text = localizedText("knopf")
        knopf.setOnClickListener { entsperren() }
        luecke.addView(knopf, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER
        ))
        // Added after super.onCreate, so it sits above the web content.
        addContentView(luecke, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        overlay = luecke
        locked = true
        // Asks for authentication at once; if the user cancels, the centred button starts it
        // again.
        entsperren()
    }

    override fun onStart() {
        super.onStart()
        // Relocks only when unlocked and a stop time exists; e.g. stopped at 1,000,000 ms and
        // restarted at 1,400,000 ms gives 400,000 > 300,000, so the overlay returns.
        if (!locked && lastStoppedMillis > 0 &&
            SystemClock.elapsedRealtime() - lastStoppedMillis > timeoutMillis
        ) {
            lastStoppedMillis = 0
            locked = true
            overlay?.visibility = View.VISIBLE
            // Moves the overlay back above any view added after it.
            overlay?.bringToFront()
            entsperren()
        }
    }

    override fun onStop() {
        super.onStop()
        // Records the time only while unlocked, so a stop during the lock leaves lastStoppedMillis
        // at 0.
        if (!locked) lastStoppedMillis = SystemClock.elapsedRealtime()
    }

    private fun hideLockOverlay() {
        locked = false
        lastStoppedMillis = 0
        // Clears the state even when no overlay exists yet, because entsperren can run before one
        // is created.
        if (overlay == null) return
        overlay?.visibility = View.GONE
    }

    override fun onWebViewCreate(webView: RustWebView) {
        // Android-Back geht zuerst an die Webseite (window.__malphaZurueck);
        // liefert sie nicht true, greift das normale Back-Verhalten.
        val rueckruf = object : OnBackPressedCallback(true) {
            // While locked the page is never asked; the press goes straight to the default path.
            override fun handleOnBackPressed() {
                if (locked) {
                    // Im gesperrten Zustand Back nicht an die Webseite geben, sondern normal weiterreichen
                    isEnabled = false
                    this@MainActivity.onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                    return
                }
                // A null or non-"true" result, including a missing function or a thrown error,
                // falls back to the default path; only "true" means the page handled Back.
                val cb = ValueCallback<String> { res0 ->
                    if ((res0 ?: "false") != "true") {
                        isEnabled = false
                        this@MainActivity.onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    }
                }
                webView.evaluateJavascript(
                    "(function(){try{return window.__malphaZurueck ? window.__malphaZurueck() : false}catch(e){return false}})()",
                    cb,
                )
            }
        }
        // Registers the callback with this activity as owner.
        onBackPressedDispatcher.addCallback(this, rueckruf)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code must match the one passed to startActivityForResult in entsperren;
        // cancelled results keep the overlay.
        if (requestCode == 4711 && resultCode == RESULT_OK) {
            hideLockOverlay()
        }
    }

    private fun entsperren() {
        val deckprobe = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // Without a PIN, pattern or password there is nothing to confirm, so the overlay is
        // removed at once.
        if (!deckprobe.isDeviceSecure) {
            hideLockOverlay()
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val eingabe = BiometricPrompt.Builder(this)
                .setTitle(localizedText("titel"))
                .apply {
                    // API 30 and later accept strong biometrics or the device credential; API 29
                    // only has the older credential flag.
                    if (Build.VERSION.SDK_INT >= 30) {
                        setAllowedAuthenticators(
                            BiometricManager.Authenticators.BIOMETRIC_STRONG or
                                BiometricManager.Authenticators.DEVICE_CREDENTIAL
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        setDeviceCredentialAllowed(true)
                    }
                }
                .build()
            // Only success is handled; on error or cancel the overlay stays and the button must be
            // used.
            eingabe.authenticate(
                CancellationSignal(), mainExecutor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(resultat: BiometricPrompt.AuthenticationResult?) {
                        hideLockOverlay()
                    }
                }
            )
            return
        }
        @Suppress("DEPRECATION")
        val absicht = deckprobe.createConfirmDeviceCredentialIntent(localizedText("titel"), null)
        // A null intent means no confirmation screen can be shown, so the lock is dropped.
        if (absicht == null) {
            hideLockOverlay()
            return
        }
        startActivityForResult(absicht, 4711)
    }

    /**
     * Liefert das Signier-Zertifikat der APK (erster Signer) als Bytes;
     * bei fehlender Signatur oder Fehler null.
     */
    fun signaturZertifikat(): ByteArray? = try {
        // API 28+ reads the first current signer from signingInfo; older levels read the first
        // entry of signatures.
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            val paket = packageManager.getPackageInfo(
                packageName, PackageManager.GET_SIGNING_CERTIFICATES
            )
            paket.signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()
        } else {
            @Suppress("DEPRECATION")
            val paket = packageManager.getPackageInfo(
                packageName, PackageManager.GET_SIGNATURES
            )
            @Suppress("DEPRECATION")
            paket.signatures?.firstOrNull()?.toByteArray()
        }
    } catch (ausnahme: Exception) {
        null
    }

    /**
     * Öffnet eine Datei aus dem App-Speicher mit einer anderen App.
     * Absoluter Pfad → FileProvider-URI → ACTION_VIEW mit Lesezugriff-Flag.
     */
    fun oeffneDatei(pfad: String) {
        runOnUiThread {
            try {
                val datei = java.io.File(pfad)
                // The authority is the package name plus ".fileprovider"; getUriForFile throws for
                // files outside the provider's paths, and that is caught below.
                val uri = androidx.core.content.FileProvider.getUriForFile(
                    this, "${packageName}.fileprovider", datei
                )
                val absicht = Intent(Intent.ACTION_VIEW).apply {
                    // The MIME type comes from the provider and may be null, leaving the choice of
                    // viewer to the system.
                    setDataAndType(uri, contentResolver.getType(uri))
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(absicht)
            } catch (ausnahme: Exception) {
                // Keine passende App oder Datei nicht gefunden — still ignorieren
            }
        }
    }

    /**
     * Prüft die Mikrofon-Berechtigung. Rückgabe true = Berechtigung vorhanden;
     * false = Berechtigung fehlt, die Anfrage wird ausgelöst.
     */
    fun mikrofonErlaubt(): Boolean {
        // Returns true immediately when RECORD_AUDIO is already granted.
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
            == android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            return true
        }
        runOnUiThread {
            requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), 4242)
        }
        // Returns false before the user answers, so callers must check again after the request
        // code 4242 completes.
        return false
    }

    /**
     * Öffnet eine URL im Standard-Browser des Geräts.
     */
    fun oeffneLink(url: String) {
        runOnUiThread {
            try {
                // Uri.parse does not validate the URL; a string no app can handle throws, and the
                // catch below swallows it.
                startActivity(
                    Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (ausnahme: Exception) {
                // Kein Browser gefunden — still ignorieren
            }
        }
    }
}
