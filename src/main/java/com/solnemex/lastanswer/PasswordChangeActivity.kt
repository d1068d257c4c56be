/*
 * Changes the saved user's password after proving control of the stored phone number through
 * Firebase phone authentication. The change click checks that the new password is non-empty and
 * matches its confirmation, then starts verifying the stored number with a 60-second timeout. The
 * callbacks then do one of three things: sign in at once, reveal otp_layout so a code can be
 * typed, or report the failure. A successful Firebase sign-in calls ApiUtil.passwordChange. The
 * PasswordModel reply arrives through the EventBus at onPasswordChangeComplete, which updates the
 * saved user and closes the screen. mCustomDialog is shown before each asynchronous step and
 * dismissed when that step reports back.
 */
package com.solnemex.lastanswer

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.solnemex.lastanswer.Retrofit.ApiUtil
import com.solnemex.lastanswer.customviews.CustomDialog
import com.solnemex.lastanswer.model.PasswordModel
import com.solnemex.lastanswer.util.PrefUtil

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_password.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.alert

class PasswordChangeActivity : AppCompatActivity(), View.OnClickListener {
    
    /**
     * Assigned in initViews and used by signInWithPhone.
     */
    var auth: FirebaseAuth? = null
    /**
     * Filled by onCodeSent and later paired with the typed code to build a credential.
     */
    var mVerificationId : String = ""
    var mSmsCode : String = ""
    private var mCustomDialog : CustomDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password)
        initViews()
    }

    private fun initViews(){
        // The up arrow this enables is handled by onOptionsItemSelected, which goes back.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        EventBus.getDefault().register(this)
        auth = FirebaseAuth.getInstance()
        auth!!.useAppLanguage()
        // callbacks must be assigned here, before any click can pass it to verifyPhoneNumber,
        // because reading a lateinit property before assignment throws.
        callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                // Each callback first dismisses the dialog shown by the change click.
                if(mCustomDialog!!.isShowing){
                    mCustomDialog!!.dismiss()
                }
                // A null code means the number was verified without one, so its credential signs in
                // at once.
                if(credential.smsCode == null){
                    signInWithPhone(credential)
                    return
                }
                otp_layout.visibility=View.VISIBLE
                mSmsCode = credential.smsCode!!
            }
            override fun onVerificationFailed(e: FirebaseException) {
                if(mCustomDialog!!.isShowing){
                    mCustomDialog!!.dismiss()
                }
                otp_layout.visibility=View.GONE
                Toast.makeText(this@PasswordChangeActivity,e.message,Toast.LENGTH_SHORT).show()
            }
            // Only this id, together with the code the user types, can later build the manual
            // credential.
            override fun onCodeSent(verificationId: String?,
                                    token: PhoneAuthProvider.ForceResendingToken) {
                if(mCustomDialog!!.isShowing){
                    mCustomDialog!!.dismiss()
                }
                otp_layout.visibility=View.VISIBLE
                mVerificationId = verificationId!!
            }
        }
        register_otp_submit_textview.setOnClickListener(this)
        password_change_textview.setOnClickListener(this)
        close_otp_dialog.setOnClickListener(this)
    }
    /**
     * Receives the PasswordModel posted after ApiUtil.passwordChange and closes the dialog left
     * open by signInWithPhone.
     */
    @Subscribe
    fun onPasswordChangeComplete(userResponse: PasswordModel){
        if(mCustomDialog!!.isShowing){
            mCustomDialog!!.dismiss()
        }
        if(userResponse.status){
            val prefUtil = PrefUtil.getInstance(this@PasswordChangeActivity)
            // apply changes the loaded user and returns that same object, so the setter writes
            // back the user with the new password.
            prefUtil.user = prefUtil.user.apply { password = userResponse.password }
            Toast.makeText(this@PasswordChangeActivity,userResponse.message,Toast.LENGTH_SHORT).show()
            finish()
        }else{
            alert(userResponse.message,null){
                positiveButton(android.R.string.yes){
                    it.dismiss()
                }
            }.show().setCanceledOnTouchOutside(false)
        }

    }
    override fun onClick(view: View?) {
        when(view!!.id){
            R.id.password_change_textview -> {
                // An empty new password is flagged first, then a mismatch. For example, "abc"
                // against "abd" puts an error on the confirm field and starts no verification.
                if(new_password_edittext.text.toString().isNotEmpty()){
                    if(new_password_edittext.text.toString()==confirm_password_edittext.text.toString()){
                        mCustomDialog = CustomDialog.showDialog(this@PasswordChangeActivity)
                        // The stored phone gets the prefix. For example, "9876543210" becomes
                        // "+919876543210" and is verified with a 60-second timeout.
                        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                                "+91"+PrefUtil.getInstance(this@PasswordChangeActivity).userPhone,
                                60,
                                TimeUnit.SECONDS, this@PasswordChangeActivity, callbacks)
                    }else{
                        confirm_password_edittext.error = getString(R.string.password_error)
                    }
                }else{
                    new_password_edittext.error = getString(R.string.blank_error)
                }
            }
            R.id.register_otp_submit_textview -> {
                if(otp_editetxt.text.toString().isNotEmpty()){
                    mCustomDialog = CustomDialog.showDialog(this@PasswordChangeActivity)
                    // Combines the id from onCodeSent with the typed code.
                    var credential : PhoneAuthCredential = PhoneAuthProvider.getCredential(mVerificationId,otp_editetxt.text.toString())
                    signInWithPhone(credential)
                }else{
                    Toast.makeText(this@PasswordChangeActivity,getString(R.string.incorrect_otp), Toast.LENGTH_SHORT).show()
                }
            }
            R.id.close_otp_dialog -> {
                otp_layout.visibility = View.GONE
            }
        }
    }
    /**
     * Shared by auto-verification and the manual code path. On success the dialog stays up until
     * onPasswordChangeComplete dismisses it; on failure it is dismissed here.
     */
    private fun signInWithPhone(credential: PhoneAuthCredential){
        auth!!.signInWithCredential(credential)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // The new password is read from the field again when sign-in completes,
                        // not when the change was requested.
                        ApiUtil.passwordChange(new_password_edittext.text.toString(),PrefUtil.getInstance(this@PasswordChangeActivity).userPhone)
                    } else {
                        if(mCustomDialog!!.isShowing){
                            mCustomDialog!!.dismiss()
                        }
                        Toast.makeText(this@PasswordChangeActivity,getString(R.string.incorrect_otp), Toast.LENGTH_SHORT).show()
                    }
                }
    }
    /**
     * Declared lateinit because it can only be built once the activity's views and auth exist in
     * initViews.
     */
    private lateinit var callbacks : PhoneAuthProvider.OnVerificationStateChangedCallbacks

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Every menu item, including the up arrow, acts as the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        onBackPressed()
        return super.onOptionsItemSelected(item)
    }
}
