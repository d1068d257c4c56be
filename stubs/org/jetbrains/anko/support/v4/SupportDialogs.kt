/*
 * Stand-in for Anko's alert on a support Fragment (org.jetbrains.anko.support.v4): the Context
 * alert, on the fragment's activity.
 */
package org.jetbrains.anko.support.v4

import android.support.v4.app.Fragment
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.alert as contextAlert

fun Fragment.alert(message: CharSequence, title: CharSequence? = null, init: (AlertBuilder.() -> Unit)? = null): AlertBuilder =
    requireActivity().contextAlert(message, title, init)
