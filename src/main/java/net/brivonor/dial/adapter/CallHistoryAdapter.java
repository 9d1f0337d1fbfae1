/*
 * Shows call history entries in a RecyclerView, one row per entry, with the other party's name and
 * picture, how long ago the call was, talk time, a repeat count, a call status icon and an audio
 * or video icon. The adapter keeps a full list and a filtered list, and rows are always bound from
 * the filtered one. getFilter replaces the filtered list with entries whose thread name contains
 * the typed text, with prefix matches first. It also stores the lowercase query in searchString,
 * so onBindViewHolder can color the matched part of each name red. Tapping a row hands that entry
 * to the ContactsAdapterListener, and replace refills the full list in place.
 */
package net.brivonor.dial.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jalrilin.ducommcore.cache.CacheManager;
import com.jalrilin.ducommcore.db.CallHistory;
import com.jalrilin.ducommcore.model.OiiUser;
import com.jalrilin.ducommcore.utils.Lg;
import com.jalrilin.ducommcore.utils.P;
import com.jalrilin.ducommcore.utils.U;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brivonor.dial.R;
import net.brivonor.dial.helpers.ThreadHelper;

public class CallHistoryAdapter extends RecyclerView.Adapter<CallHistoryAdapter.MyViewHolder> implements Filterable {
    private static final String TAG = CallHistoryAdapter.class.getSimpleName();

    /**
     * Glide thumbnail requests are tied to this context.
     */
    private Context context;
    private ContactsAdapterListener listener;
    /**
     * Both lists start as the same object the caller passed in. Until a non-empty query is
     * published, anything replace puts into the full list is also what the rows show.
     */
    private List<CallHistory> callHistoryList;
    private List<CallHistory> callHistoryListFiltered;
    /**
     * Read once at construction and used to pick the other party out of each entry's user string.
     */
    private String myUserName;
    /**
     * Created once per adapter and reused for every bind, rather than once per row.
     */
    private PhoneNumberUtil phoneUtil;
    /**
     * The lowercase text of the last published query, or empty. It is written only in
     * publishResults and read in onBindViewHolder to highlight the match.
     */
    private String searchString = "";

    public CallHistoryAdapter(Context context, List<CallHistory> callHistoryList, ContactsAdapterListener listener) {
        this.context = context;
        this.phoneUtil = PhoneNumberUtil.createInstance(context);
        this.listener = listener;
        this.callHistoryList = callHistoryList;
        this.callHistoryListFiltered = callHistoryList;
        myUserName = P.getUserName(context);
    }

