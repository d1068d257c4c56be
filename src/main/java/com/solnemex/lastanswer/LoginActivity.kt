/*
 * Signs a user in against the backend, or skips the form entirely when PrefUtil already records a
 * login. The login click validates the mobile and password fields, shows a progress dialog and
 * calls ApiUtil.doLogin. The reply comes back later as a LoginResponseModel posted on the EventBus
 * and handled by onLoginComplete. On success it saves the phone and login flag and opens
 * MainActivity. Otherwise it shows an alert. The EventBus registration in initViews is paired with
 * the unregister in onDestroy.
 */
package com.solnemex.lastanswer

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.solnemex.lastanswer.Retrofit.ApiUtil
import com.solnemex.lastanswer.activity.MainActivity
import com.solnemex.lastanswer.customviews.CustomDialog
import com.solnemex.lastanswer.model.LoginResponseModel
import com.solnemex.lastanswer.util.PrefUtil

import kotlinx.android.synthetic.main.activity_login.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.alert

class LoginActivity : AppCompatActivity() {

    private var mCustomDialog : CustomDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning before setContentView means neither the layout nor the EventBus registration
        // is set up on this path.
        if (PrefUtil.getInstance(this).isLoggedIn) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_login)
        initViews()
    }

    private fun initViews(){
        // Registration has to happen before any login call, or the posted LoginResponseModel would
        // never reach onLoginComplete.
        EventBus.getDefault().register(this)
        signup_textview.setOnClickListener {
            var intent = Intent(this@LoginActivity,RegisterActivity::class.java)
            startActivity(intent)
        }

        login_textview.setOnClickListener {
            if(isValidData()){
                // Kept in a field so that onLoginComplete, which runs later, can dismiss the same
                // dialog.
                mCustomDialog = CustomDialog.showDialog(this@LoginActivity)
                var mobileNumber = login_mobile_edittext.text.toString()
                var password = login_password_edittext.text.toString()
                ApiUtil.doLogin(mobileNumber,password)
            }
        }

        change_password_textview.setOnClickListener {
            var intent = Intent(this@LoginActivity,PasswordChangeActivity::class.java)
            startActivity(intent)
        }
    }
    /**
     * Called for each posted LoginResponseModel, and expects mCustomDialog to have been set by a
     * login click before any reply arrives.
     */
    @Subscribe
    fun onLoginComplete(userResponse: LoginResponseModel){
        if(mCustomDialog!!.isShowing){
            mCustomDialog!!.dismiss()
        }
        if(userResponse.status){
            // The phone is read from the field when the reply arrives, not when the request was
            // sent.
            PrefUtil.getInstance(this@LoginActivity).userPhone =login_mobile_edittext.text.toString()
            PrefUtil.getInstance(this@LoginActivity).isLoggedIn=true
            startActivity(Intent(this@LoginActivity,MainActivity::class.java))
            finish()
        }else{
            alert(userResponse.message,null){
                positiveButton(android.R.string.yes){
                    it.dismiss()
                }
            }.show().setCanceledOnTouchOutside(false)
        }
    }
    private fun isValidData():Boolean{
        // Only the length is checked here. For example, a five-character entry fails, while any
        // exactly ten-character entry passes on to the password check.
        if(login_mobile_edittext.text.length!=10){
            login_mobile_edittext.error = getString(R.string.mobile_error)
            return false
        }else if(login_password_edittext.text.isEmpty()){
            login_password_edittext.error = getString(R.string.blank_error)
            return false
        }else{
            return true
        }
    }

    /**
     * Undoes the registration made in initViews, so events stop reaching this destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
