// Starts Mobile Guardian on the Robolectric host the way a launcher does on a fresh install:
// MainActivity from the launcher intent, through the real GuardianApplication, with the host
// stand-ins from stubs/ in place. Prints the text of the screen that opens and writes a PNG of it
// to target/host-start.png. Run it with the README's start command; the test run leaves it out.
package com.valleno.mobileguardian.host

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valleno.mobileguardian.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class HostStart {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.register()
        VendorServers.start()
        try {
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
            val root = activity.window.decorView
            println("== Screen shown by ${activity.javaClass.simpleName} ==")
            texts(root).forEach(::println)
            root.measure(View.MeasureSpec.makeMeasureSpec(1233, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2673, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1233, 2673)
            val bitmap = Bitmap.createBitmap(1233, 2673, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/host-start.png").apply { parentFile?.mkdirs() }
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== Screenshot: ${png.absolutePath} ==")
        } finally {
            VendorServers.stop()
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
