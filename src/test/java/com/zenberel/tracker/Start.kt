/*
 * Launches the app through its package launch intent under Robolectric with native graphics. It
 * draws the window's decor view into an ARGB bitmap of the same size and writes that bitmap as a
 * PNG to target/screen.png.
 */
package com.zenberel.tracker

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** README's start: launches the app by its launcher intent and saves the screen to target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test fun start() {
        val host = InstrumentationRegistry.getInstrumentation()
        // The !! fails the test if the package declares no launcher activity.
        val launch = host.targetContext.packageManager.getLaunchIntentForPackage(host.targetContext.packageName)!!
        val screen = host.startActivitySync(launch).window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // PNG is lossless, so the quality of 100 has no effect; the path is relative to the
        // working directory.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
