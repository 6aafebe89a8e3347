/*
 * Builds whatever activity the manifest marks as launcher, optionally goes through one sign-in
 * step, then prints the visible view tree and saves a rendered image of the screen. launch creates
 * both the first screen and the one sign-in starts, so each is built from its own intent. show
 * walks the view hierarchy depth first and prints one indented line for each visible view.
 */
package com.torbezo.genetics

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The app's start under Robolectric, its host here: `mvn -q test -Dtest=Start` (surefire's *Test
 * pattern leaves it out of the test run). The manifest's launcher activity is created as Android
 * creates it, on a device with internet; with -Dstart.email=... -Dstart.password=... it signs in
 * first and shows the screen that opens. Prints each shown view with its id and text, and saves the
 * screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        setInternet(true)
        val app = RuntimeEnvironment.getApplication()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails unless exactly one activity answers the launcher intent.
        val launcher = app.packageManager.queryIntentActivities(main, 0).single().activityInfo
        var activity = launch(main.setClassName(app, launcher.name))

        val email = System.getProperty("start.email")
        if (email != null) {
            activity.findViewById<EditText>(R.id.emailInput)!!.setText(email)
            activity.findViewById<EditText>(R.id.passwordInput)!!.setText(System.getProperty("start.password", ""))
            activity.findViewById<Button>(R.id.loginButton)!!.performClick()
            idle()
            // Only one step is followed: the started screen is created, but nothing it starts in
            // turn. With no started screen, the latest toast tells why sign-in stopped.
            val next = shadowOf(activity).nextStartedActivity
            if (next != null) activity = launch(next) else println("Toast: ${ShadowToast.getTextOfLatestToast()}")
        }

        val screen = activity.window.decorView
        println("Screen: ${activity.javaClass.simpleName}")
        show(screen, 1)
        // createBitmap throws on a zero width or height, so this relies on setup having laid out
        // the decor view. Native graphics mode lets draw produce real pixels.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value of 100 is ignored.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png")
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    private fun show(view: View, depth: Int) {
        // A hidden or gone view is skipped along with all its children.
        if (view.visibility != View.VISIBLE) return
        // Views without an id have a negative id, so only positive ids are looked up by name.
        val id = if (view.id > 0) " #" + view.resources.getResourceEntryName(view.id) else ""
        // Buttons and EditTexts are TextViews, so they print their text and any hint as well.
        val text = (view as? TextView)?.let { " \"${it.text}\"" + if (it.hint != null) " (hint \"${it.hint}\")" else "" } ?: ""
        println("  ".repeat(depth) + view.javaClass.simpleName + id + text)
        if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it), depth + 1) }
    }
}
