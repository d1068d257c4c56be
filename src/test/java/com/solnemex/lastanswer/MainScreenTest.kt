/*
 * Checks what MainActivity does when it opens: it fetches the user into PrefUtil and the drawer
 * header, restores the open chat id from the server and saves the messaging token there. Refusals
 * from the server are shown as toasts, and a deactivated account is logged out and closed. The
 * profile screen edits the name through the server and updates the header and the stored user. A
 * history load that cannot reach the server shows the failure text.
 */
package com.solnemex.lastanswer

import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.iid.FirebaseInstanceId
import com.solnemex.lastanswer.activity.MainActivity
import com.solnemex.lastanswer.fragments.ChatHistoryFragment
import com.solnemex.lastanswer.fragments.ProfileFragment
import com.solnemex.lastanswer.util.PrefUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun mainScreenLoadsTheProfileTheOpenChatAndSavesTheToken() {
        val server = freshBackend()
        server.post("register", "name" to "Meera", "password" to "pw", "mobile" to "9100000001")
        // A chat is started before the app opens, so its id can only come from the server.
        val chatId = server.post("startChat", "mobile" to "9100000001", "name" to "Meera", "msg" to "hi", "status" to "1")
                .substringAfter("\"chat_id\":\"").substringBefore("\"")
        val activity = openMainScreen(server, "9100000001")
        assertEquals("Meera", PrefUtil.getInstance(app).user.name)
        assertEquals("Meera", activity.view<TextView>(R.id.header_name_textview).text.toString())
        assertEquals(chatId, PrefUtil.getInstance(app).chatId)
        // The fcm_token saved on the server must equal the one FirebaseInstanceId reports.
        assertTrue(server.post("getUserData", "mobile" to "9100000001")
                .contains("\"fcm_token\":\"${FirebaseInstanceId.getInstance().token}\""))
    }

    @Test
    fun refusalsFromTheServerAreShown() {
        // No user is registered for this number, so both calls the screen makes are refused.
        freshBackend()
        PrefUtil.getInstance(app).userPhone = "9100000009"
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val refusal = "No user is registered with this mobile number."
        // one toast for the user data, one for the refused token
        waitUntil("both toasts") { ShadowToast.shownToastCount() == 2 }
        // The latest toast carries the refusal text, and the progress dialog is closed.
        assertEquals(refusal, latestToast())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aDeactivatedAccountIsLoggedOutAndClosed() {
        val server = freshBackend()
        server.post("register", "name" to "Meera", "password" to "pw", "mobile" to "9100000002")
        // Reaches into the backend's private users map and sets isActivated to "0" on this user by
        // reflection.
        val users = server.javaClass.getDeclaredField("users").apply { isAccessible = true }.get(server) as Map<*, *>
        users["9100000002"]!!.javaClass.getDeclaredField("isActivated").apply { isAccessible = true }.set(users["9100000002"], "0")
        PrefUtil.getInstance(app).userPhone = "9100000002"
        // The user counts as logged in beforehand, so the test proves the flag is cleared.
        PrefUtil.getInstance(app).isLoggedIn = true
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("the dialog") { shownAlertMessage() == "Your account is Deactivate, Please contact with Support team." }
        // Confirming the deactivation dialog finishes the activity with the login flag off.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
        assertFalse(PrefUtil.getInstance(app).isLoggedIn)
    }

    @Test
    fun profileShowsTheStoredUserAndUpdatesTheName() {
        val server = freshBackend()
        // The extra argument gives the user a name, which the profile then shows.
        val activity = openMainScreen(server, "9100000003", "Meera")
        activity.openDrawerItem(R.id.nav_profile)
        assertTrue(activity.currentFragment() is ProfileFragment)
        assertEquals("9100000003", activity.view<EditText>(R.id.mobile_editetxt).text.toString())
        // The profile fields come from the stored user, the stored password included.
        assertEquals("pw", activity.view<EditText>(R.id.password_edittext).text.toString())
        assertEquals("Meera", activity.view<EditText>(R.id.name_edittext).text.toString())

        // An empty name is refused on the screen before any request.
        activity.type(R.id.name_edittext, "")
        activity.click(R.id.update_textview)
        assertEquals(activity.getString(R.string.blank_error), activity.view<EditText>(R.id.name_edittext).error)

        activity.type(R.id.name_edittext, "Meera K")
        activity.click(R.id.update_textview)
        waitUntil("the alert") { shownAlertMessage() == "Profile updated." }
        // A saved name appears in the drawer header, in PrefUtil and on the server.
        assertEquals("Meera K", activity.view<TextView>(R.id.header_name_textview).text.toString())
        assertEquals("Meera K", PrefUtil.getInstance(app).user.name)
        assertTrue(server.post("getUserData", "mobile" to "9100000003").contains("\"name\":\"Meera K\""))
    }

    @Test
    fun aFailedHistoryLoadShowsItsMessage() {
        val server = freshBackend()
        val activity = openMainScreen(server, "9100000004")
        // The server is stopped before the history opens, so its load fails; the fragment still
        // changes and the failure text shows as a toast.
        server.stop()
        activity.openDrawerItem(R.id.nav_chat_history)
        assertTrue(activity.currentFragment() is ChatHistoryFragment)
        waitUntil("the toast") { latestToast()?.contains("Failed to connect") == true }
    }
}
