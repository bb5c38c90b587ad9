package com.elrezo.core.b

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.Color
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import android.hardware.biometrics.BiometricPrompt
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import java.io.File
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun geraet() = AndroidKeyStore.installieren()

    /**
     * The secure flag has to be set before setup, because setup runs create, start and resume, and
     * the lock decision is checked right after it returns.
     */
    private fun starte(gesichert: Boolean = false): ActivityController<MainActivity> {
        val sperre = RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE)
        shadowOf(sperre as KeyguardManager).setIsDeviceSecure(gesichert)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun inhalt(a: MainActivity) = a.findViewById<ViewGroup>(android.R.id.content)
    /**
     * Assumes the activity has added the overlay as the second child of the content view; the cast
     * fails if it is missing or is not a ViewGroup.
     */
    private fun overlay(a: MainActivity) = inhalt(a).getChildAt(1) as ViewGroup

    private fun bestaetige() {
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // Idling lets whatever the success callback posts to the main thread run before the test
        // checks the overlay.
        ShadowLooper.idleMainLooper()
    }

    // Issue 2: the start

    @Test
    fun startZeigtWebViewUndSperreRandlos() {
        val a = starte(gesichert = true).get()
        assertTrue(inhalt(a).getChildAt(0) is RustWebView)
        assertTrue(overlay(a).getChildAt(0) is Button)
        assertEquals(Color.TRANSPARENT, a.window.statusBarColor)
        assertTrue(WindowCompat.getInsetsController(a.window, a.window.decorView).isAppearanceLightStatusBars)
        // System bar insets of 1, 2, 3 and 4 are expected to become the content view's left, top,
        // right and bottom padding.
        ViewCompat.dispatchApplyWindowInsets(inhalt(a), WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build())
        assertEquals(listOf(1, 2, 3, 4), inhalt(a).run { listOf(paddingLeft, paddingTop, paddingRight, paddingBottom) })
    }

    @Test
    fun datenschluesselBleibtUndWirdNachVerlorenemKeystoreSchluesselErneuert() {
        starte()
        val einstellungen = RuntimeEnvironment.getApplication()
            .getSharedPreferences("malpha_tresor", Context.MODE_PRIVATE)
        val gespeichert = einstellungen.getString("datenschluessel", null)!!
        // The stored value must decode to exactly 60 bytes, written here as parts of 12 and 48.
        assertEquals(12 + 48, Base64.decode(gespeichert, Base64.NO_WRAP).size)
        assertTrue(java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            .containsAlias("malpha_tresor_waechter"))

        starte() // the vault stand-in throws unless the same data key comes back
        assertEquals(gespeichert, einstellungen.getString("datenschluessel", null))

        // The Keystore key is lost and made anew, as after a restore that kept the preferences but
        // not the vault: the stale data key is replaced instead of crashing every start.
        AndroidKeyStore.installieren()
        // With a new provider and the tresor file deleted, neither the Keystore alias nor the old
        // vault remains, so the kept preference no longer fits.
        File(RuntimeEnvironment.getApplication().filesDir, "tresor").delete()
        starte()
        val neu = einstellungen.getString("datenschluessel", null)!!
        assertNotEquals(gespeichert, neu)
        // A start after the renewal must keep the new key and not replace it again.
        starte()
        assertEquals(neu, einstellungen.getString("datenschluessel", null))
    }

    // Issue 3: lock, relock and Back

    @Test
    fun ohneGeraetesperreVerschwindetDasOverlaySofort() {
        assertEquals(View.GONE, overlay(starte().get()).visibility)
    }

    @Test
    fun gesichertesGeraetFragtUndEntsperrtErstNachErfolg() {
        // The locale is set before the start because the prompt title is read when the prompt is
        // built.
        Locale.setDefault(Locale.GERMAN)
        val a = starte(gesichert = true).get()
        val frage = ShadowBiometricPrompt.getCurrentPrompt()!!
        assertEquals("M·Alpha·Core entsperren", frage.title)
        // Both strong biometrics and the device credential are allowed, so a user without enrolled
        // biometrics can still unlock with the PIN or pattern.
        assertEquals(BIOMETRIC_STRONG or DEVICE_CREDENTIAL, frage.allowedAuthenticators)
        assertEquals("Entsperren", (overlay(a).getChildAt(0) as Button).text)

        // A cancelled prompt must leave the overlay visible, so that only a success unlocks.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "x")
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, overlay(a).visibility)

        Locale.setDefault(Locale("nl"))
        // The button builds a new prompt, which reads the locale again. The test expects the
        // English title for Dutch.
        overlay(a).getChildAt(0).performClick()
        assertEquals("Unlock M·Alpha·Core", ShadowBiometricPrompt.getCurrentPrompt()!!.title)
        bestaetige()
        assertEquals(View.GONE, overlay(a).visibility)
    }

    @Test
    fun sperrtNachMehrAlsFuenfMinutenImHintergrund() {
        val steuerung = starte(gesichert = true)
        val a = steuerung.get()
        val ersteFrage = ShadowBiometricPrompt.getCurrentPrompt()
        steuerung.pause().stop()
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
        steuerung.restart().resume()
        // While the app is still locked, coming back after ten minutes must not replace the
        // pending prompt.
        assertSame(ersteFrage, ShadowBiometricPrompt.getCurrentPrompt())

        bestaetige()
        steuerung.pause().stop()
        // 300_000 ms is exactly five minutes, which is not more than the limit, so the overlay
        // stays gone.
        ShadowSystemClock.advanceBy(Duration.ofMillis(300_000))
        steuerung.restart().resume()
        assertEquals(View.GONE, overlay(a).visibility)

        steuerung.pause().stop()
        // One millisecond past five minutes relocks. The overlay must be the last child, so it is
        // drawn over the web view, and a new prompt must be shown.
        ShadowSystemClock.advanceBy(Duration.ofMillis(300_001))
        steuerung.restart().resume()
        assertEquals(View.VISIBLE, overlay(a).visibility)
        assertSame(overlay(a), inhalt(a).getChildAt(inhalt(a).childCount - 1))
        assertNotSame(ersteFrage, ShadowBiometricPrompt.getCurrentPrompt())
    }

    @Test
    fun backGehtNurEntsperrtAnDieSeite() {
        val gesperrt = starte(gesichert = true).get()
        // Back while locked finishes the activity at once, and no script is sent to the page.
        gesperrt.onBackPressedDispatcher.onBackPressed()
        assertTrue(gesperrt.isFinishing)
        assertNull(shadowOf(inhalt(gesperrt).getChildAt(0) as RustWebView).lastEvaluatedJavascript)

        val a = starte(gesichert = true).get()
        bestaetige()
        val seite = shadowOf(inhalt(a).getChildAt(0) as RustWebView)
        a.onBackPressedDispatcher.onBackPressed()
        // Once unlocked, Back asks the page through window.__malphaZurueck(). A reply of "true"
        // means the page handled it, and "false" lets the activity finish.
        assertTrue(seite.lastEvaluatedJavascript.contains("window.__malphaZurueck()"))
        seite.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        seite.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(a.isFinishing)
    }

    // Issue 4: the public calls

    @Test
    fun signaturZertifikatLiefertDenErstenSigner() {
        val a = starte().get()
        // Gives null while the package manager has no signing info for the package.
        assertNull(a.signaturZertifikat())
        val zertifikat = byteArrayOf(1, 2, 3, 4)
        val info = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(zertifikat))) }
        shadowOf(a.packageManager).installPackage(PackageInfo().apply {
            packageName = a.packageName
            signingInfo = info
        })
        // The bytes of the first signature come back unchanged.
        assertTrue(zertifikat.contentEquals(a.signaturZertifikat()))
    }

    @Test
    fun oeffneDateiBietetNurDateienDesProvidersAn() {
        val a = starte().get()
        val draussen = File.createTempFile("fremd", ".txt")
        // A file outside the paths the file provider serves must not start any activity.
        a.oeffneDatei(draussen.absolutePath)
        assertNull(shadowOf(a).nextStartedActivity)

        val datei = File(a.filesDir, "notiz.txt").apply { writeText("hallo") }
        a.oeffneDatei(datei.absolutePath)
        val absicht = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, absicht.action)
        // A file in filesDir is served under the provider authority with the dateien path. Its
        // type is taken from the .txt extension, and the flags must be exactly read grant plus new
        // task.
        assertEquals("content://com.elrezo.core.b.fileprovider/dateien/notiz.txt", absicht.data.toString())
        assertEquals("text/plain", absicht.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK, absicht.flags)
    }

    @Test
    fun mikrofonErlaubtFragtNurOhneBerechtigung() {
        val a = starte().get()
        // Without the permission it returns false and requests RECORD_AUDIO with request code
        // 4242.
        assertFalse(a.mikrofonErlaubt())
        val anfrage = shadowOf(a).lastRequestedPermission
        assertEquals(4242, anfrage.requestCode)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), anfrage.requestedPermissions.toList())

        shadowOf(a.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Once the permission is granted it returns true.
        assertTrue(a.mikrofonErlaubt())
    }

    @Test
    fun oeffneLinkStartetDieAnsicht() {
        val a = starte().get()
        a.oeffneLink("https://example.org/hilfe")
        val absicht = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, absicht.action)
        assertEquals("https://example.org/hilfe", absicht.dataString)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, absicht.flags)

        // With activity checks on, Robolectric throws when no activity resolves the intent. The
        // call that follows must therefore swallow that failure and start nothing.
        shadowOf(a.application).checkActivities(true)
        a.oeffneLink("kein-schema")
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
