/*
 * Loads the user's chat list from the server and lets the user open or delete a chat.
 * getChatHistory shows a progress dialog and starts the request, and onChatHistoryLoad receives
 * the reply as a ChatHistoryModel event, fills mListChat and attaches an adapter that reports taps
 * back to onClick and onDelete. A delete first asks for confirmation. It then removes the chat's
 * messages under "test" in Firebase, queues the chat in mDeleteChats and sends the server request,
 * and onChatDelete takes the head of that queue when the ChatDeleteModel reply arrives.
 */
package com.solnemex.lastanswer.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.fentalix.listener.OnChatDeleteClick
import com.fentalix.listener.OnRecycleItemClick
import com.solnemex.lastanswer.R
import com.solnemex.lastanswer.Retrofit.ApiUtil
import com.solnemex.lastanswer.activity.MainActivity
import com.solnemex.lastanswer.adapter.ChatHistoryAdapter
import com.solnemex.lastanswer.customviews.CustomDialog
import com.solnemex.lastanswer.model.ChatDeleteModel
import com.solnemex.lastanswer.model.ChatHistory
import com.solnemex.lastanswer.model.ChatHistoryModel
import com.solnemex.lastanswer.util.PrefUtil

import kotlinx.android.synthetic.main.fragment_chat_history.view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.alert

class ChatHistoryFragment : Fragment(), OnRecycleItemClick,OnChatDeleteClick{

    lateinit var mView: View
    /**
     * Progress dialog shared by the history load and the delete requests; the reply handlers
     * dereference it with !!, so it is set before each request is started.
     */
    private var mCustomDialog: CustomDialog? = null
    private lateinit var mAdapterChat: ChatHistoryAdapter
    /**
     * Assigned only in onChatHistoryLoad; onClick and deleteChat index it by the adapter position,
     * so both rely on the list the adapter was built with.
     */
    private lateinit var mListChat: ArrayList<ChatHistory>
    /**
     * First-in, first-out queue of chats whose server delete is still waiting for a reply:
     * deleteChat appends, onChatDelete removes index 0.
     */
    private val mDeleteChats = ArrayList<ChatHistory>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_chat_history, container, false)

        // The isRegistered check is needed because onViewCreated registers again, and EventBus
        // throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this)
        }
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this)
        }
        init()
    }

    private fun init() {

        getChatHistory()
    }

    private fun getChatHistory() {

        mCustomDialog = CustomDialog.showDialog(activity)
        val prefUtil = PrefUtil.getInstance(activity)
        // The reply is handled by onChatHistoryLoad, the subscriber for ChatHistoryModel, which
        // also dismisses the dialog shown above.
        ApiUtil.getChatHistory(prefUtil.getUserPhone())
    }

    @Subscribe
    fun onChatHistoryLoad(userResponse: ChatHistoryModel) {
        if (mCustomDialog!!.isShowing)
            mCustomDialog!!.dismiss()


        // Reset before checking status, so a failed load still leaves an initialized, empty list
        // rather than an unset lateinit.
        mListChat = ArrayList()
        if (userResponse.status) {

            mListChat = userResponse.data
            val mLinearLayoutmanager = LinearLayoutManager(activity)
            view!!.chat_history_recylerview.layoutManager = mLinearLayoutmanager
            // This fragment is passed as both the item-click and the delete-click listener, so row
            // taps arrive in onClick and onDelete with the row's position.
            mAdapterChat = ChatHistoryAdapter(activity!!, mListChat, this,this)
            view!!.chat_history_recylerview.adapter = mAdapterChat

        } else {
            Toast.makeText(activity, userResponse.message, Toast.LENGTH_SHORT).show()
        }

    }

    override fun onDestroy() {
        super.onDestroy()

        // Pairs with the registration in onCreateView; no reply events are delivered to this
        // fragment after this point.
        EventBus.getDefault().unregister(this)
    }

    override fun onClick(pos: Int) {

        val mChatDetailFragment = ChatDetailFragment()
        val bundle = Bundle()
        bundle.putString(ARGS_CHAT_ID, mListChat[pos].chat_id)
        mChatDetailFragment.arguments = bundle
        (activity as MainActivity).replaceFragment(mChatDetailFragment)
    }

    override fun onDelete(pos: Int) {
        // Nothing is deleted unless the user presses Yes.
        activity!!.alert("Are you sure want to delete Chat?") {

            positiveButton("Yes") { dialog ->
                dialog.dismiss()
                deleteChat(pos)
            }

            negativeButton("No") { dialog ->
                dialog.dismiss()
            }

        }.show()
    }

    // Removes the chat's messages from Firebase, then asks the server to delete the chat
    internal fun deleteChat(position: Int) {


        val database = FirebaseDatabase.getInstance()
        val rootref = database.getReference()

        val chat = mListChat[position]
        // Messages are stored flat under "test", so the chat's messages are found by matching
        // their chatid field against the chat's id.
        var query = rootref.child("test").orderByChild("chatid")
        query = query.equalTo(chat.chat_id)

        // onChatDelete removes the chat that waits longest here when the server replies, as the
        // replies come back in the order the deletes were sent.
        query.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                for (k in dataSnapshot.children) {
                    // Each matching message is removed one by one; the server request below is
                    // sent without waiting for these removals to finish.
                    k.ref.removeValue()
                }
                // The chat is queued before the request is sent, so it is already in mDeleteChats
                // when the reply arrives.
                mDeleteChats.add(chat)
                deleteChatFromServer(chat.chat_id)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // On cancellation the chat is neither queued nor sent to the server, so the list
                // stays unchanged.
                Toast.makeText(activity, getString(R.string.genric_error), Toast.LENGTH_SHORT).show()
            }
        })

    }

    private fun deleteChatFromServer(chatId: String) {

        // One dialog covers every delete still waiting for its reply.
        if (mCustomDialog?.isShowing != true)
            mCustomDialog = CustomDialog.showDialog(activity)
        val prefUtil = PrefUtil.getInstance(activity)
        ApiUtil.chatDelete(prefUtil.getUserPhone(), chatId)
    }

    @Subscribe
    fun onChatDelete(userResponse: ChatDeleteModel) {
        if (mCustomDialog!!.isShowing)
            mCustomDialog!!.dismiss()

        // The head is removed whatever the status, so the queue stays in step with the replies:
        // deleting A and then B queues [A, B], and the first reply takes A.
        val chat = mDeleteChats.removeAt(0)

        if (userResponse.status) {

          // A true status means the server deleted that chat; notifyDataSetChanged
          // redraws the whole list.
          mListChat.remove(chat)
            mAdapterChat.notifyDataSetChanged()
        }
        // The server's message is shown both on success and on failure.
        Toast.makeText(activity!!, userResponse.message, Toast.LENGTH_SHORT).show()
    }
}
