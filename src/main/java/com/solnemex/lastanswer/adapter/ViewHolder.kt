/*
 * Bare RecyclerView holder that wraps a row view without looking up any children.
 */
package com.solnemex.lastanswer.adapter

import android.support.v7.widget.RecyclerView
import android.view.View

class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {



}
