/*
 * Declares a single callback, onClose, which takes no arguments.
 */
package com.fentalix.listener

interface OnChatClosed{
    fun onClose()
}
