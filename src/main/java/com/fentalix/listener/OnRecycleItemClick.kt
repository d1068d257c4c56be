/*
 * Declares a single callback, onClick, which is passed an integer position.
 */
package com.fentalix.listener

interface  OnRecycleItemClick {
    fun onClick(pos: Int)
}
