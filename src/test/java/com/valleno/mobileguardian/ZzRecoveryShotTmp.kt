package com.valleno.mobileguardian

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ZzRecoveryShotTmp {
    @Test fun shots() {
        val app = RuntimeEnvironment.getApplication()
        listOf(-1 to false, 0 to true).forEach { (i, dark) ->
            val a = Robolectric.buildActivity(PaymentHelpActivity::class.java, Intent(app, PaymentHelpActivity::class.java).putExtra("action_index", i).putExtra("dark_theme", dark)).setup().get()
            val root = a.window.decorView
            root.measure(View.MeasureSpec.makeMeasureSpec(1233, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2673, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1233, 2673)
            val b = Bitmap.createBitmap(1233, 2673, Bitmap.Config.ARGB_8888); root.draw(Canvas(b))
            File("/tmp/rshot/pay$i.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
