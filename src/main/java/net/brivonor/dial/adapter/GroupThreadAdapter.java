package net.brivonor.dial.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jalrilin.ducommcore.db.GroupThread;
import com.jalrilin.ducommcore.utils.D;
import com.jalrilin.ducommcore.utils.Lg;
import com.jalrilin.ducommcore.utils.P;
import com.jalrilin.ducommcore.utils.U;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brivonor.dial.R;
import net.brivonor.dial.fragment.contact_async_thead_pool.AsyncTaskEx;
import net.brivonor.dial.helpers.ThreadHelper;
import net.brivonor.dial.viewmodel.NavigationViewModel;

/**
 * Lists group threads with an optional loading row at the end and a name filter. It shares its
 * list reference with the caller, as CallHistoryAdapter does.
 */
@Deprecated
public class GroupThreadAdapter extends RecyclerView.Adapter<GroupThreadAdapter.MyViewHolder> implements Filterable {

    /**
     * Named after GroupThread, so log lines carry the model's class name rather than this
     * adapter's.
     */
    private String TAG = GroupThread.class.getSimpleName();

    private Context context;
    private GroupAdapterListener listener;
    private List<GroupThread> groupThreadList;
    private List<GroupThread> groupThreadListFiltered;
    private String myUserName;
    private PhoneNumberUtil phoneUtil;
    // default group picture, shown when the thread image url is invalid
    private Drawable noPPDrawable;
    private String searchString = "";
    private boolean isLoaderVisible = false;

    /**
     * These values are what getItemViewType returns and onCreateViewHolder switches on.
     */
    private static final int VIEW_TYPE_NORMAL = 1;
    private static final int VIEW_TYPE_LOADING = 0;


    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView threadName, message, unread, time, isOnline;
        ImageView threadThumbnail;
        ImageView ivSticker;
        AsyncTaskEx<Void, Void, Bitmap> updateTask;

