/*
 * Checks chat on the main screen and the history screens, with the chat messages kept in the
 * Firebase database under "test" and chats themselves kept on the backend. The first message makes
 * the server start a chat, whose id goes into PrefUtil; later messages and support replies reach
 * the list through the database. storedMessages reads that node once to check what was written,
 * and supportWrites adds messages as the support side would, including one that closes the chat.
 * The history test walks the list, opens chats, leaves them early and deletes them.
 */
package com.solnemex.lastanswer

import android.content.DialogInterface
import android.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.solnemex.lastanswer.fragments.ChatDetailFragment
import com.solnemex.lastanswer.fragments.ChatHistoryFragment
import com.solnemex.lastanswer.model.ChatMessage
import com.solnemex.lastanswer.util.PrefUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import android.net.ConnectivityManager
import android.content.Context

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /** The messages stored under "test", in key order. */
    private fun storedMessages(): List<ChatMessage> {
        // Filled only by the listener callback; idle() lets it run before the list is returned.
        val messages = ArrayList<ChatMessage>()
        FirebaseDatabase.getInstance().reference.child("test").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The !! makes any child that cannot map to ChatMessage fail the test.
                dataSnapshot.children.forEach { messages.add(it.getValue(ChatMessage::class.java)!!) }
            }

            // On cancellation the list is returned empty.
            override fun onCancelled(databaseError: DatabaseError) {}
        })
        idle()
        return messages
    }

    private fun supportWrites(chatId: String, mobile: String, text: String, closed: Boolean = false) {
        // The first argument is false here, while every customer message must carry FromMobile
        // true; closed marks the chat as ended, and the timestamp is set a second ahead of now.
        FirebaseDatabase.getInstance().reference.child("test").push().setValue(ChatMessage(false, chatId, mobile, text,
                "support@mail.example", System.currentTimeMillis() + 1000, false, closed, false))
    }

    @Test
    fun chatStartsOnTheServerAndFollowsTheDatabase() {
        val server = freshBackend()
        val activity = openMainScreen(server, "9200000001")
        val list = activity.view<RecyclerView>(R.id.message_recylerview)
        activity.type(R.id.chat_editetext, "Hello")
        activity.click(R.id.send_imageview)
        // The first send has to start the chat on the server before the message appears in the
        // list.
        waitUntil("the first message") { list.adapter!!.itemCount == 1 }
        val chatId = PrefUtil.getInstance(app).chatId
        // The chat id in PrefUtil must be the one the server reports as the current chat for this
        // mobile.
        assertTrue(server.post("getCurrentChat", "mobile" to "9200000001").contains("\"chat_id\":\"$chatId\""))
        assertEquals(listOf("Hello"), storedMessages().map { it.message })

        activity.type(R.id.chat_editetext, "Second")
        activity.click(R.id.send_imageview)
        waitUntil("the second message") { list.adapter!!.itemCount == 2 }
        assertEquals(listOf("Hello", "Second"), storedMessages().map { it.message })
        // Every stored message carries the customer flag, the chat id and the customer's mobile.
        assertTrue(storedMessages().all { it.FromMobile && it.chatid == chatId && it.customer_mobile == "9200000001" })

        supportWrites(chatId, "9200000001", "How can we help?")
        waitUntil("the reply") { list.adapter!!.itemCount == 3 }
        // A support reply is shown in the web message view of its row.
        assertEquals("How can we help?", list.row(2).findViewById<TextView>(R.id.web_message_textview).text.toString())

        supportWrites(chatId, "9200000001", "Closed", closed = true)
        // A message with closed set shows a dialog; confirming clears the chat id and empties the
        // list.
        waitUntil("the closed-chat dialog") { ShadowDialog.getLatestDialog().isShowing }
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("", PrefUtil.getInstance(app).chatId)
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun emptyInputIsNotSentAndNoNetworkIsAlerted() {
        val server = freshBackend()
        val activity = openMainScreen(server, "9200000002")
        // Tapping send with empty input writes nothing and starts no chat.
        activity.click(R.id.send_imageview)
        assertTrue(storedMessages().isEmpty())
        assertTrue(server.post("getChatHistory", "mobile" to "9200000002").contains("\"data\":[]"))

        // With no active network, sending shows an alert instead of writing.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        activity.type(R.id.chat_editetext, "Hello")
        activity.click(R.id.send_imageview)
        assertEquals("Please check your internet connection.", shownAlertMessage())
    }

    @Test
    fun historyOpensAChatsMessagesAndDeletesIt() {
        val server = freshBackend()
        val activity = openMainScreen(server, "9200000003")
        // Two chats are started on the server directly, and the first id is cut out of the JSON
        // reply text.
        val first = server.post("startChat", "mobile" to "9200000003", "name" to "Ravi", "msg" to "one", "status" to "1")
                .substringAfter("\"chat_id\":\"").substringBefore("\"")
        server.post("startChat", "mobile" to "9200000003", "name" to "Ravi", "msg" to "two", "status" to "1")
        // Only the first chat gets messages, two of them, so the second opens empty.
        supportWrites(first, "9200000003", "Answer one")
        supportWrites(first, "9200000003", "Answer two")
        activity.openDrawerItem(R.id.nav_chat_history)
        // the history is loaded anew each time its screen comes back
        fun rows(count: Int): RecyclerView {
            // Waits for the given row count, then fetches the list again, as it is loaded anew
            // each time.
            waitUntil("the history") { activity.view<RecyclerView>(R.id.chat_history_recylerview).adapter?.itemCount == count }
            return activity.view(R.id.chat_history_recylerview)
        }
        // Row 0 is the first chat, titled by its first message.
        assertEquals("one", rows(2).row(0).findViewById<TextView>(R.id.chat_title_textview).text.toString())

        rows(2).row(0).performClick()
        waitUntil("the chat's messages") { (activity.currentFragment() as? ChatDetailFragment)?.view
                ?.findViewById<RecyclerView>(R.id.message_recylerview)?.adapter?.itemCount == 2 }
        activity.onBackPressed()
        idle()
        assertTrue(activity.currentFragment() is ChatHistoryFragment)
        // leaving before the messages arrive
        rows(2).row(0).performClick()
        // Runs the fragment change at once, so back is pressed before the messages can load.
        activity.supportFragmentManager.executePendingTransactions()
        activity.onBackPressed()
        idle()
        assertTrue(activity.currentFragment() is ChatHistoryFragment)

        rows(2).row(1).performClick()
        // The chat with no messages shows this hint in place of a list.
        waitUntil("the empty chat") { (activity.currentFragment() as? ChatDetailFragment)?.view
                ?.findViewById<TextView>(R.id.hint_textview)?.text == "Record not found." }
        activity.onBackPressed()
        idle()

        // both rows deleted, the second confirmed before the first is under way
        val list = rows(2)
        // Each row's delete opens a confirm dialog, and both are confirmed one right after the
        // other.
        for (position in 0..1) {
            list.row(position).findViewById<View>(R.id.delete_imageview).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Waits until both rows are gone.
        rows(0)
        assertEquals("Chat deleted.", latestToast())
        // After the deletes, no dialog is left showing.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        // The deleted chat's messages are gone from the database and both chats from the server.
        assertTrue(storedMessages().none { it.chatid == first })
        assertTrue(server.post("getChatHistory", "mobile" to "9200000003").contains("\"data\":[]"))
    }
}
