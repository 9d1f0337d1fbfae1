/*
 * Shows message threads in a RecyclerView and lets the user search them through Filterable. Rows
 * read threadListFiltered, which starts as the same list object as threadList. The filter builds
 * its result from threadList and then publishes both that list and the lowercased query, and
 * onBindViewHolder colours the matching part of each shown name red. One-to-one threads get the
 * other user's name, image and online status through ThreadHelper and CacheManager, while group
 * threads get a group name and a group thumbnail. Taps go to MessageThreadAdapterListener, and
 * each published filter result is reported to MessageFiltered.
 */
package net.brivonor.dial.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.Spanned;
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
import com.jalrilin.ducommcore.cache.CacheManager;
import com.jalrilin.ducommcore.db.MessageThread;
import com.jalrilin.ducommcore.model.OiiUser;
import com.jalrilin.ducommcore.utils.C;
import com.jalrilin.ducommcore.utils.Lg;
import com.jalrilin.ducommcore.utils.P;
import com.jalrilin.ducommcore.utils.U;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brivonor.dial.R;
import net.brivonor.dial.helpers.ThreadHelper;
import net.brivonor.dial.viewmodel.NavigationViewModel;

public class MessageThreadAdapter extends RecyclerView.Adapter<MessageThreadAdapter.MsgThreadViewHolder> implements Filterable {
    private String TAG = MessageThreadAdapter.class.getSimpleName();
    /**
     * View type ids returned by getItemViewType; onCreateViewHolder treats any id other than
     * VIEW_TYPE_NORMAL as the loading row.
     */
    private static final int VIEW_TYPE_LOADING = 0;
    private static final int VIEW_TYPE_NORMAL = 1;
    private Context context;
    /**
     * Full source list; every search is run against it, never against the already filtered list.
     */
    private List<MessageThread> threadList;
    /**
     * List the rows actually read from; replaced on each publishResults, and the same object as
     * threadList when the query is empty.
     */
    private List<MessageThread> threadListFiltered;
    private MessageThreadAdapterListener listener;
    private PhoneNumberUtil phoneUtil;
    private String myUserName;
    /**
     * Lowercased query for the last published filter; with the empty default, the highlight below
     * covers zero characters.
     */
    private String searchString = "";
    private boolean isLoaderVisible = false;
    private MessageFiltered messageFilteredListener;

    public MessageThreadAdapter(Context context, List<MessageThread> threadList, MessageThreadAdapterListener listener, MessageFiltered messageFilteredListener) {
        this.context = context;
        this.listener = listener;
        this.threadList = threadList;
        this.threadListFiltered = threadList;
        // Created once per adapter and passed to every name and content resolution call.
        phoneUtil = PhoneNumberUtil.createInstance(context);
        // Read once here; used to tell the other participant apart from the local user in
        // one-to-one threads and when parsing content.
        myUserName = P.getUserName(context);
        this.messageFilteredListener = messageFilteredListener;
    }

    @Override
    public int getItemViewType(int position) {
        // A row is the loading row only when its thread is flagged as loading and it sits at the
        // last position of the shown list.
        return (threadListFiltered.get(position).getIsLoading() && position == threadListFiltered.size() - 1)
                ? VIEW_TYPE_LOADING : VIEW_TYPE_NORMAL;
    }