        MyViewHolder(View view, boolean islayoutForProgress) {
            super(view);
            threadName = view.findViewById(R.id.threadName);
            message = view.findViewById(R.id.msgContent);
            threadThumbnail = view.findViewById(R.id.thumbnail);
            isOnline = view.findViewById(R.id.isOnline);
            unread = view.findViewById(R.id.unread);
            time = view.findViewById(R.id.time);
            ivSticker = view.findViewById(R.id.ivStickerThread);

            view.setOnClickListener(view1 -> {
                try {
                    // A click during removal gives position -1, and get(-1) throws
                    // IndexOutOfBoundsException. That is caught here and shown as a toast instead
                    // of crashing.
                    listener.onGroupSelected(groupThreadListFiltered.get(getAdapterPosition()));
                } catch (Exception e) {
                    Lg.e(TAG, "Group thread picking exception", e);
                    D.showToastShort(context, "Sorry!\nCannot open this group thread now.");
                }
            });
        }
    }

    /**
     * Reuses MyViewHolder's view lookups on the loading layout. Views missing there come back
     * null, which is harmless only because bind returns early for loading items.
     */
    public class ProgressHolder extends MyViewHolder {

        ProgressHolder(View itemView, boolean islayoutForProgress) {
            super(itemView, islayoutForProgress);
        }

        protected void clear() {
        }

    }

    public GroupThreadAdapter(Context context, List<GroupThread> groupThreadList, GroupAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        this.groupThreadList = groupThreadList;
        this.groupThreadListFiltered = groupThreadList;
        noPPDrawable = ContextCompat.getDrawable(context, R.drawable.group);
        this.phoneUtil = PhoneNumberUtil.createInstance(context);
        myUserName = P.getUserName(context);
    }

    @Override
    public int getItemViewType(int position) {
        // Only an item flagged as loading that is also the last one in the shown list gets the
        // loading layout.
        if (groupThreadListFiltered.get(position).getIsLoading() && position == groupThreadListFiltered.size() - 1) {
            return VIEW_TYPE_LOADING;
        } else {
            return VIEW_TYPE_NORMAL;
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_NORMAL) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.msg_thread_row_item, parent, false);

            return new MyViewHolder(itemView, false);
        } else {
            View itemViewLoading = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_loading, parent, false);

            return new ProgressHolder(itemViewLoading, true);
        }
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        GroupThread groupThread = groupThreadListFiltered.get(position);

        // Loading rows get no binding, so this return must come before any name, text or image
        // work.
        if (groupThread.getIsLoading()) {
            return;
        }

        String actualGrpName = ThreadHelper.getRealGroupName(groupThread.getThreadName(), groupThread.getJaUserNameStr(), phoneUtil);
        holder.threadName.setText(actualGrpName);

        // highlight the searched text inside the group name
        String displayNames = (actualGrpName != null) ? actualGrpName.toLowerCase(Locale.getDefault()) : "";
        // The rule is the same as in CallHistoryAdapter: an empty search gives a zero-length span,
        // and only the first match is coloured.
        if (displayNames.contains(searchString)) {
            Lg.e(TAG, displayNames + " contains: " + searchString);
            int startIndex = displayNames.indexOf(searchString);
            int stopIndex = startIndex + searchString.length();
            Spannable WordtoSpan = Spannable.Factory.getInstance().newSpannable(holder.threadName.getText());
            WordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), startIndex, stopIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.threadName.setText(WordtoSpan, TextView.BufferType.SPANNABLE);
        }

        CharSequence timeElapsed = U.getTimeElapsedAfter(groupThread.getTimeStamp());
        holder.time.setText(timeElapsed);

        setMessageView(groupThread.getContent(), groupThread.getContentType(), groupThread.getIsContentDeleted(),
                holder.message, holder.ivSticker);

        // Read state is applied after the name highlight and changes only typeface, so the red
        // span stays.
        configReadStatus(groupThread.getUnread(), holder.threadName, holder.message, holder.unread);

        configUserPicture(holder.threadThumbnail, groupThread);
    }

    private void configUserPicture(ImageView profilePic, GroupThread threadGroupContainer) {
        String imageUrl = threadGroupContainer.getThreadImage();
        // A valid address is circle-cropped with no placeholder or error image. Anything else gets
        // the shared drawable loaded once in the constructor.
        boolean isUrlValid = U.isValidUrl(imageUrl);

        if (isUrlValid) {
            Glide.with(context).load(imageUrl)
                .apply(RequestOptions.circleCropTransform())
                .into(profilePic);
        } else {
            // show default image
            profilePic.setImageDrawable(noPPDrawable);
        }
    }

    private void configReadStatus(int unread, TextView threadName, TextView jaMessage, TextView unreadMsg) {
        // detect if user has read any message(s) in this thread.
        if (unread < 1) {
            unreadMsg.setVisibility(View.GONE);
            // message is read
            threadName.setTypeface(null, Typeface.NORMAL);
            jaMessage.setTypeface(null, Typeface.NORMAL);
            int grey = context.getResources().getColor(R.color.contact_number);
            jaMessage.setTextColor(grey);
        } else {
            // message is unread
            unreadMsg.setVisibility(View.VISIBLE);
            // fill unread badge with number of unread message
            unreadMsg.setText(U.get2LetterFormattedCount(unread));
            unreadMsg.setTypeface(null, Typeface.BOLD);
            threadName.setTypeface(null, Typeface.BOLD);
            jaMessage.setTypeface(null, Typeface.BOLD);
            int black = context.getResources().getColor(R.color.black);
            jaMessage.setTextColor(black);
        }
    }

    private void setMessageView(String content, String contentType, boolean isDeleted, TextView jaMessage, ImageView stickerImage) {
        Lg.d(TAG, "ContentType: " + contentType + " Content: " + content);
        // Set when the callback below falls back to the "sent a sticker" text.
        final boolean[] fellBack = {false};

        // stickerData holds the image address, pack id and sticker id. A valid address is stored
        // for that pack and sticker, and an invalid one is replaced from that store. If there is
        // still no valid address, the sticker is hidden and text stands in.
        String msgContent = U.parseContentMsg(myUserName, content, contentType, false, phoneUtil, stickerData -> {
            String stickerImgUrl = stickerData[0];
            String packId = stickerData[1];
            String stickerId = stickerData[2];
            if (!U.isValidUrl(stickerImgUrl)) {
                stickerImgUrl = NavigationViewModel.getStickerUrl(packId, stickerId);
            } else {
                NavigationViewModel.putStickerUrl(packId, stickerId, stickerImgUrl);
            }

            if (U.isValidUrl(stickerImgUrl)) {
                if (stickerImage.getVisibility() != View.VISIBLE) {
                    stickerImage.setVisibility(View.VISIBLE);
                }
                Glide.with(context)
                        .load(stickerImgUrl)
                        .into(stickerImage);

            } else {
                if (stickerImage.getVisibility() != View.GONE) {
                    stickerImage.setVisibility(View.GONE);
                }
                jaMessage.setText("sent a sticker");
                fellBack[0] = true;
            }
        });

        // An empty parsed text is taken to mean sticker content: the sticker view is shown and the
        // text cleared, unless the callback already fell back to text. Any other text hides the
        // sticker view.
        boolean noValidContent = U.isEmpty(msgContent);
        if (!fellBack[0]) {
            int displayVisibility = noValidContent ? View.VISIBLE : View.GONE;
            stickerImage.setVisibility(displayVisibility);
            String contentTemp = noValidContent ? "" : msgContent;
            jaMessage.setText(contentTemp);
        }

        // Set last so the deleted label wins over any parsed content.
        if (isDeleted) {
            jaMessage.setText(context.getResources().getString(R.string.deleted));
        }
    }

    @Override
    public int getItemCount() {
        return groupThreadListFiltered.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                // This mirrors CallHistoryAdapter's filter: an empty query restores the full list
                // by reference, and otherwise prefix matches come before substring matches.
                // Filter runs this on a worker thread, so the list and searchString that
                // onBindViewHolder reads are set in publishResults.
                List<GroupThread> filtered;
                if (charSequence == null || U.isEmpty(charSequence.toString())) {
                    filtered = groupThreadList;
                } else {
                    String searchString = charSequence.toString().toLowerCase();

                    final List<GroupThread> startsWithList = new ArrayList<>();
                    final List<GroupThread> containsList = new ArrayList<>();
                    for (final GroupThread grp : groupThreadList) {
                        // A group with a null name is treated as having an empty name.
                        String threadName = grp.getThreadName() != null ? grp.getThreadName() : "";
                        int pos = threadName.toLowerCase().indexOf(searchString);
                        if (pos == 0) { // indexOf returns 0 if a match is found at 1st index.
                            startsWithList.add(grp);
                        } else if (pos > 0) {
                            containsList.add(grp);
                        }
                    }
                    startsWithList.addAll(containsList);

                    filtered = startsWithList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filtered;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                searchString = (charSequence != null && !U.isEmpty(charSequence.toString()))
                        ? charSequence.toString().toLowerCase() : "";
                groupThreadListFiltered = (ArrayList<GroupThread>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Only records the flag. No items are added or removed and no change is notified.
     */
    public void addLoading() {
        isLoaderVisible = true;
    }

    public void removeLoading() {
        isLoaderVisible = false;
    }

    public interface GroupAdapterListener {
        void onGroupSelected(GroupThread grpName);
    }

    public interface MessageFiltered {
        void onMessageFiltered();
    }

}
