/*
 * Hosts the navigation drawer and content container and drives the startup sequence after login
 * over EventBus. onCreate registers for events, sends a push token to the server under the stored
 * phone number, and requests the user's data. Replies arrive as FcmModel, UserDataModel and
 * CurrentChatResponseModel events. An activated user is stored, shown in the drawer header and
 * followed by a current-chat request, whose reply stores or clears the chat id and then shows
 * HomeFragment. Drawer items swap fragments through replaceFragment, and onBackPressed uses the
 * back-stack count to ask for a second press before exiting.
 */
package com.solnemex.lastanswer.activity

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.NavigationView
import android.support.v4.app.Fragment
import android.support.v4.view.GravityCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.solnemex.lastanswer.LoginActivity
import com.solnemex.lastanswer.R
import com.solnemex.lastanswer.Retrofit.ApiUtil
import com.solnemex.lastanswer.customviews.CustomDialog
import com.solnemex.lastanswer.fragments.ChatHistoryFragment
import com.solnemex.lastanswer.fragments.HomeFragment
import com.solnemex.lastanswer.fragments.ProfileFragment
import com.solnemex.lastanswer.model.CurrentChatResponseModel
import com.solnemex.lastanswer.model.FcmModel
import com.solnemex.lastanswer.model.UserDataModel
import com.solnemex.lastanswer.util.PrefUtil

