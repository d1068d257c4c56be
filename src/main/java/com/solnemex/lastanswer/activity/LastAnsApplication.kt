/*
 * Declares the app's Application class, which adds no startup work, and a shared constant.
 */
package com.solnemex.lastanswer.activity

import android.app.Application

const val mailTo = "support@mail.example"

class LastAnsApplication: Application() {

    override fun onCreate() {
        super.onCreate()
    }
}
