/*
 * Shows a read-only list of one chat's messages, loaded once from the Firebase database.
 * onCreateView inflates the layout and creates the list. onViewCreated hides the input controls
 * and, if arguments are present, reads the chat id and starts the query. The query's single
 * callback rebuilds the list, attaches a new adapter, scrolls to the end and shows a hint when
 * nothing matched. A progress dialog covers the wait and is dismissed in both the success and the
 * error callback.
 */
package com.solnemex.lastanswer.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.fentalix.listener.OnRecycleItemClick
import com.solnemex.lastanswer.R
import com.solnemex.lastanswer.adapter.ChatAdapter
import com.solnemex.lastanswer.customviews.CustomDialog
import com.solnemex.lastanswer.model.ChatMessage

/**
 * Bundle key the caller sets to the chat id; with no arguments no query runs.
 */
const val ARGS_CHAT_ID: String = "args_chatid"

class ChatDetailFragment: Fragment(),OnRecycleItemClick {
    private lateinit var mView: View
    private lateinit var mDatabase: DatabaseReference
    private var chatId: String= ""
    private lateinit var mListChatMessage: ArrayList<ChatMessage>
    private lateinit var mAdapterChat: ChatAdapter

    /**
     * Stays null until fetchAllRecord runs; both callbacks dereference it with !!, so they rely on
     * that call having set it first.
     */
    private var mCustomDialog: CustomDialog? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The same layout is reused, and init hides its camera, video and send controls so the
        // screen cannot send messages.
        mView = inflater.inflate(R.layout.fragment_home, container, false)
        mListChatMessage = ArrayList()

        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //initialize firebase database
        mDatabase = FirebaseDatabase.getInstance().reference

        // init reads view, which is non-null only once onCreateView has returned, so it cannot
        // move earlier.
        init()

        if(arguments != null){
            // The id must be stored before fetchAllRecord, because the query filters on it.
            chatId = arguments!!.getString(ARGS_CHAT_ID)

            fetchAllRecord()

        }
    }


    private fun init() {
        //1.hide camera and video imageview
        val cameraImageView = view!!.findViewById<ImageView>(R.id.camera_imageview)
        cameraImageView.visibility = View.GONE

        val videoImageView = view!!.findViewById<ImageView>(R.id.video_imageview)
        videoImageView.visibility = View.GONE

        //2.hide send layout and hint textview
        val sendLayout = view!!.findViewById<RelativeLayout>(R.id.send_layout)
        sendLayout.visibility = View.GONE

        val hintTextView = view!!.findViewById<TextView>(R.id.hint_textview)
        hintTextView.visibility = View.GONE
    }

    /**
     * A one-time read, not a live listener: later database changes appear only if this is called
     * again.
     */
    private fun fetchAllRecord() {

        //show progrssbar
        mCustomDialog = CustomDialog.showDialog(activity)

        mListChatMessage = ArrayList()

        val database= FirebaseDatabase.getInstance().reference
        // Only children of "test" whose chatid field equals chatId match; for example, with chatId
        // "abc", a child whose chatid is "xyz" is left out.
        val orderByCall = database.child("test").orderByChild("chatid").equalTo(chatId)
        orderByCall.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                //found data here


                //hide progrssbar
                if(mCustomDialog!!.isShowing) {
                    mCustomDialog!!.dismiss()
                }
                // Nothing is shown once the screen has been left.
                if (view == null) return

                // The dialog is dismissed before the view check, so it closes even when the screen
                // is gone.
                mListChatMessage.clear()
                for (obj in dataSnapshot.children) {

                    // Children whose value comes back null are skipped, so the list can be shorter
                    // than the snapshot's child count.
                    val message = obj.getValue<ChatMessage>(ChatMessage::class.java)

                    if (message != null) {
                        mListChatMessage.add(message)
                    }
                }

                // The layout manager and adapter are created anew on each result rather than
                // updated.
                val mLinearLayoutManager = LinearLayoutManager(activity)
                mLinearLayoutManager.orientation = LinearLayoutManager.VERTICAL
                view!!.findViewById<RecyclerView>(R.id.message_recylerview).layoutManager = mLinearLayoutManager
                // This fragment is passed as the item-click listener, so taps reach onClick.
                mAdapterChat = ChatAdapter(activity!!, mListChatMessage,  this@ChatDetailFragment, null)
                view!!.findViewById<RecyclerView>(R.id.message_recylerview).adapter = mAdapterChat

                if (mListChatMessage.isNotEmpty()) {
                    // With 5 messages this scrolls to position 4, the last child the query
                    // returned.
                    view!!.findViewById<RecyclerView>(R.id.message_recylerview).scrollToPosition(mListChatMessage.size-1)
                }


                //check list is here or not
                if (view!!.findViewById<TextView>(R.id.hint_textview) != null) {
                    // The hint that init hid is shown again only when no message matched.
                    if(mListChatMessage.isNotEmpty()) {
                        view!!.findViewById<TextView>(R.id.hint_textview).visibility = View.GONE
                    }else{
                        view!!.findViewById<TextView>(R.id.hint_textview).visibility = View.VISIBLE
                        view!!.findViewById<TextView>(R.id.hint_textview).text = "Record not found."
                    }
                }
            }

            override fun onCancelled(firebaseError: DatabaseError) {
                if(mCustomDialog!!.isShowing) {
                    mCustomDialog!!.dismiss()
                }
                // On failure the list and adapter are left as they were; only a toast is shown.
                Toast.makeText(activity, getString(R.string.genric_error), Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Item clicks from the adapter arrive here and have no effect.
     */
    override fun onClick(pos: Int) {

    }


}
