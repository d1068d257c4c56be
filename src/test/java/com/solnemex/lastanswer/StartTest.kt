/*
 * Robolectric tests of the app's first screen. Each one starts with freshBackend, which clears the
 * app's singletons and points ApiClient at a new in-memory backend. The first builds LoginActivity
 * from the package's launch intent, checks its visible texts and draws the window to a PNG. The
 * second marks the user as logged in and checks that LoginActivity passes straight on to
 * MainActivity.
 */
package com.solnemex.lastanswer

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solnemex.lastanswer.activity.MainActivity
import com.solnemex.lastanswer.util.PrefUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    /** The README's start command: the launcher's screen, its texts printed and a screenshot written. */
    @Test
    fun launcherShowsTheLoginScreen() {
        freshBackend()
        // getLaunchIntentForPackage gives null when the manifest declares no launcher activity, so
        // the !! then fails the test at once.
        val launcher = RuntimeEnvironment.getApplication().packageManager
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().packageName)!!
        // setup() runs the activity through create, start, resume and visible, so its views can
        // report isShown.
        val activity = Robolectric.buildActivity(LoginActivity::class.java, launcher).setup().get()
        assertTrue(activity.findViewById<View>(R.id.login_textview).isShown)

        val root = activity.window.decorView
        val texts = ArrayList<String>()
        fun collect(view: View) {
            // An empty field counts as its hint, so an empty input hinted "Mobile number" adds
            // "Mobile number"; with neither text nor hint it adds "".
            if (view is TextView && view.isShown) texts.add(view.text.ifEmpty { view.hint ?: "" }.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(root)
        println("Screen of ${activity.javaClass.simpleName}: " + texts.joinToString(" | "))
        assertTrue(texts.containsAll(listOf("Login", "Mobile number", "Password")))

        // Measuring and laying out at exactly 480 by 800 makes the view the bitmap's size, so the
        // PNG holds the whole window.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screenshots/login.png").apply { parentFile.mkdirs() }
        // PNG is lossless, so the quality of 100 is ignored.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }

    @Test
    fun loggedInUserGoesStraightToMainActivity() {
        freshBackend()
        // This is set before the activity is built, so LoginActivity sees the flag during
        // creation.
        PrefUtil.getInstance(RuntimeEnvironment.getApplication()).isLoggedIn = true
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        // Assigning to a non-null Intent fails here if the activity started nothing.
        val next: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
    }
}
