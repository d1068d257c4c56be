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
