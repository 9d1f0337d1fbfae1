/*
 * Builds the chat screen's message list. It creates MsgAdapter over the activity's chatList and
 * gives rvMsg a linear layout manager, a custom item animator and an endless-scroll listener. It
 * then sets the adapter and scrolls to the last message. When the listener asks for more, the
 * message at index 0 supplies the timestamp, sender and sequence id for fetching 10 earlier
 * messages through ChatMessageViewModel. ChatActivity.isLoading gates those fetches.
 */
package net.brivonor.dial.activity

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalrilin.ducommcore.callback.EndlessRecyclerOnScrollListener
import com.jalrilin.ducommcore.db.ChatMessage
import com.jalrilin.ducommcore.utils.Lg

import net.brivonor.dial.R
import net.brivonor.dial.adapter.MsgAdapter
import net.brivonor.dial.viewmodel.ChatMessageViewModel
import net.brivonor.dial.views.RvItemAnimator

internal class SetRecyclerViewTask(
    private val activity: ChatActivity,
    private val chatActivityContext: ChatActivity,
    private val myUsername: String?,
    private val lastSeenTime: Long,
    private val msgAdapterListenerContext: ChatActivity,
    private val threadType: String,
    private val threadId: String
) : Runnable {

    override fun run() {
        activity.msgAdapter = MsgAdapter(
            chatActivityContext,
            activity.chatList,
            myUsername,
            lastSeenTime,
            msgAdapterListenerContext,
            threadType
        )

        // The same llm instance goes to both the RecyclerView and the scroll listener, so the
        // listener reads positions from the layout manager that actually lays out rvMsg.
        val llm = LinearLayoutManager(activity.applicationContext)
        activity.findViewById<RecyclerView>(R.id.rvMsg).layoutManager = llm
        activity.findViewById<RecyclerView>(R.id.rvMsg).itemAnimator = RvItemAnimator()

        val endlessRecyclerOnScrollListener = object : EndlessRecyclerOnScrollListener(llm, false) {
            override fun onLoadMore(current_page: Int) {
                Lg.d(EndlessRecyclerOnScrollListener.TAG, "Scroll:-> $current_page")

                // Load previous status from server when scrolled to top
                val messageList: List<ChatMessage>? = activity.chatList
                // No request is made while a load is running or while chatList is null or empty,
                // because a message is needed as the anchor.
                if (!ChatActivity.isLoading) {
                    if (messageList != null) {
                        if (!messageList.isEmpty()) {
                            // The list scrolls to its end on setup, and loading happens at the
                            // top, so index 0 is the top message. For example, with 30 messages
                            // loaded, the request asks for the 10 before chatList[0].
                            val msg: ChatMessage = messageList[0]
                            var lastMessageVisitedTimeStamp = msg.timeStamp
                            lastMessageVisitedTimeStamp = msg.timeStamp
                            val sender: String = msg.sender
                            val sequenceId: Long = msg.sequenceId

                            if (!ChatActivity.isLoading) {
                                // myUsername!! throws here if the task was built with a null
                                // username.
                                ChatMessageViewModel.getInstance().getMessageByBeforeTime(
                                    threadId,
                                    lastMessageVisitedTimeStamp,
                                    sender,
                                    sequenceId,
                                    10, chatActivityContext, myUsername!!
                                )
                            }
                        }
                    }
                }

            }
        }

        // The listener is added before the adapter is set.
        activity.findViewById<RecyclerView>(R.id.rvMsg)
            .addOnScrollListener(endlessRecyclerOnScrollListener)

        activity.findViewById<RecyclerView>(R.id.rvMsg).adapter = activity.msgAdapter

        // Automatically scroll to bottom
        try {
            // A null chatList makes !! throw, and the catch prints the error instead of ending
            // setup. An empty list asks for position -1.
            activity.findViewById<RecyclerView>(R.id.rvMsg)
                .scrollToPosition(activity.chatList!!.size - 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Logs the list size next to the adapter's item count so the two can be compared.
        Lg.d(ChatActivity.TAG, "chatList!!.size " + activity.chatList?.size)
        Lg.d(ChatActivity.TAG, "rvMsg.adapter?.itemCount  " + activity.findViewById<RecyclerView>(R.id.rvMsg).adapter?.itemCount)
    }
}
