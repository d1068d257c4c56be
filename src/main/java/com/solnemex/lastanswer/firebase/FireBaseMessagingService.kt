/*
 * Receives Firebase Cloud Messaging events; messages go straight to the base class, and each new
 * token is passed on and logged.
 */
package com.solnemex.lastanswer.firebase

import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FireBaseMessagingService: FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)
    }

    override fun onNewToken(token: String?) {
        super.onNewToken(token)

        // Only the event is logged, not the token value.
        Log.d("test","token refreshed")
    }
}