    @Override
    public CallHistoryAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.call_history_row_item, parent, false);

        return new CallHistoryAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The position indexes the filtered list, which is the same list getItemCount reports on.
        CallHistory currCallHistory = callHistoryListFiltered.get(position);
        String threadName = currCallHistory.getThreadName();
        long callTime = currCallHistory.getCallTime();
        long talkTime = currCallHistory.getTalkTime();
        long dataUsed = currCallHistory.getDataUsed();
        String callStatus = currCallHistory.getCallStatus();
        String threadType = currCallHistory.getThreadType();
        currCallHistory.getCallType();
        String jaUserNameStr = currCallHistory.getJaUserNamesStr();
        boolean isVideoCall = currCallHistory.getIsVideoCall();
        String threadImageUrl = currCallHistory.getThreadImage();
        int count = currCallHistory.count;

        String callTimeInWord = U.getTimeElapsedAfter(callTime);

        String talkTimeInWordFormat = U.getTalkTimeInStringWithMinuteAndSecond(talkTime);
        String dataUsedInWordFormat = U.getDataUsedInString(dataUsed);
        String talkTimeAndData = talkTimeInWordFormat + " (" + dataUsedInWordFormat + ")";
        holder.talkTime.setText(talkTimeInWordFormat);

        String textToDisplay;
        // A count of 3 shows "(3)". Zero or below hides the view as INVISIBLE, so it still takes
        // its space and the row layout does not shift.
        textToDisplay = "(" + count + ")";
        if (count > 0) {
            holder.callCount.setVisibility(View.VISIBLE);
            holder.callCount.setText(textToDisplay);
        } else {
            holder.callCount.setVisibility(View.INVISIBLE);
        }

        Lg.d(TAG, "ThreadName: " + threadName + " Thread Image: " + threadImageUrl + " UserStr: " + jaUserNameStr
                + " Count: " + count);
        // The thread type decides how the name and picture are resolved. A type that matches no
        // case leaves the name, time, thumbnail and online views as a previously bound row left
        // them.
        switch (threadType) {
            case "oneToOne": {
                Lg.d(TAG, "Before Username: " + threadName + "Image : " + threadImageUrl);
                String opponentUserName = ThreadHelper.getOpponentNameFromUserStr(myUserName, jaUserNameStr);
                // When the stored name is only the opponent's username, the literal string "null"
                // is passed to getRealThreadName in its place.
                if (threadName.equals(opponentUserName)) {
                    threadName = "null";
                }
                threadName = ThreadHelper.getRealThreadName(opponentUserName, threadName, phoneUtil);

                threadImageUrl = ThreadHelper.getRealThreadImage(opponentUserName, threadImageUrl);

                holder.callTime.setText(callTimeInWord);
                holder.displayName.setText(threadName);
                Lg.d(TAG, "Username: " + threadName + "Image : " + threadImageUrl);
                // The resolved name is written back onto the entry itself, so the list item
                // carries it after binding.
                currCallHistory.threadName = threadName;

                showThumbnail(opponentUserName, threadImageUrl, holder);
                // Online status is looked up only for rows with a positive count; otherwise both
                // status views are hidden.
                if (count > 0) showOnlineStatus(opponentUserName, holder);
                else {
                    holder.isOnline.setVisibility(View.GONE);
                    holder.onlineAgo.setVisibility(View.GONE);
                }
                break;
            }

            case "sipAudio": {
                String opponentUserName = ThreadHelper.getOpponentNameFromUserStr(myUserName, jaUserNameStr);
                if (threadName.equals(opponentUserName)) {
                    threadName = "null";
                }
                threadName = ThreadHelper.getRealThreadName(opponentUserName, threadName, phoneUtil);

                threadImageUrl = ThreadHelper.getRealThreadImage(opponentUserName, threadImageUrl);

                holder.callTime.setText(callTimeInWord);
                holder.displayName.setText(threadName);
                Lg.d(TAG, "Username: " + threadName + "Image : " + threadImageUrl);
                currCallHistory.threadName = threadName;

                showThumbnail(opponentUserName, threadImageUrl, holder);
                // Unlike the oneToOne case, a count of zero leaves the status views untouched
                // here.
                if (count > 0) showOnlineStatus(opponentUserName, holder);
                break;
            }

            case "group":
                threadName = ThreadHelper.getRealGroupName(threadName, jaUserNameStr, phoneUtil);
                holder.displayName.setText(threadName);
                // Groups pass the literal string "null" as the image, and the group drawable
                // serves as both placeholder and error image.
                showGroupThumbnail("null", holder);
                holder.callTime.setText(callTimeInWord);
                holder.isOnline.setVisibility(View.GONE);
                holder.onlineAgo.setVisibility(View.GONE);
                break;
        }

        // highlight the searched text inside the display name
        String displayNames = (threadName != null) ? threadName.toLowerCase(Locale.getDefault()) : "";
        // The indices come from the lowercased copy but are applied to the displayed text. For
        // example, the name "Daniel" with the query "an" gives start 1 and stop 3, so "an" turns
        // red. An empty query still passes contains and gives a span from 0 to 0, which colors
        // nothing.
        if (displayNames.contains(searchString)) {
            Lg.e(TAG, displayNames + " contains: " + searchString);

            int startIndex = displayNames.indexOf(searchString);
            int stopIndex = startIndex + searchString.length();
            Spannable WordtoSpan = Spannable.Factory.getInstance().newSpannable(holder.displayName.getText());
            WordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), startIndex, stopIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.displayName.setText(WordtoSpan, TextView.BufferType.SPANNABLE);
        }

        // An unknown status sets no icon, so the view keeps whatever image it had before.
        switch (callStatus) {
            case "receivedCall":
                holder.callStatusIcon.setImageResource(R.drawable.ic_call_received_24dp);
                break;
            case "missedCall":
                holder.callStatusIcon.setImageResource(R.drawable.ic_call_missed_24dp);
                break;
            case "missedCall_user_not_registered":
                holder.callStatusIcon.setImageResource(R.drawable.ic_user_is_not_registered);
                break;
            case "missedCall_user_busy":
                holder.callStatusIcon.setImageResource(R.drawable.ic_user_is_busy);
                break;
            case "missedCall_caller_cancel":
                holder.callStatusIcon.setImageResource(R.drawable.ic_caller_has_cancelled);
                break;
            case "outGoingCall":
                holder.callStatusIcon.setImageResource(R.drawable.ic_outgoing_call_24dp);
                break;
        }

        if (isVideoCall) {
            holder.callTypeIcon.setImageResource(R.drawable.ic_videocam_black_24dp);
        } else {
            holder.callTypeIcon.setImageResource(R.drawable.ic_call_black_24dp);
        }

        // This runs after the video or audio choice, so SIP calls always end up with the
        // outgoing-call icon.
        if (threadType.equals("sipAudio")) {
            holder.callTypeIcon.setImageResource(R.drawable.ic_out_call_24dp);
        }
    }

    @Override
    public int getItemCount() {
        return callHistoryListFiltered.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                List<CallHistory> filteredList;
                if (charSequence == null || U.isEmpty(charSequence.toString())) {
                    // A null or empty query returns the full list object itself, not a copy.
                    filteredList = callHistoryList;
                } else {
                    String searchString = charSequence.toString().toLowerCase();

                    final List<CallHistory> startsWithList = new ArrayList<>();
                    final List<CallHistory> containsList = new ArrayList<>();
                    for (final CallHistory call : callHistoryList) {
                        // Matches at index 0 go first and later matches follow, each group keeping
                        // the list's order. For example, the query "an" over Anna, Dan and Bob
                        // gives positions 0, 1 and -1, so the result is Anna then Dan, and Bob is
                        // dropped.
                        int pos = call.getThreadName().toLowerCase().indexOf(searchString);
                        if (pos == 0) { // indexOf returns 0 if a match is found at 1st index.
                            startsWithList.add(call);
                        } else if (pos > 0) {
                            containsList.add(call);
                        }
                    }
                    startsWithList.addAll(containsList);

                    filteredList = startsWithList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // This runs on the UI thread, so searchString and the filtered list change
                // together before notifyDataSetChanged rebinds the rows.
                searchString = (charSequence == null || U.isEmpty(charSequence.toString()))
                        ? "" : charSequence.toString().toLowerCase();
                callHistoryListFiltered = (ArrayList<CallHistory>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    public interface ContactsAdapterListener {
        void onContactSelected(CallHistory currentCallHistory);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView displayName, callTime, callCount, talkTime;
        TextView isOnline, onlineAgo;
        ImageView thumbnail;
        ImageView callStatusIcon, callTypeIcon;

        MyViewHolder(View view) {
            super(view);
            displayName = view.findViewById(R.id.tvDisplayNameCallHistory);
            callTime = view.findViewById(R.id.tvCallTimeCallHistory);
            thumbnail = view.findViewById(R.id.thumbnail);
            callStatusIcon = view.findViewById(R.id.ivCallStatusCallHistory);
            callTypeIcon = view.findViewById(R.id.tvCallTypeCallHistory);
            isOnline = view.findViewById(R.id.isOnlineCallHistory);
            onlineAgo = view.findViewById(R.id.onlineAgoCallHistory);
            talkTime = view.findViewById(R.id.tvCallTalkTime);
            callCount = view.findViewById(R.id.tvCallCount);

            view.setOnClickListener(view1 -> {
                // getAdapterPosition is negative while the holder has no current position, for
                // example during a data change, so the click is ignored then.
                if (getAdapterPosition() < 0) {
                    Lg.e(TAG, "Selected Item position is negative");
                    return;
                }
                // This reads the filtered list, because positions refer to the rows on screen.
                CallHistory currentCallHistory = callHistoryListFiltered.get(getAdapterPosition());
                Lg.d(TAG, "Selected call history: " + currentCallHistory.toString());
                listener.onContactSelected(currentCallHistory);
            });
        }
    }

    public void replace(ArrayList<CallHistory> callHistory) {
        // This clears and refills the list passed to the constructor, so the caller's list object
        // changes too. The rows follow at once only while the filtered list is still that same
        // object, which is when no query is active; otherwise the change shows after the next
        // filter.
        this.callHistoryList.clear();
        this.callHistoryList.addAll(callHistory);
        notifyDataSetChanged();
    }

    private void showOnlineStatus(String friendUserName, MyViewHolder holderGrp) {
        OiiUser oiiUser = CacheManager.getOiiUser(friendUserName);
        if (oiiUser != null) {
            OiiUser.OnlineStatus onlineStatus = oiiUser.getOnlineStatus();
            String lastSeenAt = oiiUser.getLastSeen();
            // IN_APP shows the online marker and hides the time. REACHABLE with a last-seen value
            // shows how long ago that was, and REACHABLE without one leaves both views as they
            // were. Any other status hides both views.
            switch (onlineStatus) {
                case IN_APP:
                    holderGrp.isOnline.setVisibility(View.VISIBLE);
                    holderGrp.onlineAgo.setVisibility(View.GONE);
                    Lg.d(TAG, "inApp: " + friendUserName + "lastSeenAt: " + lastSeenAt);
                    break;
                case REACHABLE:
                    if (!U.isEmpty(lastSeenAt)) {
                        holderGrp.isOnline.setVisibility(View.GONE);
                        CharSequence lastSeenAgo = U.getTimeElapsedAfterInMin(U.getTimeStampWithTimeZone(lastSeenAt));
                        holderGrp.onlineAgo.setText(lastSeenAgo);
                        holderGrp.onlineAgo.setVisibility(View.VISIBLE);
                        Lg.d(TAG, "reachable: " + friendUserName + " time: " + lastSeenAt);
                    }
                    break;
                default:
                    holderGrp.isOnline.setVisibility(View.GONE);
                    holderGrp.onlineAgo.setVisibility(View.GONE);
                    Lg.d(TAG, "offline: " + friendUserName);
                    break;
            }
        } else {
            //    set to default everything
            holderGrp.isOnline.setVisibility(View.GONE);
            holderGrp.onlineAgo.setVisibility(View.GONE);
            Lg.d(TAG, "Online Status oiiUser: null");
        }
    }

    private void showThumbnail(String userName, String imageUrl, MyViewHolder holder) {
        // load profile image from URL
        if (U.isEmpty(imageUrl) || imageUrl.equals(userName)) {
            Glide.with(context).load(R.drawable.user)
                .apply(RequestOptions.circleCropTransform()
                    .error(R.drawable.user)
                    .placeholder(R.drawable.user))
                .into(holder.thumbnail);
        } else {
            Glide.with(context).load(imageUrl)
                .apply(RequestOptions.circleCropTransform()
                    .error(R.drawable.user)
                    .placeholder(R.drawable.user))
                .into(holder.thumbnail);
        }
    }

    private void showGroupThumbnail(String imageUrl, MyViewHolder holder) {
        // load profile image from URL
        if (U.isEmpty(imageUrl)) {
            Glide.with(context).load(R.drawable.group)
                .apply(RequestOptions.circleCropTransform()
                    .error(R.drawable.group)
                    .placeholder(R.drawable.group))
                .into(holder.thumbnail);
        } else {
            Glide.with(context).load(imageUrl)
                .apply(RequestOptions.circleCropTransform()
                    .error(R.drawable.group)
                    .placeholder(R.drawable.group))
                .into(holder.thumbnail);
        }
    }

}
