/*
 * Renders a chat transcript in a RecyclerView, choosing one of two row layouts from each message's
 * FromMobile flag. getItemViewType maps that flag to MOBILE_TYPE or WEB_TYPE, and
 * onCreateViewHolder inflates the matching layout and holder. onBindViewHolder then casts back to
 * that holder, so all three must keep using the same flag. Mobile rows switch between a media
 * panel and a text panel, while web rows only show text. A click on either kind of row reports its
 * position to the item listener.
 */
package com.solnemex.lastanswer.adapter

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.fentalix.listener.OnChatClosed
import com.fentalix.listener.OnRecycleItemClick
import com.solnemex.lastanswer.R
import com.solnemex.lastanswer.model.ChatMessage

import java.text.SimpleDateFormat
import java.util.Date

/**
 * View type for messages whose FromMobile flag is true; getItemViewType and onCreateViewHolder
 * both key on this value.
 */
const val MOBILE_TYPE = 0
/**
 * View type for every other message, shown with the web-side layout.
 */
const val WEB_TYPE = 1

/**
 * Item count and every bind read mListOfFields directly, so after changing that list the caller
 * must notify the adapter for rows to update.
 */
class ChatAdapter(val context: Context, var mListOfFields: ArrayList<ChatMessage>,val listener: OnRecycleItemClick,val listenerClose: OnChatClosed?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return mListOfFields.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            MOBILE_TYPE -> {
                val view = LayoutInflater.from(context).inflate(R.layout.mobile_side_message, parent, false)
                return MobileTypeViewHolder(view)
            }
            WEB_TYPE -> {
                val view = LayoutInflater.from(context).inflate(R.layout.web_side_message, parent, false)
                return WebTypeViewHolder(view)
            }
            else -> {
                // Fallback for any other view type: the mobile layout wrapped in the bare
                // ViewHolder, which looks up no child views.
                val view = LayoutInflater.from(context).inflate(R.layout.mobile_side_message, parent, false)
                return ViewHolder(view)
            }
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val message = mListOfFields.get(position)

        // Branches on the same flag as getItemViewType, which is what makes the holder casts below
        // match the inflated layout.
        if (message.FromMobile) {
            if(message.hasMedia){
                val mobileHolder = holder as MobileTypeViewHolder
                // A media message shows the media panel and hides the text panel; a recycled
                // holder may come from a text row, so both visibilities are set every time.
                mobileHolder.mMedialayout.visibility=VISIBLE
                mobileHolder.mMessageLayout.visibility=GONE
                if(message.isVideo){
                    mobileHolder.mVideoIcon.visibility= VISIBLE
                    // Videos get a fixed default thumbnail drawable with the play icon shown over
                    // it, not a frame taken from the video.
                    Glide.with(context).load(R.drawable.defualt_video_thumbnail).asBitmap().dontAnimate().centerCrop()
                            .approximate().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.defualt_video_thumbnail).into(mobileHolder.mMediaImageView)
                }else{
                    mobileHolder.mVideoIcon.visibility= GONE


                    // For images, message.message is the source Glide loads, centre-cropped into
                    // the media view with a placeholder shown until it arrives.
                    Glide.with(context).load(message.message).asBitmap().dontAnimate().centerCrop()
                            .approximate().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.placeholder).into(mobileHolder.mMediaImageView)

                }
                // Media rows use their own time view inside the media panel, separate from the
                // text panel's time view.
                mobileHolder.mMediaFieldsTime.text = getTime(message.time)

            }else{
                // Text and time are bound only when the message is not flagged as a chat-closed
                // entry.
                if(!message.isChatClosed){
                    val mobileHolder = holder as MobileTypeViewHolder
                    mobileHolder.mMedialayout.visibility=GONE
                    mobileHolder.mMessageLayout.visibility=VISIBLE

                    mobileHolder.mFieldsMessage.text = message.message
                    mobileHolder.mFieldsTime.text = getTime(message.time)
                }
            }

            // The click passes the position captured when this row was bound.
            holder.itemView.setOnClickListener {
                if (listener != null) {
                    listener.onClick(position)
                }
            }


        }else{
            // Web rows have only a text layout, so there is no media or visibility handling here.
            val webHolder = holder as WebTypeViewHolder
            webHolder.mFieldsMessage.text = message.message
            webHolder.mFieldsTime.text = getTime(message.time)
            holder.itemView.setOnClickListener {
                if (listener != null) {
                    listener.onClick(position)
                }
            }
        }

    }

    override fun getItemViewType(position: Int): Int {

        if (mListOfFields.get(position).FromMobile) {
            return MOBILE_TYPE
        } else {
            return WEB_TYPE
        }

    }


    /**
     * Formats a millisecond timestamp on a 12-hour clock, using the default locale and time zone;
     * a new formatter is built on each call.
     */
    private fun getTime(timeStamp:Long):String{// 12:01 PM | Nov 05
        val mInputFormat:SimpleDateFormat = SimpleDateFormat("hh:mm a | MMM dd")
        return mInputFormat.format(Date(timeStamp))
    }

    /**
     * Opens the video at videoPath and returns a frame picked by MediaMetadataRetriever, or null
     * if it gives none. Any failure is printed and rethrown as a Throwable carrying the original
     * message, and the finally block releases the retriever either way.
     */
    fun retriveVideoFrameFromVideo(videoPath: String): Bitmap? {
        var bitmap: Bitmap? = null
        var mediaMetadataRetriever: MediaMetadataRetriever? = null
        try {
            mediaMetadataRetriever = MediaMetadataRetriever()
            // From API 14 onward, the path is set together with an empty header map.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                mediaMetadataRetriever.setDataSource(videoPath, HashMap<String, String>())
            else
                mediaMetadataRetriever.setDataSource(videoPath)
            bitmap = mediaMetadataRetriever.getFrameAtTime()
        } catch (e: Exception) {
            e.printStackTrace()
            throw Throwable("Exception in retriveVideoFrameFromVideo(String videoPath)" + e.message)
        } finally {
            mediaMetadataRetriever?.release()
        }
        return bitmap
    }

    /**
     * Holds both panels of a mobile row: the text panel with its message and time, and the media
     * panel with its image, video icon and own time view.
     */
    class MobileTypeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mFieldsMessage: TextView
        var mFieldsTime: TextView
        var mMediaFieldsTime: TextView
        var mMedialayout: LinearLayout
        var mMessageLayout: LinearLayout
        var mMediaImageView: ImageView
        var mVideoIcon: ImageView


        init {
            mFieldsMessage = itemView.findViewById(R.id.mobile_message_textview) as TextView
            mFieldsTime = itemView.findViewById(R.id.mobile_time_textview) as TextView
            mMediaFieldsTime = itemView.findViewById(R.id.mobile_media_time_textview) as TextView

            mMedialayout = itemView.findViewById(R.id.media_layout) as LinearLayout
            mMessageLayout = itemView.findViewById(R.id.message_layout) as LinearLayout

            mMediaImageView = itemView.findViewById(R.id.media_imageview) as ImageView
            mVideoIcon = itemView.findViewById(R.id.video_thubnail_imageview) as ImageView
        }
    }

    class WebTypeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mFieldsMessage: TextView
        var mFieldsTime: TextView

        init {
            mFieldsMessage = itemView.findViewById(R.id.web_message_textview) as TextView
            mFieldsTime = itemView.findViewById(R.id.web_time_textview) as TextView
        }
    }



}
