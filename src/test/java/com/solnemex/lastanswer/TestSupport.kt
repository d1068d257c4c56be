package com.solnemex.lastanswer

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import backend.BackendServer
import com.google.firebase.database.FirebaseDatabase
import com.solnemex.lastanswer.Retrofit.ApiClient
import com.solnemex.lastanswer.util.PrefUtil
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** A fresh backend on a free localhost port, with the app's process-wide state reset. */
fun freshBackend(): BackendServer {
    for ((owner, field) in listOf(ApiClient::class.java to "retrofit", PrefUtil::class.java to "mInstance",
            EventBus::class.java to "defaultInstance", FirebaseDatabase::class.java to "instance")) {
        owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
    val server = BackendServer.start()
    System.setProperty(ApiClient.BASE_URL_PROPERTY, server.baseUrl())
    return server
}

/** Runs the main looper until the condition holds, as answers from the server arrive later. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun <T : View> Activity.view(id: Int): T = findViewById(id)

fun Activity.click(id: Int) {
    view<View>(id).performClick()
    idle()
}

fun Activity.type(id: Int, text: String) = view<TextView>(id).setText(text)

/** The message of the newest dialog that is showing, or null. */
fun shownAlertMessage(): String? {
    val dialog = ShadowDialog.getLatestDialog() as? AlertDialog ?: return null
    return if (dialog.isShowing) shadowOf(dialog).message?.toString() else null
}

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

/** The verification code that the phone sign-in stand-in "sent" as its SMS. */
fun sentSmsCode(): String = ShadowLog.getLogsForTag("PhoneAuthProvider").last().msg.takeLast(6)

/** Calls the backend directly, as a form post, and answers its JSON. */
fun BackendServer.post(call: String, vararg fields: Pair<String, String>): String {
    val connection = java.net.URL(baseUrl() + "user/" + call).openConnection() as java.net.HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.outputStream.use { out ->
        out.write(fields.joinToString("&") { it.first + "=" + java.net.URLEncoder.encode(it.second, "UTF-8") }.toByteArray())
    }
    return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
}

/** Presses a button of the newest dialog. */
fun pressDialogButton(which: Int) {
    val dialog = ShadowDialog.getLatestDialog()
    ((dialog as? AlertDialog)?.getButton(which) ?: (dialog as android.support.v7.app.AlertDialog).getButton(which)).performClick()
    idle()
}

/** Registers the user on the backend, logs them in as LoginActivity does and opens the main screen. */
fun openMainScreen(server: BackendServer, mobile: String, name: String = "Ravi"): com.solnemex.lastanswer.activity.MainActivity {
    server.post("register", "name" to name, "password" to "pw", "mobile" to mobile)
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    PrefUtil.getInstance(app).userPhone = mobile
    PrefUtil.getInstance(app).isLoggedIn = true
    val activity = org.robolectric.Robolectric.buildActivity(com.solnemex.lastanswer.activity.MainActivity::class.java).setup().get()
    waitUntil("the chat screen") { activity.currentFragment() is com.solnemex.lastanswer.fragments.HomeFragment && !ShadowDialog.getLatestDialog().isShowing }
    return activity
}

fun android.support.v4.app.FragmentActivity.currentFragment() = supportFragmentManager.findFragmentById(R.id.main_container)

/** Picks a drawer entry, as a tap on it does. */
fun com.solnemex.lastanswer.activity.MainActivity.openDrawerItem(id: Int) {
    findViewById<android.support.design.widget.NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
    idle()
}

/** A list's row, laid out as the screen shows it. */
fun android.support.v7.widget.RecyclerView.row(position: Int): View {
    measure(0, 0); layout(0, 0, 480, 2000)
    return findViewHolderForAdapterPosition(position)!!.itemView
}
