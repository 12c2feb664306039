package com.privivex.tv

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start commands: starts one activity (-Dscreen=main or player) against the
 * stand-ins, lets it settle, saves its screen as target/screen-NAME.png and prints its texts.
 * -Demail=ADDRESS signs in through the server stand-in first; -Dvideo=FILE plays that description.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class ScreenRun {
    @Test
    fun run() {
        val name = System.getProperty("screen", "main")
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        StandIns.server.nowPlaying("demo", "demo.mkv")
        System.getProperty("email")?.let { StandIns.signIn(context, it) }
        val activity: Activity = if (name == "player") {
            // The path is resolved against the working directory, and unlike StandIns.video() this
            // intent carries no title extra.
            val video = File(System.getProperty("video", "stubs/media/demo.json")).absoluteFile
            Robolectric.buildActivity(PlayerActivity::class.java,
                android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.fromFile(video))).setup().get()
        } else Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StandIns.advance(System.getProperty("settleMs", "3000").toLong())
        val root = activity.window.decorView
        // setup() has already laid out the decor view, so its size comes from the qualifiers. At
        // mdpi one dp is one pixel, so 960x540 dp gives 960x540 px.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screen-$name.png")
        // PNG is lossless, so the quality argument of 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${png.absolutePath}")
        printTexts(root)
    }

    private fun printTexts(view: View) {
        // A view that is not VISIBLE (INVISIBLE or GONE) cuts off its whole subtree, so texts
        // under a hidden parent are not printed even when they are VISIBLE themselves.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("text: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
