/*
 * Handles instance ID token refreshes by calling the base handler and then reading the current
 * token.
 */
package com.solnemex.lastanswer.firebase

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

class FireBaseInstanceIDService: FirebaseInstanceIdService() {
    override fun onTokenRefresh() {
        super.onTokenRefresh()
        FirebaseInstanceId.getInstance().token
    }
}
