/*
 * The host's part of starting the app: installs the key store stand-in, launches MainActivity
 * through create, start and resume under Robolectric and draws its window to target/screen.png.
 * Run it with: mvn -B test -Dtest=Start
 */
package com.elrezo.core.b

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        AndroidKeyStore.installieren()
        val aktivitaet = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fenster = aktivitaet.window.decorView
        val bild = Bitmap.createBitmap(fenster.width, fenster.height, Bitmap.Config.ARGB_8888)
        fenster.draw(Canvas(bild))
        FileOutputStream("target/screen.png").use { bild.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("MainActivity started (${fenster.width}x${fenster.height}); its window is drawn to target/screen.png")
    }
}
