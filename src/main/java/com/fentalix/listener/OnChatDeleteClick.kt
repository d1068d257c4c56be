/*
 * Declares a single callback, onDelete, which is passed an integer position.
 */
package com.fentalix.listener

interface OnChatDeleteClick{
    fun onDelete(pos : Int)
}