import kotlinx.android.synthetic.main.activity_main.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.alert

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set by the first back press at the root fragment and cleared 2000 ms later by a posted
     * Handler callback; a second press while it is true finishes the activity.
     */
    var doubleClickToExit = false
    /**
     * Loading dialog from getUserData; the handlers dismiss it only if it is still showing.
     */
    private var mCustomDialog: CustomDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered before the requests below so their reply events reach the @Subscribe methods;
        // onDestroy unregisters.
        EventBus.getDefault().register(this)

        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)

        val firebaseMessaging = FirebaseMessaging.getInstance()
        firebaseMessaging.isAutoInitEnabled = true
        val instanceId = FirebaseInstanceId.getInstance()
        // The token arrives asynchronously; a failed upload is reported back through
        // saveTokenCallback.
        instanceId.instanceId.addOnSuccessListener { result ->
            saveToken(result.token)
        }

        // Starts the chain fetchUserData, getCurrentChatId, onCurrentChatGetting, which ends by
        // showing HomeFragment, so no fragment is added in onCreate.
        getUserData()


        val toggle = ActionBarDrawerToggle(
                this, drawer_layout, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        // syncState makes the toolbar icon match the drawer's current open or closed state.
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)
    }


    private fun saveToken(token: String) {
        val userId = PrefUtil.getInstance(this).userPhone
        ApiUtil.saveToken(userId, token)
    }

    private fun getUserData() {
        // This dialog is dismissed in onCurrentChatGetting, or in fetchUserData when the request
        // fails; both expect it to be non-null.
        mCustomDialog = CustomDialog.showDialog(this@MainActivity)
        val phoneNo = PrefUtil.getInstance(this@MainActivity).userPhone
        ApiUtil.getUserData(phoneNo)
    }

    /**
     * Reply to the token upload; only a failed status is shown to the user.
     */
    @Subscribe
    fun saveTokenCallback(userResponse: FcmModel) {
        if (!userResponse.status) {
            Toast.makeText(this, userResponse.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Success stores the user, fills the header and chains to the current-chat request; a failed
     * status ends the sequence here with a toast.
     */
    @Subscribe
    fun fetchUserData(userResponse: UserDataModel) {
        if (userResponse.status) {
            userResponse.data.let {
                // Only the string "1" counts as activated; any other value, such as "0", leads to
                // the logout alert.
                if (it!!.isActivated == "1") {
                    PrefUtil.getInstance(this@MainActivity).user = userResponse.data
                    setHeaderData(it.name, it.image)
                    getCurrentChatId()
                } else {
                    (alert("Your account is Deactivate, Please contact with Support team.") {
                        positiveButton("OK") { dialog ->
                            dialog.dismiss()
                            PrefUtil.getInstance(this@MainActivity).isLoggedIn = false
                            finish()
                        }
                    }.show() as AlertDialog).apply {
                        // Not cancelable, so back cannot dismiss it; OK is the only way out, and
                        // it clears the login flag and closes the activity.
                        setCancelable(false)
                    }
                }
            }
        } else {
            mCustomDialog!!.run {
                if (isShowing) {
                    dismiss()
                }
            }
            Toast.makeText(this, userResponse.message, Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Second request of the chain; its reply arrives at onCurrentChatGetting.
     */
    private fun getCurrentChatId() {
        val phoneNo = PrefUtil.getInstance(this@MainActivity).userPhone
        ApiUtil.getCurrentChatId(phoneNo)
    }

    /**
     * Ends the chain. A failed status stores an empty chat id instead of keeping a stored one, and
     * HomeFragment is shown in both cases.
     */
    @Subscribe
    fun onCurrentChatGetting(response: CurrentChatResponseModel) {

        mCustomDialog!!.run {
            if (isShowing) {
                dismiss()
            }
        }

        if (response.status) {
            PrefUtil.getInstance(this@MainActivity).chatId = response.chat_id
        } else {
            PrefUtil.getInstance(this@MainActivity).chatId = ""
        }
        replaceFragment(HomeFragment())
    }


    /**
     * Uses the drawer's first header view; an empty image string skips Glide, otherwise the image
     * loads as a bitmap with the logo as placeholder.
     */
    fun setHeaderData(name: String, image: String) {
        val headerView = nav_view.getHeaderView(0)
        val navImageView = headerView.findViewById(R.id.imageView) as ImageView
        (headerView.findViewById(R.id.header_name_textview) as TextView).text = name

        if (image.isNotEmpty()) {
            Glide.with(this)
                    .load(image)
                    .asBitmap()
                    .dontAnimate()
                    .centerCrop()
                    .approximate()
                    .placeholder(R.drawable.ic_logo)
                    .into(navImageView)
        }
    }


    @SuppressLint("RestrictedApi")
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            // If the navigation drawer is open,
            // close the drawer.
            drawer_layout.closeDrawer(GravityCompat.START)

        } else {
            // Every screen is pushed by replaceFragment, so a count of 1 means only one screen
            // remains, and a plain back press would pop it and leave the container empty.
            if (supportFragmentManager.backStackEntryCount == 1) {
                if (doubleClickToExit) {
                    finish()
                    return
                }

                // Double press to exit the app
                doubleClickToExit = true
                Toast.makeText(this, getString(R.string.press_back_again_to_exit), Toast.LENGTH_SHORT).show()

                // Example: a press at 0 ms sets the flag and shows the toast; another press before
                // 2000 ms finishes, and one after that starts over.
                Handler().postDelayed({ doubleClickToExit = false }, 2000)
            } else {
                super.onBackPressed()
            }
        }
    }


    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here. Logout keeps the screen, as it may be declined.
        if (item.itemId != R.id.nav_logout)
            // Popping before the new replace keeps the stack at one entry: Home shown (count 1),
            // choose Profile, pop gives 0, replace gives 1, so the double-press exit still
            // applies.
            supportFragmentManager.popBackStackImmediate()

        when (item.itemId) {
            R.id.nav_home -> {
                replaceFragment(HomeFragment())
            }
            R.id.nav_chat_history -> {
                replaceFragment(ChatHistoryFragment())
            }
            R.id.nav_profile -> {
                replaceFragment(ProfileFragment())
            }
            R.id.nav_logout -> {
                alert("Are you sure want to Logout?") {
                    positiveButton("Yes") {
                        it.dismiss()
                        PrefUtil.getInstance(this@MainActivity).isLoggedIn = false
                        // The chat id is cleared together with the login flag, so it does not
                        // carry into the next login.
                        PrefUtil.getInstance(this@MainActivity).chatId = ""

                        val intent = Intent(this@MainActivity, LoginActivity::class.java)
                        startActivity(intent)
                        finish()
                    }

                    negativeButton("No") {
                        it.dismiss()
                    }
                }.show()
            }
        }

        // Runs for every item, including logout, whose alert stays open; returning true marks the
        // item as selected.
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Names the back-stack entry after the fragment's simple class name. commitAllowingStateLoss
     * lets EventBus callbacks commit even after state has been saved, at the cost of losing the
     * transaction if the activity is later restored.
     */
    fun replaceFragment(fragment: Fragment) {
        val TAG = fragment.javaClass.simpleName
        supportFragmentManager.beginTransaction().run {
            addToBackStack(TAG)
            replace(R.id.main_container, fragment).commitAllowingStateLoss()
        }


    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Passes every result to each fragment in the manager, so each fragment must ignore request
     * codes that are not its own.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        supportFragmentManager.fragments.forEach {
            it.onActivityResult(requestCode, resultCode, data)
        }
    }

}
