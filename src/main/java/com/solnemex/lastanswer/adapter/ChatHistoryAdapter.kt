/*
 * Lists past chats in a RecyclerView with a single row layout, showing each entry's message as the
 * title and its stored date string as the time. Rows alternate between two background colours by
 * position. The delete icon and the row itself each report the bound position to their own
 * listener.
 */
package com.solnemex.lastanswer.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.fentalix.listener.OnChatDeleteClick
import com.fentalix.listener.OnRecycleItemClick
import com.solnemex.lastanswer.R
import com.solnemex.lastanswer.model.ChatHistory

import java.text.SimpleDateFormat
import java.util.Date

class ChatHistoryAdapter(val context: Context, var mListOfChat: ArrayList<ChatHistory>, val listener: OnRecycleItemClick, val listenerDelete: OnChatDeleteClick) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return mListOfChat.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.list_item_chat_history, parent, false)
        return ChatHistoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val history = mListOfChat.get(position)
        // Only one holder type is ever created, so this cast always matches.
        val historyHolder = holder as ChatHistoryViewHolder

        historyHolder.mFieldsTitle.text = history.message
        historyHolder.mFieldsTime.text = history.date


        // Even positions get the lighter shade and odd ones the darker, e.g. rows 0 and 2 are
        // light and rows 1 and 3 dark; the colour is set on every bind because holders are
        // recycled.
        if(position % 2 == 0)
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.off_light_white))
        else
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.off_dark_white))


        // The delete tap and the row tap each pass the position captured at bind time to their own
        // listener.
        historyHolder.mDeleteImageView.setOnClickListener(View.OnClickListener {
            if (listenerDelete != null) {
                listenerDelete.onDelete(position)
            }
        })
        holder.itemView.setOnClickListener(View.OnClickListener {
            if (listener != null) {
                listener.onClick(position)
            }
        })
    }

    /**
     * Uses the same 12-hour, default-locale format as ChatAdapter and builds a new formatter on
     * each call.
     */
    private fun getTime(timeStamp:Long):String{// 12:01 PM | Nov 05
        val mInputFormat:SimpleDateFormat = SimpleDateFormat("hh:mm a | MMM dd")
        return mInputFormat.format(Date(timeStamp))
    }

    /**
     * Caches the title, time and delete icon views, looked up once when the holder is created.
     */
    class ChatHistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mFieldsTitle: TextView
        var mFieldsTime: TextView
        var mDeleteImageView: ImageView



        init {
            mFieldsTitle = itemView.findViewById(R.id.chat_title_textview) as TextView
            mFieldsTime = itemView.findViewById(R.id.chat_time_textview) as TextView
            mDeleteImageView= itemView.findViewById(R.id.delete_imageview) as ImageView
        }
    }



}