    @Override
    public MsgThreadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Loading rows get the item_loading layout, and their holder is flagged with isProgress
        // true.
        if ( viewType != VIEW_TYPE_NORMAL ) {
            return new ProgressHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_loading, parent, false), true);
        }
        return new MsgThreadViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.msg_thread_row_item, parent, false), false);
    }




    @Override
    public void onBindViewHolder(final MsgThreadViewHolder holder, final int position ) {

        String threadName, threadImage;

        final MessageThread message = threadListFiltered.get(position);
        // Loading rows show only the loading layout, so binding stops before any thread field or
        // row view is touched.
        if ( message.getIsLoading() ) {
            return;
        }
        threadName = message.getThreadName();
        threadImage = message.getThreadImage();
        String threadType = message.getThreadType();
        String jaUserNamesStr = message.getJaUserNamesStr();
        // A String switch throws NullPointerException on a null threadType; a type matching
        // neither case leaves the name view unchanged from any earlier bind of this holder.
        switch ( threadType ) {
            case "oneToOne":
                String thread_opponent = ThreadHelper.getOpponentNameFromUserStr(myUserName, jaUserNamesStr);
                // A stored name equal to the opponent's user name is swapped for the literal
                // string "null" before getRealThreadName resolves the displayed name.
                if ( threadName.equals(thread_opponent) ) //Ensuring TName(1) != MyName
                    threadName = "null";
                threadName = ThreadHelper.getRealThreadName(thread_opponent, threadName, phoneUtil); //Ensuring TName(2) != PhoneNum
                holder.threadName.setText(threadName);
                // Writes the resolved name back into the thread object, so later reads of that
                // field get the shown name rather than the stored one.
                message.threadName = threadName; //Caching
                threadImage = ThreadHelper.getRealThreadImage(thread_opponent, threadImage); //Ensuring TImage != Me
                ThreadHelper.showOneToOneThumbnail(context, thread_opponent, threadImage, holder);
                showOnlineStatus(thread_opponent, holder);
                break;

            case "group":
                threadName = ThreadHelper.getRealGroupName(threadName, jaUserNamesStr, phoneUtil);
                holder.threadName.setText(threadName);
                // Group rows pass the literal string "null" as the image and always hide both
                // online-status views.
                ThreadHelper.showGroupThumbnail(context, "null", holder);
                holder.isOnline.setVisibility(View.GONE);
                holder.onlineAgo.setVisibility(View.GONE);
                break;
        }

        // highlight the searched part of the name
        String t = threadName != null? threadName.toLowerCase(Locale.getDefault()) : "";
        // Example: name "Rahim Uddin" and searchString "udd" give t = "rahim uddin", targetIndex 6
        // and endIndex 9, so characters 6 to 8 turn red.
        if ( t.contains(searchString) ) {
            Lg.e(TAG, t + " contains: " + searchString);
            int targetIndex = t.indexOf(searchString);
            int endIndex = targetIndex + searchString.length();
            // The span is built on the text already set on the view above, so it applies to the
            // resolved name rather than the stored one.
            final Spannable sb = Spannable.Factory.getInstance().newSpannable(holder.threadName.getText());
            sb.setSpan(new ForegroundColorSpan(Color.RED), targetIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.threadName.setText(sb, TextView.BufferType.SPANNABLE);
        }

        holder.time.setText(U.getTimeElapsedAfter(message.getTimeStamp()));
        setMessageView(message.getContent(), message.contentType, message.getIsContentDeleted(), holder.message, holder.ivSticker);
        configReadStatus(message.getUnread(), holder.threadName, holder.message, holder.unread);
        // The lambda captures the thread from this bind, so a recycled holder reports the thread
        // it was last bound to.
        holder.itemView.setOnClickListener(view ->  listener.onMessageItemSelected(message) );
    }


    /**
     * In-app users get the online marker, reachable users with a last-seen value get an
     * elapsed-minutes label, and an uncached user or any other status hides both. A reachable user
     * with an empty last-seen value leaves both views as they were.
     */
    private void showOnlineStatus(String opponent, MsgThreadViewHolder holder) {
        OiiUser user =  CacheManager.getOiiUser(opponent);
        if ( user!= null ) {
            OiiUser.OnlineStatus onlineStatus = user.getOnlineStatus();
            String tempAt = user.getLastSeen();
            switch ( onlineStatus ) {
                case IN_APP:
                    holder.isOnline.setVisibility(View.VISIBLE);
                    holder.onlineAgo.setVisibility(View.GONE);
                    Lg.d(TAG, "inApp: " + opponent + "lastSeenAt: " + tempAt);
                    break;
                case REACHABLE:
                    if (!U.isEmpty(tempAt)) {
                        holder.isOnline.setVisibility(View.GONE);
                        // The last-seen string is converted to a timezone-aware timestamp first,
                        // then formatted as minutes elapsed.
                        CharSequence time = U.getTimeElapsedAfterInMin(U.getTimeStampWithTimeZone(tempAt));
                        holder.onlineAgo.setText(time);
                        holder.onlineAgo.setVisibility(View.VISIBLE);
                        Lg.d(TAG, "reachable: " + opponent + " time: " + tempAt);
                    }
                    break;
                default:
                    holder.isOnline.setVisibility(View.GONE);
                    holder.onlineAgo.setVisibility(View.GONE);
                    Lg.d(TAG , "offline: " + opponent);
            }
        } else {
            holder.isOnline.setVisibility(View.GONE);
            holder.onlineAgo.setVisibility(View.GONE);
            Lg.d(TAG, "null");
        }
    }

    /**
     * Zero and negative counts both take the read style. Counts of one or more show the badge,
     * formatted by get2LetterFormattedCount, and bold the name and the message.
     */
    private void configReadStatus(int unread, TextView tvThreadName, TextView tvThreadMsg, TextView tvUnread) {
        if ( unread < 1 ) {
            tvUnread.setVisibility(View.GONE);
            tvThreadName.setTypeface(null, Typeface.NORMAL);
            tvThreadMsg.setTypeface(null, Typeface.NORMAL);
            tvThreadMsg.setTextColor(context.getResources().getColor(R.color.contact_number));
        } else {
            tvUnread.setVisibility(View.VISIBLE);
            tvUnread.setText(U.get2LetterFormattedCount(unread));
            tvUnread.setTypeface(null, Typeface.BOLD);
            tvThreadName.setTypeface(null, Typeface.BOLD);
            tvThreadMsg.setTypeface(null, Typeface.BOLD);
            tvThreadMsg.setTextColor(context.getResources().getColor(R.color.black));
        }
    }

    private void setMessageView(String content, String contentType, boolean isContentDeleted,  TextView messageView, ImageView stickerView) {
        Lg.d(TAG , "ContentType: " + contentType + " Content: " + content);
        // Set when the callback below falls back to the "sent a sticker" text.
        final boolean[] fellBack = {false};
        // The flag is a one-element array because a lambda can only capture effectively final
        // locals, so a plain boolean could not be set inside it. The callback gets the image URL,
        // sticker set and sticker name in that order.
        String msg = U.parseContentMsg(myUserName, content, contentType, false, phoneUtil, urls -> {
            String imgUrl = urls[0], stickerSet = urls[1], stickerName = urls[2];
            // A non-empty value that is not a full URL is treated as a path and joined to
            // C.DEF_BUCKET_HEAD.
            if (!U.isValidUrl(imgUrl) && U.notEmpty(imgUrl)) {
                imgUrl = U.concatForUrl(C.DEF_BUCKET_HEAD, imgUrl);
            }
            // If the value is still not a valid URL, the sticker set and name are used to build
            // the sticker URL instead.
            if (!U.isValidUrl(imgUrl)) {
                imgUrl = NavigationViewModel.getStickerUrl(stickerSet, stickerName);
            }
            if (U.isValidUrl(imgUrl)) {
                if (stickerView.getVisibility() != View.VISIBLE)
                    stickerView.setVisibility(View.VISIBLE);
                Glide.with(context).load(imgUrl).into(stickerView);
            } else {
                if ( stickerView.getVisibility() != View.GONE )
                    stickerView.setVisibility(View.GONE);
                messageView.setText("sent a sticker");
                fellBack[0] = true;
            }
        });

        // Content that parses to an empty message counts as a sticker. Its text is cleared and the
        // sticker view is shown, unless the callback already fell back to text.
        boolean isSticker = U.isEmpty(msg);

        // Skipped after a fallback so the "sent a sticker" text is not overwritten with the empty
        // parsed message.
        if (!fellBack[0]) {
            stickerView.setVisibility(isSticker ? View.VISIBLE : View.GONE);
            msg = isSticker ? "" : msg;
            messageView.setText(msg);
        }

        // A deleted message always shows the deleted string last, whatever text was set above, but
        // the sticker view keeps the visibility set above.
        if ( isContentDeleted ) {
            messageView.setText(context.getResources().getString(R.string.deleted));
        }
    }



    @Override
    public int getItemCount() {
        return threadListFiltered.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                List<MessageThread> filtered;
                if (charSequence != null && !U.isEmpty(charSequence.toString())) {
                    String chatSearched = charSequence.toString().toLowerCase();
                    // Filter runs performFiltering on a worker thread, while onBindViewHolder
                    // reads searchString on the UI thread, so it is set in publishResults.
                    List<MessageThread> ftByStartsWith = new ArrayList<>();
                    List<MessageThread> ftByContains = new ArrayList<>();
                    // Names are matched case-insensitively with the default locale, the same
                    // lowering that publishResults applies to searchString.
                    for ( MessageThread m: threadList ) {
                        String threadName = m.getThreadName() != null ? m.getThreadName() : "";
                        // A thread with a null name is treated as having an empty name.
                        int startsWithPosition = threadName.toLowerCase().indexOf(chatSearched);
                        // Example: for query "ra", "Rahim" (index 0) goes in the first group and
                        // "Sara" (index 2) in the second. Names without the query, at index -1,
                        // are dropped.
                        if ( startsWithPosition == 0 ) ftByStartsWith.add(m);
                        else if ( startsWithPosition > 0 ) ftByContains.add(m);
                    }
                    // Prefix matches come first and substring matches after them, each group
                    // keeping threadList order.
                    ftByStartsWith.addAll(ftByContains);
                    filtered = ftByStartsWith;
                } else {
                    filtered = threadList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filtered;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                searchString = (charSequence != null && !U.isEmpty(charSequence.toString()))
                        ? charSequence.toString().toLowerCase() : "";
                // Replaces the shown list, then redraws every row, so each name is highlighted
                // again with the new searchString.
                threadListFiltered = (ArrayList<MessageThread>) filterResults.values;
                notifyDataSetChanged();
                // Called after notifyDataSetChanged, so the listener sees the new item count.
                messageFilteredListener.onMessageFiltered();
                Lg.d(TAG,"called onMessageFiltered");
            }
        };
    }

    /**
     * Holder for the loading row; it inflates item_loading and adds nothing beyond the isProgress
     * flag.
     */
    public class ProgressHolder extends  MsgThreadViewHolder {
        ProgressHolder(View v, boolean isProgress) { super(v, isProgress); }
        protected void clear() { }
    }

    /**
     * Looks up every row view once at creation; onBindViewHolder and the helper methods write to
     * these fields directly.
     */
    public class MsgThreadViewHolder extends RecyclerView.ViewHolder {
        public TextView threadName, isOnline, onlineAgo, message, unread, time;
        public ImageView threadThumbnail, ivSticker;
        public boolean isProgress = false;
        MsgThreadViewHolder(View view, boolean isProgress) {
            super(view);
            this.isProgress = isProgress;
            threadName = view.findViewById(R.id.threadName);
            message = view.findViewById(R.id.msgContent);
            threadThumbnail = view.findViewById(R.id.thumbnail);
            isOnline = view.findViewById(R.id.isOnline);
            onlineAgo = view.findViewById(R.id.onlineAgo);
            unread = view.findViewById(R.id.unread);
            time = view.findViewById(R.id.time);
            ivSticker = view.findViewById(R.id.ivStickerThread);
        }
    }

    public void addLoading() {
        isLoaderVisible = true;
    }

    public void removeLoading() {
        isLoaderVisible = false;
    }

    /**
     * Gets the thread of a tapped row.
     */
    public interface MessageThreadAdapterListener {
        void onMessageItemSelected(MessageThread message);
    }

    /**
     * Called on the UI thread after each filter result has been published.
     */
    public interface MessageFiltered {
        void onMessageFiltered();
    }
}
