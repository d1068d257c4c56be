/*
 * Drives the register, login and password change screens under Robolectric against a backend that
 * each test starts afresh. Each test types into and taps the real views, waits for the
 * asynchronous reply, and then checks both the screen (field errors, toasts, dialogs, whether the
 * activity finishes) and the backend itself by posting to it directly. The register helper carries
 * a valid form up to the code step, so the code tests start from there. The mistake tests fix one
 * field per tap, which shows the order in which the screens check their fields.
 */
package com.solnemex.lastanswer

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import com.solnemex.lastanswer.Retrofit.ApiClient
import com.solnemex.lastanswer.activity.MainActivity
import com.solnemex.lastanswer.model.ProfileModel
import com.solnemex.lastanswer.util.PrefUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountTest {

    /**
     * A getter, so each use reads the application Robolectric made for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Fills every field validly and ticks the terms, and returns only once the code panel shows,
     * so callers can type the code at once.
     */
    private fun register(mobile: String): RegisterActivity {
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        activity.type(R.id.name_edittext, "Asha")
        activity.type(R.id.mobile_editetxt, mobile)
        activity.type(R.id.password_edittext, "secret")
        activity.type(R.id.confirm_password_edittext, "secret")
        activity.click(R.id.checkbox_terms)
        activity.click(R.id.register_textview)
        waitUntil("the code panel") { activity.view<View>(R.id.otp_layout).visibility == View.VISIBLE }
        return activity
    }

    @Test
    fun registerWithTheSentCodeCreatesTheUserAndReturnsToLogin() {
        val server = freshBackend()
        val activity = register("9000000001")
        // The code typed is the one the backend reports as sent, so the submit should pass.
        activity.type(R.id.otp_editetxt, sentSmsCode())
        activity.click(R.id.register_otp_submit_textview)
        waitUntil("the registration dialog") { shownAlertMessage() == activity.getString(R.string.registration_done) }
        // Confirming the done dialog is what finishes the screen and leads back to login.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
        // The account is proven on the server by logging in with the same number and password.
        assertTrue(server.post("login", "mobile" to "9000000001", "password" to "secret").contains("\"status\":true"))
    }

    @Test
    fun registrationMistakesAreRefused() {
        val server = freshBackend()
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        // With every field empty, the name is the first one flagged.
        activity.click(R.id.register_textview)
        assertEquals(activity.getString(R.string.blank_error), activity.view<EditText>(R.id.name_edittext).error)
        activity.type(R.id.name_edittext, "Asha")
        // Five digits are refused on the screen, with the mobile error.
        activity.type(R.id.mobile_editetxt, "90000")
        activity.click(R.id.register_textview)
        assertEquals(activity.getString(R.string.mobile_error), activity.view<EditText>(R.id.mobile_editetxt).error)
        activity.type(R.id.mobile_editetxt, "9000000002")
        activity.click(R.id.register_textview)
        assertEquals(activity.getString(R.string.blank_error), activity.view<EditText>(R.id.password_edittext).error)
        activity.type(R.id.password_edittext, "secret")
        activity.type(R.id.confirm_password_edittext, "other")
        activity.click(R.id.register_textview)
        assertEquals(activity.getString(R.string.password_error), activity.view<EditText>(R.id.confirm_password_edittext).error)
        activity.type(R.id.confirm_password_edittext, "secret")
        activity.click(R.id.register_textview)
        // All fields are valid but the terms are unticked, so a toast refuses and the code panel
        // stays hidden.
        assertEquals(activity.getString(R.string.term_condition_alert), latestToast())
        assertEquals(View.GONE, activity.view<View>(R.id.otp_layout).visibility)
        // a number that fails verification is told, and a corrected one can be tried again
        activity.click(R.id.checkbox_terms)
        // This value is ten characters long and gets past the screen's own checks, so it is
        // refused only at verification; the expected text shows it with +91 in front.
        activity.type(R.id.mobile_editetxt, "90000-0000")
        activity.click(R.id.register_textview)
        // Lets the verification callback run before the toast is read.
        idle()
        assertEquals("Invalid phone number: +9190000-0000", latestToast())
        // The progress dialog must be closed after the failure, so a corrected number can be sent.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        activity.type(R.id.mobile_editetxt, "9000000002")
        activity.click(R.id.register_textview)
        waitUntil("the code panel") { activity.view<View>(R.id.otp_layout).visibility == View.VISIBLE }
        // The code panel is showing, but no account exists until a code is submitted.
        assertFalse(server.post("getUserData", "mobile" to "9000000002").contains("\"status\":true"))
    }

    @Test
    fun anEmptyOrWrongCodeIsRefused() {
        val server = freshBackend()
        val activity = register("9000000003")
        // An empty code is refused on the screen with the same incorrect_otp toast.
        activity.click(R.id.register_otp_submit_textview)
        assertEquals(activity.getString(R.string.incorrect_otp), latestToast())
        val code = sentSmsCode()
        // Chooses a six-digit code sure to differ from the sent one: 111111 if the sent code is
        // 000000, otherwise 000000.
        activity.type(R.id.otp_editetxt, if (code == "000000") "111111" else "000000")
        activity.click(R.id.register_otp_submit_textview)
        // The toast already matches from the empty attempt, so this wait also needs the latest
        // dialog closed.
        waitUntil("the refusal") { latestToast() == activity.getString(R.string.incorrect_otp) && !ShadowDialog.getLatestDialog().isShowing }
        assertFalse(server.post("getUserData", "mobile" to "9000000003").contains("\"status\":true"))
    }

    @Test
    fun aMobileThatIsAlreadyRegisteredIsRefused() {
        val server = freshBackend()
        // The number is registered on the server first, so the app's own registration meets a
        // duplicate after the code is accepted.
        server.post("register", "name" to "Ravi", "password" to "pw", "mobile" to "9000000004")
        val activity = register("9000000004")
        activity.type(R.id.otp_editetxt, sentSmsCode())
        activity.click(R.id.register_otp_submit_textview)
        waitUntil("the refusal") { shownAlertMessage() == "Mobile number is already registered." }
        // After the duplicate refusal the screen stays open.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun loginStoresThePhoneAndTheFlagAndOpensMainActivity() {
        val server = freshBackend()
        server.post("register", "name" to "Ravi", "password" to "pw", "mobile" to "9000000005")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.type(R.id.login_mobile_edittext, "9000000005")
        activity.type(R.id.login_password_edittext, "pw")
        activity.click(R.id.login_textview)
        waitUntil("MainActivity") { activity.isFinishing }
        // Login success finishes the screen and starts MainActivity, and both the flag and the
        // phone land in PrefUtil.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(PrefUtil.getInstance(app).isLoggedIn)
        assertEquals("9000000005", PrefUtil.getInstance(app).userPhone)
    }

    @Test
    fun loginMistakesAreRefused() {
        val server = freshBackend()
        server.post("register", "name" to "Ravi", "password" to "pw", "mobile" to "9000000006")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.type(R.id.login_mobile_edittext, "900")
        activity.click(R.id.login_textview)
        assertEquals(activity.getString(R.string.mobile_error), activity.view<EditText>(R.id.login_mobile_edittext).error)
        // A short number is refused before any request, so no progress dialog was ever made.
        assertNull(ShadowDialog.getLatestDialog())

        activity.type(R.id.login_mobile_edittext, "9000000006")
        activity.type(R.id.login_password_edittext, "wrong")
        activity.click(R.id.login_textview)
        // A wrong password comes back from the server as an alert with its message, and nothing is
        // stored.
        waitUntil("the alert") { shownAlertMessage() == "Wrong password." }
        assertFalse(activity.isFinishing)
        assertFalse(PrefUtil.getInstance(app).isLoggedIn)

        // With the server stopped, the same tap fails at connection level and the failure text is
        // shown in an alert.
        server.stop()
        activity.click(R.id.login_textview)
        waitUntil("the alert for the failed call") { shownAlertMessage()?.contains("Failed to connect") == true }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun anErrorStatusWithNoBodyIsShownAsAFailure() {
        val server = freshBackend()
        // ApiClient reads this property only when it first builds its client, so it is set before
        // the activity's first request; the extra path segment makes the login a 404 with no body,
        // and the alert shows the status line.
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.baseUrl() + "missing/")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.type(R.id.login_mobile_edittext, "9000000008")
        activity.type(R.id.login_password_edittext, "pw")
        activity.click(R.id.login_textview)
        waitUntil("the alert") { shownAlertMessage() == "HTTP 404 Not Found" }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun passwordChangeWithTheSentCodeStoresTheNewPassword() {
        val server = freshBackend()
        server.post("register", "name" to "Ravi", "password" to "old", "mobile" to "9000000007")
        // The password change screen works on the stored phone and user, so both are seeded with
        // the old password.
        PrefUtil.getInstance(app).userPhone = "9000000007"
        PrefUtil.getInstance(app).user = ProfileModel("Ravi", "9000000007", "old", "", "", "1", "")
        val activity = Robolectric.buildActivity(PasswordChangeActivity::class.java).setup().get()
        // Empty new password is flagged first, then a mismatched confirmation.
        activity.click(R.id.password_change_textview)
        assertEquals(activity.getString(R.string.blank_error), activity.view<EditText>(R.id.new_password_edittext).error)
        activity.type(R.id.new_password_edittext, "new")
        activity.type(R.id.confirm_password_edittext, "typo")
        activity.click(R.id.password_change_textview)
        assertEquals(activity.getString(R.string.password_error), activity.view<EditText>(R.id.confirm_password_edittext).error)

        activity.type(R.id.confirm_password_edittext, "new")
        activity.click(R.id.password_change_textview)
        // Only once both passwords match does the code panel appear.
        waitUntil("the code panel") { activity.view<View>(R.id.otp_layout).visibility == View.VISIBLE }
        activity.type(R.id.otp_editetxt, sentSmsCode())
        activity.click(R.id.register_otp_submit_textview)
        waitUntil("the screen to close") { activity.isFinishing }
        assertEquals("Password changed.", latestToast())
        // The new password is checked both in the stored user and by logging in on the server.
        assertEquals("new", PrefUtil.getInstance(app).user.password)
        assertTrue(server.post("login", "mobile" to "9000000007", "password" to "new").contains("\"status\":true"))
    }
}
