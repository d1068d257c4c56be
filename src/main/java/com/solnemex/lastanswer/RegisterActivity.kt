/*
 * Registers a user after proving their phone number with a Firebase one-time SMS code. The
 * register button checks the form and the terms box, shows a progress dialog and starts phone
 * verification. The callbacks then show the OTP panel, register at once on instant verification,
 * or report a failure. Submitting the OTP signs in with a credential built from mVerificationId
 * and, on success, calls ApiUtil.doRegister; onRegisterComplete handles the RegisterResponseModel
 * event from the default EventBus. isDialogOpen and the shared mCustomDialog carry state across
 * these steps.
 */
package com.solnemex.lastanswer

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.solnemex.lastanswer.Retrofit.ApiUtil
import com.solnemex.lastanswer.customviews.CustomDialog
import com.solnemex.lastanswer.model.RegisterResponseModel

import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.alert

class RegisterActivity : AppCompatActivity(), View.OnClickListener {


    /**
     * Assigned in initViews before any click listener is attached, so onClick can always pass it
     * to verifyPhoneNumber.
     */
    private lateinit var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks
    /**
     * True from the start of a verification until the OTP panel is closed, verification completes
     * without an SMS code, or verification fails.
     */
    var isDialogOpen = false
    private var mCustomDialog: CustomDialog? = null
    /**
     * Filled by onCodeSent and paired with the typed code in onClick to build the credential; it
     * stays empty until a code has been sent.
     */
    var mVerificationId: String = ""
    var auth: FirebaseAuth? = null
    var mSmsCode: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        initViews()
    }

    private fun initViews() {

        // Registered here and unregistered in onDestroy, so onRegisterComplete receives events for
        // the whole life of the activity.
        EventBus.getDefault().register(this)

        auth = FirebaseAuth.getInstance()
        // Makes Firebase send its verification SMS in the app's current language.
        auth!!.useAppLanguage()

        callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {

                // A null smsCode means the number was verified without an SMS to type, so
                // registration goes ahead straight from the form fields.
                if (credential.smsCode != null) {
                    mSmsCode = credential.smsCode!!
                } else {
                    // The OTP panel is hidden because no code needs to be entered.
                    findViewById<LinearLayout>(R.id.otp_layout).visibility = View.GONE
                    isDialogOpen = false
                    ApiUtil.doRegister(
                        findViewById<EditText>(R.id.name_edittext).text.toString(),
                        findViewById<EditText>(R.id.mobile_editetxt).text.toString(),
                        findViewById<EditText>(R.id.password_edittext).text.toString()
                    )
                }

            }

            override fun onVerificationFailed(e: FirebaseException) {

                Log.d("test", "ttt")
                if (mCustomDialog!!.isShowing)
                    mCustomDialog!!.dismiss()
                // Clearing isDialogOpen lets the register button start a new verification.
                isDialogOpen = false
                Toast.makeText(this@RegisterActivity, e.message, Toast.LENGTH_SHORT).show()

            }

            override fun onCodeSent(
                verificationId: String?,
                token: PhoneAuthProvider.ForceResendingToken
            ) {
                // The progress dialog opened by the register button closes once the SMS is on its
                // way.
                if (mCustomDialog!!.isShowing)
                    mCustomDialog!!.dismiss()

                mVerificationId = verificationId!!

                // Reveals the panel where the user types the received code.
                findViewById<LinearLayout>(R.id.otp_layout).visibility = View.VISIBLE
            }
        }


        // All three views are routed to onClick, which tells them apart by id.
        findViewById<TextView>(R.id.register_textview).setOnClickListener(this)

        findViewById<TextView>(R.id.register_otp_submit_textview).setOnClickListener(this)

        findViewById<ImageView>(R.id.close_otp_dialog).setOnClickListener(this)

    }

    @Subscribe
    fun onRegisterComplete(userResponse: RegisterResponseModel) {

        if (mCustomDialog!!.isShowing)
            mCustomDialog!!.dismiss()

        // The Firebase session from the phone sign-in is ended whether registration succeeded or
        // not.
        auth!!.signOut()

        // On success the alert's button closes this screen; on failure the server's message is
        // shown and the form stays open for another try. Taps outside either alert do not dismiss
        // it.
        if (userResponse.status)
            alert(getString(R.string.registration_done)) {
                positiveButton(android.R.string.yes) { dialog ->
                    dialog.dismiss()
                    finish()
                }
            }.show().setCanceledOnTouchOutside(false)
        else
            alert(userResponse.message) {
                positiveButton(android.R.string.yes) { dialog -> dialog.dismiss() }
            }.show().setCanceledOnTouchOutside(false)

    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.register_textview -> {

                // Validation runs first and marks the first bad field; the terms toast appears
                // only when every field is valid but the box is unchecked.
                if (isValidData())
                    if (findViewById<CheckBox>(R.id.checkbox_terms).isChecked) {
                        // This stops a second verification from starting while an OTP is still
                        // pending. It is reset by closing the panel, by instant verification or by a
                        // failed one.
                        if (!isDialogOpen) {
                            mCustomDialog = CustomDialog.showDialog(this@RegisterActivity)
                            // Numbers are sent with the +91 country code
                            val phoneNumber = "+91" + findViewById<EditText>(R.id.mobile_editetxt).text.toString()
                            // How long, in seconds, Firebase waits to read the SMS automatically.
                            val timeout = 60L
                            PhoneAuthProvider.getInstance()
                                .verifyPhoneNumber(phoneNumber, timeout, TimeUnit.SECONDS, this@RegisterActivity, callbacks)
                            isDialogOpen = true
                        }
                    } else {
                        Toast.makeText(
                            this@RegisterActivity,
                            getString(R.string.term_condition_alert),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
            }
            R.id.register_otp_submit_textview -> {

                // Any non-empty code is accepted here; whether it is correct is decided by the
                // Firebase sign-in.
                if (findViewById<EditText>(R.id.otp_editetxt).text.toString().length > 0) {
                    mCustomDialog = CustomDialog.showDialog(this@RegisterActivity)
                    val credential = PhoneAuthProvider.getCredential(
                        mVerificationId,
                        findViewById<EditText>(R.id.otp_editetxt).text.toString()
                    )
                    signInWithPhone(credential)
                } else
                    Toast.makeText(
                        this@RegisterActivity,
                        getString(R.string.incorrect_otp),
                        Toast.LENGTH_SHORT
                    ).show()
            }
            // Hiding the panel and clearing the flag lets the next register click start a fresh
            // verification.
            R.id.close_otp_dialog -> {
                findViewById<LinearLayout>(R.id.otp_layout).visibility = View.GONE
                isDialogOpen = false
            }
        }
    }

    /**
     * Fields are checked in order, and the first failure returns at once, so at most one error
     * shows at a time. For example, a non-empty name with a 5-character mobile number sets only
     * the mobile error, and the password fields are not checked.
     */
    private fun isValidData(): Boolean {

        if (findViewById<EditText>(R.id.name_edittext).text.isEmpty()) {
            findViewById<EditText>(R.id.name_edittext).error = getString(R.string.blank_error)
            return false
        }

        // Exactly 10 characters are required; the country prefix is added in onClick.
        if (findViewById<EditText>(R.id.mobile_editetxt).text.length != 10) {
            findViewById<EditText>(R.id.mobile_editetxt).error = getString(R.string.mobile_error)
            return false
        }

        if (findViewById<EditText>(R.id.password_edittext).text.isEmpty()) {
            findViewById<EditText>(R.id.password_edittext).error = getString(R.string.blank_error)
            return false
        }

        if (findViewById<EditText>(R.id.password_edittext).text.toString() != findViewById<EditText>(
                R.id.confirm_password_edittext
            ).text.toString()
        ) {
            findViewById<EditText>(R.id.confirm_password_edittext).error = getString(R.string.password_error)
            return false
        }

        return true

    }

    /**
     * On success the OTP field is cleared and registration is sent with the current form values,
     * while the progress dialog stays up until onRegisterComplete dismisses it. On failure the
     * dialog closes and the incorrect-OTP toast is shown.
     */
    private fun signInWithPhone(credential: PhoneAuthCredential) {
        auth!!.signInWithCredential(credential)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    findViewById<EditText>(R.id.otp_editetxt).setText("")

                    ApiUtil.doRegister(
                        findViewById<EditText>(R.id.name_edittext).text.toString(),
                        findViewById<EditText>(R.id.mobile_editetxt).text.toString(),
                        findViewById<EditText>(R.id.password_edittext).text.toString()
                    )
                } else {
                    if (mCustomDialog!!.isShowing)
                        mCustomDialog!!.dismiss()

                    Toast.makeText(
                        this@RegisterActivity,
                        getString(R.string.incorrect_otp),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }


}
