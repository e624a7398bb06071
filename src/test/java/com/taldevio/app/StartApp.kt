/*
 * Resolves the launcher activity through the package manager, drives it through its lifecycle with
 * Robolectric, then walks its decor view depth-first for text and renders the same tree into a
 * bitmap. Native graphics mode lets the drawing produce real pixels.
 */
package com.taldevio.app

import android.content.Intent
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
 * Starts the app in Robolectric, its host here, as a launcher would: prints the main screen's
 * texts and writes its picture to target/start/main.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        val app = Host.start()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Null, and so a thrown exception, if no launcher activity is declared for the package.
        val target = app.packageManager.resolveActivity(launch, 0)!!.activityInfo.name
        // asSubclass fails unless the resolved class extends MainActivity; setup() runs create,
        // start and resume before get() returns the instance.
        val activity = Robolectric.buildActivity(Class.forName(target).asSubclass(MainActivity::class.java), launch).setup().get()

        val root = activity.window.decorView
        // Buttons and edit fields are TextViews, so their labels are collected too; other leaf
        // views add nothing.
        fun texts(view: View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        texts(root).forEach(::println)

        // 360dp by 640dp at xxhdpi, three pixels per dp, gives exactly these 1080 by 1920 pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val file = File("target/start/main.png").apply { parentFile.mkdirs() }
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: ${file.absolutePath}")
    }
}
