/*
 * Turns a thread's chat messages into RecyclerView rows, with a separate layout for each message
 * kind and for whether the sender is the signed-in user. getItemViewType maps a message's type
 * string and sender to a MessageViews code. onCreateViewHolder inflates the holder for that code,
 * and onBindViewHolder switches on the same type string to a setup method that fills the row.
 * Every row reads from chatListFiltered, which getFilter swaps between the full list and a subset
 * matched on content. Long presses start one of three ActionMode callbacks that share
 * selectedMsgPos and isActionModeVisible. Their menu items run copy, edit and delete flows that
 * call ChatApis, update the local database and redraw the list.
 */
package net.brivonor.dial.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.jalrilin.ducommcore.apis.ChatApis;
import com.jalrilin.ducommcore.callback.GenericCallbacks;
import com.jalrilin.ducommcore.db.ChatMessage;
import com.jalrilin.ducommcore.db.DatabaseManager;
import com.jalrilin.ducommcore.eventbus.GroupThreadListEvent;
import com.jalrilin.ducommcore.eventbus.MessageThreadListEvent;
import com.jalrilin.ducommcore.utils.C;
import com.jalrilin.ducommcore.utils.D;
import com.jalrilin.ducommcore.utils.Lg;
import com.jalrilin.ducommcore.utils.U;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.brivonor.dial.R;
import net.brivonor.dial.activity.ZoomableImageActivity;
import net.brivonor.dial.apis.FileTransactor;
import net.brivonor.dial.helpers.PermissionManager;
import net.brivonor.dial.helpers.ThreadHelper;
import net.brivonor.dial.viewmodel.NavigationViewModel;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides binding rows, the adapter keeps the action-mode state for the screen and builds the
 * search filter. Holders read positions against chatListFiltered, so every index handed to the
 * edit, delete and copy helpers refers to the filtered list, not the full one.
 */
public class MsgAdapter extends RecyclerViewAdapterThd<ChatMessage> implements Filterable {

    static String TAG = MsgAdapter.class.getSimpleName();
    /**
     * The host activity. Glide loads, dialogs and startActivity calls all go through it, and
     * showMessageActionPopUp casts it back to AppCompatActivity to start support action modes. The
     * constructor's parameter type makes that cast hold.
     */
    Activity context;
    /**
     * The complete message list given to the constructor. The filter searches it and restores it
     * when the query is empty.
     */
    private List<ChatMessage> chatList;
    /**
     * The list the rows are drawn from. The constructor points it at the same object as chatList,
     * so the two alias each other until a non-empty filter query replaces it with a new list.
     */
    private List<ChatMessage> chatListFiltered;
    private String myUsername;
    /**
     * A reference time. For a status-0 message, showMessageStatus compares the message's timestamp
     * with it to choose among three icons.
     */
    private long lastSeenTime;
    private DownloadManager downloadManager;
    /**
     * Gets the message of a location row when the row itself is tapped.
     */
    private MsgAdapterListener listener;
    private ActionBar actionBar;
    /**
     * The mode most recently returned by startSupportActionMode. Holders and
     * showMessageActionPopUp call finish on it while isActionModeVisible is true, and
     * getActionMode hands it to callers.
     */
    ActionMode actionMode;
    /**
     * Static, so the first adapter constructed reads the key from resources and every later
     * instance reuses it. getStaticMapURL appends it to each map request.
     */
    private static String GMAP_API_KEY = null;
    private PhoneNumberUtil phoneUtil;
    /**
     * The index in chatListFiltered of the message that was long-pressed, or -1 when none is
     * pending. A long press sets it, and the action-mode callbacks read it and reset it after
     * handling a menu item.
     */
    private int selectedMsgPos = -1;
    /**
     * Set to true in each callback's onCreateActionMode and to false in onDestroyActionMode. It
     * guards every actionMode.finish() call, so finish only runs on a mode that is still open.
     */
    private boolean isActionModeVisible = false;
    /**
     * Compared with "oneToOne" throughout. In that case, sender names and "Seen by" lines are
     * hidden, because only two people are in the thread.
     */
    private String threadType = "null";

    public MsgAdapter(
            final AppCompatActivity context,
            final ArrayList<ChatMessage> chatList,
            final String myUsername,
            final long lastSeenTime,
            MsgAdapterListener listener,
            final String threadType
    ) {
        // The same ArrayList goes to the base class, so getItem in the holders and the chatList
        // field start out backed by one object.
        super(chatList);
        this.context = context;
        this.listener = listener;
        this.chatList = chatList;
        // Both fields hold one reference. Changes made through chatList show in the rows until a
        // filter query assigns a separate list.
        this.chatListFiltered = chatList;
        this.myUsername = myUsername;
        this.lastSeenTime = lastSeenTime;
        // Kept for FileTransactor.queueDownload when a file row's type label is tapped.
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        actionBar = context.getSupportActionBar();
        actionMode = null;
        // One phone-number helper per adapter, handed to ThreadHelper each time a display name is
        // resolved.
        phoneUtil = PhoneNumberUtil.createInstance(context);
        this.threadType = threadType;

        // Loaded lazily because the string resource needs a Context, which the static field cannot
        // get at class-load time.
        if (GMAP_API_KEY == null) GMAP_API_KEY = context.getString(R.string.map_api_key);
    }

    /**
     * Builds a 600x450 static map request with one marker. The marker label is the first character
     * of name, so an empty name is swapped for "Dial" before charAt(0) runs. %7C is the
     * URL-encoded pipe that separates marker parts. Example: name "Cafe", lat 1.5, lang 2.5 gives
     * ...markers=color:0x044fa2%7Clabel:C%7C1.5,2.5&key= followed by the key.
     */
    private static String getStaticMapURL(String name, double lat, double lang) {
        if (U.isEmpty(name)) name = "Dial";
        return "https://maps.googleapis.com/maps/api/staticmap?size=600x450&markers=color:0x044fa2%7Clabel:" + name.charAt(0) + "%7C" + lat + "," + lang + "&key=" + GMAP_API_KEY;
    }

    /**
     * Assembles an HTML card as a string and hands it to U.getHTMLStr. The heading is always
     * present and links the name to URL. Phone, website and address lines are added only when
     * U.notEmpty passes. Rating is added only above 0 and price level only above 0, so a place
     * with rating 4.5 and level 0 gets a Rating line and no price line. The phone becomes a tel:
     * link, so tapping it opens a dialer when the TextView has a link movement method.
     */
    private static Spanned getLocationHtmlAsText(String name, String address, String URL, String phone, int level, float rating) {
        String s = "<h3><a href=\"" + URL + "\">" + name + "</a></h3>";
        if (U.notEmpty(phone)) s += "<span><u><b>Phone:</b></u> <a href=\"tel:" + phone + "\">" + phone + "</a></span><br/>";
        if (U.notEmpty(URL)) s += "<span><u><b>Website:</b></u> <a href=\"" + URL + "\">" + URL + "</a></span><br/>";
        if (U.notEmpty(address)) s += "<span><u><b>Address:</b></u> " + address + "</span><br/>";
        if (rating > 0f) s += "<span><u><b>Rating:</b></u> " + rating + "</span><br/>";
        if (level > 0) s += "<span><u><b>Level of Price:</b></u> " + level + "</span><br/>";
        return U.getHTMLStr(s);
    }

    /**
     * Fills a TextView from a location message's JSON content through getLocationHtmlAsText. When
     * setLinkColorText is true, links are drawn green. Content that is not valid JSON turns the
     * text red and shows a fixed invalid-location notice instead.
     */
    private static void setLocationHtmlAsText(TextView tvMSg, String content, boolean setLinkColorText) {
        try {
            JSONObject json = new JSONObject(content);
            String name = U.getStringJ(json, "name");
            String address = U.getStringJ(json, "address");
            // The website lookup gets a default argument, unlike the other lookups, so the heading
            // link built from URL has a value to point at.
            String URL = U.getStringJ(json, "website", "https://company.example/");
            String phone = U.getStringJ(json, "phone");

            int level = U.getIntJ(json, "price");
            float rating = (float) U.getDoubleJ(json, "rating");

            if (setLinkColorText) tvMSg.setLinkTextColor(Color.GREEN);
            tvMSg.setText(MsgAdapter.getLocationHtmlAsText(name, address, URL, phone, level, rating));
        } catch (JSONException e) {
            e.printStackTrace();
            // Red text marks the placeholder that replaces content that could not be parsed.
            tvMSg.setTextColor(Color.RED);
            tvMSg.setText("\t[Invalid Location Shared]\t");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case MessageViews.INVALID_ME:
                return new InvalidMsgViewHolder(
                        inflater.inflate(R.layout.msg_invalid_item_me, parent, false), viewType
                );
            case MessageViews.INVALID_YOU:
                return new InvalidMsgViewHolder(
                        inflater.inflate(R.layout.msg_invalid_item_you, parent, false), viewType
                );
            case MessageViews.TEXT_ME:
                return new TextViewHolder(
                        inflater.inflate(R.layout.msg_text_item_me, parent, false), viewType
                );
            case MessageViews.TEXT_YOU:
                return new TextViewHolder(
                        inflater.inflate(R.layout.msg_text_item_you, parent, false), viewType
                );
            case MessageViews.STICKER_ME:
                return new StickerViewHolder(
                        inflater.inflate(R.layout.msg_sticker_item_me, parent, false), viewType
                );
            case MessageViews.STICKER_YOU:
                return new StickerViewHolder(
                        inflater.inflate(R.layout.msg_sticker_item_you, parent, false), viewType
                );
            case MessageViews.IMAGE_ME:
                return new ImageViewHolder(
                        inflater.inflate(R.layout.msg_image_item_me, parent, false), viewType
                );
            case MessageViews.IMAGE_YOU:
                return new ImageViewHolder(
                        inflater.inflate(R.layout.msg_image_item_you, parent, false), viewType
                );
            case MessageViews.AUDIO_ME:
            case MessageViews.VIDEO_ME:
            case MessageViews.FILE_ME:
                return new FileViewHolder(
                        inflater.inflate(R.layout.msg_file_item_me, parent, false), viewType
                );
            case MessageViews.AUDIO_YOU:
            case MessageViews.VIDEO_YOU:
            case MessageViews.FILE_YOU:
                return new FileViewHolder(
                        inflater.inflate(R.layout.msg_file_item_you, parent, false), viewType
                );

            // Group notices, voice calls and call join, leave and end all render as one centred
            // event line, so both codes of each pair map to the same holder.
            case MessageViews.GROUP_CREATE_ME:
            case MessageViews.GROUP_CREATE_YOU:
            case MessageViews.VOICE_ME:
            case MessageViews.VOICE_YOU:
            case MessageViews.CALL_JOIN_ME:
            case MessageViews.CALL_JOIN_YOU:
            case MessageViews.CALL_LEAVE_ME:
            case MessageViews.CALL_LEAVE_YOU:
            case MessageViews.CALL_END_ME:
            case MessageViews.CALL_END_YOU:
                return new CallViewHolder(
                        inflater.inflate(R.layout.msg_call_item, parent, false)
                );

            case MessageViews.LOCATION_ME:
                return new LocationViewHolder(
                        inflater.inflate(R.layout.msg_location_item_me, parent, false), viewType
                );
            case MessageViews.LOCATION_YOU:
                return new LocationViewHolder(
                        inflater.inflate(R.layout.msg_location_item_you, parent, false), viewType
                );
        }
        // Reached only for codes with no case above. Such rows still get a valid holder, using the
        // own-side invalid-message layout.
        return new InvalidMsgViewHolder(
                inflater.inflate(R.layout.msg_invalid_item_me, parent, false), viewType
        );
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage msg = chatListFiltered.get(position);
        if (msg == null) return MessageViews.INVALID_YOU;

        String type = msg.type;
        // Deleted messages of any kind are drawn as text rows, matching the same override in
        // onBindViewHolder.
        if (msg.getIsDeleted()) type = "text";
        // A null type becomes "", so the string switch does not throw. "" has no case and lands in
        // default.
        if (type == null) type = "";
        boolean itsMe = msg.sender.equals(myUsername);
        // TEXT_YOU survives only for a "text" message from someone else. Every other case assigns
        // its own code.
        int v = MessageViews.TEXT_YOU;

        switch (type) {
            case "text":
                if (itsMe) v = MessageViews.TEXT_ME;
                break;
            case "image":
                v = MessageViews.IMAGE_YOU;
                if (itsMe) v = MessageViews.IMAGE_ME;
                break;
            case "audio":
            case "video":
            case "file":
                v = MessageViews.FILE_YOU;
                if (itsMe) v = MessageViews.FILE_ME;
                break;
            case "sticker":
                v = MessageViews.STICKER_YOU;
                if (itsMe) v = MessageViews.STICKER_ME;
                break;
            case "location":
                v = MessageViews.LOCATION_YOU;
                if (itsMe) v = MessageViews.LOCATION_ME;
                break;
            case "voice":
                v = MessageViews.VOICE_YOU;
                if (itsMe) v = MessageViews.VOICE_ME;
                break;
            // All six group-change notices share the GROUP_CREATE codes and so share the call
            // layout. Their wording is chosen later in parseContentMsg.
            case "groupCreate":
            case "groupRename":
            case "addToGroup":
            case "leaveGroup":
            case "removeFromGroup":
            case "groupPhotoUpdate":
                v = MessageViews.GROUP_CREATE_YOU;
                if (itsMe) v = MessageViews.GROUP_CREATE_ME;
                break;
            case "joinCall":
                v = MessageViews.CALL_JOIN_YOU;
                if (itsMe) v = MessageViews.CALL_JOIN_ME;
                break;
            case "leaveCall":
                v = MessageViews.CALL_LEAVE_YOU;
                if (itsMe) v = MessageViews.CALL_LEAVE_ME;
                break;
            case "endCall":
                v = MessageViews.CALL_END_YOU;
                if (itsMe) v = MessageViews.CALL_END_ME;
                break;
            // Unknown types get the invalid row, which offers a button instead of trying to render
            // the content.
            default:
                v = MessageViews.INVALID_YOU;
                if (itsMe) v = MessageViews.INVALID_ME;
                break;
        }

        return v;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ChatMessage msg = chatListFiltered.get(position);
        String msgType = msg.type;
        // Same override as in getItemViewType, so a deleted image or file is bound through the
        // text holder it was given.
        if (msg.getIsDeleted()) msgType = "text";
        if (U.isEmpty(msgType)) msgType = "text";

        switch (msgType) {
            case "text":
                setupTextMsgItem((TextViewHolder) holder, msg);
                break;
            case "image":
                setupImageItem((ImageViewHolder) holder, msg);
                break;
            case "audio":
            case "video":
            case "file":
                setupFileItem((FileViewHolder) holder, msg);
                break;
            case "sticker":
                setupStickerItem((StickerViewHolder) holder, msg);
                break;
            case "location":
                setupLocationMsgItem((LocationViewHolder) holder, msg);
                break;
            // Voice calls and every group and call event go to setupCallItem, in line with the
            // CallViewHolder that onCreateViewHolder made for them.
            case "voice":
            case "groupCreate":
            case "groupRename":
            case "addToGroup":
            case "leaveGroup":
            case "removeFromGroup":
            case "groupPhotoUpdate":
            case "joinCall":
            case "leaveCall":
            case "endCall":
                setupCallItem((CallViewHolder) holder, msg);
                break;
            // Types not listed reach setInvalidItem, which only fills the time, sender and seen-by
            // parts.
            default:
                setInvalidItem((InvalidMsgViewHolder) holder, msg);
                break;
        }

    }

    /**
     * Fills a location row in four stages: the bubble shape and selected state, the time, sender
     * or status details, and then the map thumbnail and its tap action. Coordinates come from the
     * message's JSON content. The defaults below are used when the content cannot be parsed.
     */
    private void setupLocationMsgItem(LocationViewHolder holder, ChatMessage msg) {
        String sender = msg.sender;
        int pos = holder.getAdapterPosition();
        boolean itsMe = sender.equals(myUsername);
        // same_past and same_next compare the sender with the neighbouring rows, guarded at both
        // ends of the list. Example: at position 3, with row 2 from the same sender and row 4 from
        // another, only same_past is true and getBgRes returns the "end" bubble.
        boolean same_past = pos > 0 && sender.equals(getItem(pos - 1).sender);
        boolean same_next = pos < getItemCount() - 1 && sender.equals(getItem(pos + 1).sender);
        int bg = getBgRes(itsMe, same_past, same_next);
        holder.vBg.setBackgroundResource(bg);
        final boolean selected = msg.getIsSelected();
        // The selected flag chosen by a tap on vBg drives the background drawable's selected
        // state.
        holder.vBg.setSelected(selected);
        long timeStamp = msg.getTimeStamp();
        holder.tvTime.setText(U.getTimeElapsedAfter(timeStamp));

        String name = "";
        // default coordinates used when the content has none
        double lat = 23.8374300,
                lang = 90.3650374;
        // For own messages, ivUserStatus shows the delivery or read status icon. For others, the
        // same view shows the sender's photo, so the view's meaning depends on the side.
        if (itsMe) {
            // Message Status
            showMessageStatus(holder.ivUserStatus, msg);
            if (threadType.equals("oneToOne"))
                holder.tvLastSeenBy.setVisibility(View.GONE);
            else {
                String lastSeenBy = msg.getLastSeenByCache();
                setSeenBy(holder.tvLastSeenBy, lastSeenBy);
            }
        } else {
            // Sender Photo
            String username1 = sender;
            // The name is always resolved, but it is shown only outside one-to-one threads.
            String displayName = ThreadHelper.getRealThreadName(username1, "null",phoneUtil);
            if (threadType.equals("oneToOne"))
                holder.tvDisplayName.setVisibility(View.GONE);
            else {
                holder.tvDisplayName.setText(displayName);
                holder.tvDisplayName.setVisibility(View.VISIBLE);
            }

            String image = ThreadHelper.getRealThreadImage(username1, "null");
            loadPP( image, holder.ivUserStatus);
        }

        // Parsing failures are only logged. The thumbnail is then not reloaded, and the click
        // handler still uses the default coordinates with an empty name.
        try {
            JSONObject json = new JSONObject(msg.content);
            name = U.getStringJ(json, "name");
            // lat and lang go in as the fallback arguments, so the defaults set above are what the
            // lookups are given for missing keys.
            lat = U.getDoubleJ(json, "latitude", lat);
            lang = U.getDoubleJ(json, "longitude", lang);

            String mapImageUrl = getStaticMapURL(name, lat, lang);
            Lg.d(TAG, "mapImageUrl: " + mapImageUrl);

            // DiskCacheStrategy.ALL caches both the downloaded and the transformed image, so
            // scrolling back to a map row does not request the static map again. guide_bg fills
            // the view while loading and on failure.
            Glide.with(context)
                    .load(mapImageUrl)
                    .apply(RequestOptions
                            .diskCacheStrategyOf(DiskCacheStrategy.ALL)
                            .error(R.drawable.guide_bg)
                            .placeholder(R.drawable.guide_bg)
                    )
                    .into(holder.ivMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Lambdas can only capture effectively final locals. lat, lang and name are reassigned
        // inside the try, so final copies are taken for the click handler.
        final double mlat = lat, mlang = lang;
        final String mname = name;
        // setOnClick
        holder.ivMap.setOnClickListener(view -> {
            Lg.d(TAG, "Location Map Image Clicked: " + "http://maps.google.com/maps?q=loc:" + mlat + "," + mlang +" ("+ mname +")");
            try {
                String query = "http://maps.google.com/maps?q=loc:" + mlat + "," + mlang + " (" + mname + ")";
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(query));
                // startActivity throws ActivityNotFoundException when nothing handles the intent.
                // The catch turns that into a log line instead of a crash.
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Lg.d(TAG, "Google Map Not Found");
            }
        });

    }

    /**
     * Event rows show only a time and one line of text with an icon, so no sender, status or
     * bubble logic runs here.
     */
    private void setupCallItem(CallViewHolder holder, ChatMessage msg) {
        long timeStamp = msg.getTimeStamp();
        holder.tvTime.setText(U.getTimeElapsedAfter(timeStamp));

        JSONObject json = null;
        try {
            // When content is not valid JSON, json stays null and is still passed on. Each JSON
            // lookup in parseContentMsg then receives null.
            json = new JSONObject(msg.content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // myUsername is passed as username, which is what lets parseContentMsg phrase an event as
        // "You ..." for the current user.
        parseContentMsg(myUsername, json, holder.tvType, holder.ivType, msg.type);
    }

    /**
     * Writes one sentence and one icon for an event message. In most branches the user named in
     * the JSON is compared with username to choose "You" wording over a display name from
     * ThreadHelper. Every lookup supplies a default string such as "An user" or "Group", and those
     * defaults end up in the sentence when a key is absent.
     */
    private void parseContentMsg(String username, JSONObject json, TextView tvType, ImageView ivType, String msgType) {
        String s = "";
        switch (msgType) {
            // Voice rows need no JSON, so a fixed label and icon are used.
            case "voice":
                s = "Voice Call";
                tvType.setText(s);
                ivType.setImageResource(R.drawable.ic_call_white_24dp);
                break;

            case "groupCreate":
                // Here the key is "creator". The rename, member and call branches read "user"
                // instead, and endCall reads "caller".
                String creatorName = U.getStringJ(json, "creator", "An user");
                if (username.equals(creatorName)) s = "You have created the group.";
                else s = ThreadHelper.getUserDisplayName(creatorName, phoneUtil) + " has created the group.";
                tvType.setText(s);

                ivType.setImageResource(R.drawable.ic_group_add_pri_24dp);
                break;
            case "groupRename":
                String renamer = U.getStringJ(json, "user", "An user");
                String oldName = U.getStringJ(json, "oldName", "Group");
                String newName = U.getStringJ(json, "newName", "Group");
                if (username.equals(renamer))
                    s = "You renamed group name" + oldName + " to " + newName;
                else
                    s = ThreadHelper.getUserDisplayName(renamer, phoneUtil) + " renamed group name " + oldName + " to " + newName;
                tvType.setText(s);
                ivType.setImageResource(R.drawable.ic_group_add_pri_24dp);
                break;
            // Joins the display names of the "added" array with ", " between entries but not after
            // the last. Example: added ["a","b"] from adder "x" yields "X added A, B", using the
            // resolved names. An element that JSONArray.get rejects is skipped and only logged.
            case "addToGroup":
                String adder = U.getStringJ(json, "user", "An user");
                String addersDuName = ThreadHelper.getUserDisplayName(adder, phoneUtil);
                JSONArray ja = U.getJSONArrayJ(json, "added");
                StringBuilder names = new StringBuilder();
                for (int i = 0; i < ja.length(); i++) {
                    try {
                        String username1 = (String) ja.get(i);
                        names.append(ThreadHelper.getUserDisplayName(username1, phoneUtil));
                        if (i < ja.length() - 1) names.append(", ");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Lg.d(TAG, adder + " Add members: " + ja);
                s = addersDuName + " added " + names;
                // Replaces the sentence built just above when the current user is the adder. Only
                // the subject changes, and the list of names stays the same.
                if (username.equals(adder)) s = "You added " + names;
                tvType.setText(s);
                ivType.setImageResource(R.drawable.ic_group_add_pri_24dp);
                break;
            case "leaveGroup":
                String leaverName = U.getStringJ(json, "user", "An user");
                String leaverDisplayName = ThreadHelper.getUserDisplayName(leaverName, phoneUtil);
                tvType.setText(leaverDisplayName + " leave from group");
                ivType.setImageResource(R.drawable.ic_group_add_pri_24dp);
                break;
            case "groupPhotoUpdate":
                String updater = U.getStringJ(json, "user", "An user");
                String updaterDUName = ThreadHelper.getUserDisplayName(updater, phoneUtil);
                tvType.setText(updaterDUName + " update group photo");
                ivType.setImageResource(R.drawable.ic_group_add_pri_24dp);
                break;

            case "joinCall":
                String callerJoined = U.getStringJ(json, "user", "An user");
                String joinerDUName = ThreadHelper.getUserDisplayName(callerJoined, phoneUtil);
                if (callerJoined.equals(username))
                    s = "You joined the call.";
                else
                    s = joinerDUName + " joined the call.";

                tvType.setText(s);
                ivType.setImageResource(R.drawable.ic_call_pri_24dp);
                break;
            case "leaveCall":
                String callerLeft = U.getStringJ(json, "user", "An user");
                String leftDUName = ThreadHelper.getUserDisplayName(callerLeft, phoneUtil);
                if (callerLeft.equals(username))
                    s = "You left the call.";
                else
                    s = leftDUName + " left the call.";
                tvType.setText(s);
                ivType.setImageResource(R.drawable.ic_call_missed_outgoing_pri_24dp);
                break;
            // Four outcomes from didConnect and whether the caller is the current user. Connected
            // and own gives "End of Call". Connected and another caller gives "End of Call with"
            // plus the caller's name. Not connected and own gives "Your call was missed". Not
            // connected and another caller gives "You missed a call". A missing didConnect is
            // given false as its default argument, so such calls count as missed.
            case "endCall":
                String caller = U.getStringJ(json, "caller", "An user");
                String callerDUName = ThreadHelper.getUserDisplayName(caller, phoneUtil);
                boolean itsMe = caller.equals(myUsername);
                boolean didConnect = U.getBooleanJ(json, "didConnect", false);
                Lg.d(TAG, "caller: " + caller + " myUserName " + myUsername);

                if (didConnect){
                    // The " with name" suffix is left out for the caller, since the current user
                    // started the call.
                    String s1 = itsMe?"":(" with "+callerDUName);
                    s = "End of Call" + s1;
                    tvType.setText(s);
                    ivType.setImageResource(R.drawable.ic_call_end_pri_24dp);
                }else {
                    if (itsMe) {
                        tvType.setText("Your call was missed");
                        ivType.setImageResource(R.drawable.ic_call_missed_outgoing_red_a200_24dp);
                    } else {
                        tvType.setText("You missed a call");
                        ivType.setImageResource(R.drawable.ic_call_missed_red_a200_24dp);
                    }
                }

                break;
        }
    }

    /**
     * Fills an audio, video or file row. Seen-by comes first for own messages. A deleted file
     * stops early with a "Deleted File" label. Otherwise the sender part, the time and a progress
     * indicator are set, the name, size and kind are read from the JSON content, and tapping the
     * kind label queues a download into the app directory.
     */
    private void setupFileItem(final FileViewHolder holder, final ChatMessage msg) {
        boolean itsMe = myUsername.equals(msg.sender);
        if (itsMe) {
            if (threadType.equals("oneToOne"))
                holder.tvLastSeenBy.setVisibility(View.GONE);
            else {
                String lastSeenBy = msg.getLastSeenByCache();
                setSeenBy(holder.tvLastSeenBy, lastSeenBy);
            }
        }
        // The early return skips the time, sender photo and download listener. Disabling clicks on
        // tvType keeps a deleted row from starting a download.
        if (msg.getIsDeleted()) {
            holder.tvName.setText("Deleted File");
            holder.tvDetails.setText("");
            holder.pbState.setVisibility(View.GONE);
            holder.ivState.setVisibility(View.GONE);
            if (itsMe)
                holder.tvLastSeenBy.setVisibility(View.GONE);
            holder.tvType.setClickable(false);
            return;
        }
        configCommonItems(holder.ivUser, holder.tvDisplayName, msg);
        long timeStamp = msg.getTimeStamp();
        holder.tvTime.setText(U.getTimeElapsedAfter(timeStamp));
        // The spinner shows only strictly between 0 and 100. Example: progress 0 shows the
        // download icon, 50 shows the spinner, and 100 shows the done icon.
        boolean loading = msg.progress > 0 && msg.progress < 100;
        holder.pbState.setVisibility(loading ? View.VISIBLE : View.GONE);
        holder.ivState.setVisibility(loading ? View.GONE : View.VISIBLE);
        // Below 1 shows the download arrow, anything else shows the done-all icon. This only
        // matters when the spinner is not showing, that is at 0 or 100 and above.
        holder.ivState.setImageResource(msg.progress < 1 ? R.drawable.ic_file_download_black_24dp : R.drawable.ic_done_all_primary_24dp);

        // Both labels keep these values when the content fails to parse, so the row still reads
        // sensibly.
        String name = "File";
        String details = "Unknown Size";
        try {
            JSONObject json = new JSONObject(msg.content);
            String fileKey = U.getStringJ(json, "key");
            name = U.getStringJ(json, "name", name);
            details = U.getFormattedSize(U.getLongJ(json, "size"));
            String mimeType = U.getStringJ(json, "mimeType");
            // With no mimeType in the JSON, the message type ("audio", "video" or "file") is used
            // instead. The prefix checks then match the plain type names as well as full MIME
            // strings. Example: "video/mp4" gives VIDEO, "application/pdf" gives FILE, and type
            // "audio" alone gives AUDIO.
            if (U.isEmpty(mimeType)) mimeType = msg.type;
            String type = "FILE";
            if (mimeType.startsWith("audio")) type = "AUDIO";
            else if (mimeType.startsWith("video")) type = "VIDEO";
            holder.tvType.setText(type);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        holder.tvName.setText(name);
        holder.tvDetails.setText(details);
        // The content is parsed again at tap time rather than captured at bind time, so the
        // download uses the message as it is when tapped. The download is queued only when the
        // built URL is valid and PermissionManager.requestSinglePermission returns true for
        // storage access. Otherwise nothing happens on that tap.
        holder.tvType.setOnClickListener(e -> {
            try {
                JSONObject json = new JSONObject(msg.content);
                String fileKey = U.getStringJ(json, "key");
                String fileUrl = U.concatForUrl(C.DEF_BUCKET_HEAD, fileKey);
                String fileName = U.getStringJ(json, "name", "File");
                String fileSize = U.getFormattedSize(U.getLongJ(json, "size"));
                if (U.isValidUrl(fileUrl) && PermissionManager.requestSinglePermission(
                        context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        0,
                        "Please grant storage permission to download this file."
                )) {
                    FileTransactor.queueDownload(
                            downloadManager,
                            fileUrl,
                            fileName,
                            fileSize,
                            C.APP_DIRECTORY.getAbsolutePath(),
                            baseFileName(fileName)
                    );
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        });
    }

    /**
     * Turns any path-like name into its last segment. Backslashes are first turned into slashes so
     * File.getName splits on both. Empty results and the dot entries fall back to "File".
     * Examples: "a\\b/c.pdf" gives "c.pdf", "../.." gives ".." and then "File", and null gives
     * "File".
     */
    private static String baseFileName(String name) {
        if (name == null) return "File";
        String base = new File(name.replace('\\', '/')).getName();
        if (base.isEmpty() || base.equals(".") || base.equals("..")) return "File";
        return base;
    }

    /**
     * Fills an image row. Seen-by, the sender part and the time are set before the deleted check,
     * so even deleted images keep them. The picture comes from a local file URI in the content
     * when one is usable. Otherwise it comes from the storage URL built from the content's key,
     * and a tap on it opens the zoom screen.
     */
    private void setupImageItem(final ImageViewHolder holder, final ChatMessage msg) {
        boolean itsMe = myUsername.equals(msg.sender);
        if (itsMe) {
            if (threadType.equals("oneToOne"))
                holder.tvLastSeenBy.setVisibility(View.GONE);
            else {
                String lastSeenBy = msg.getLastSeenByCache();
                setSeenBy(holder.tvLastSeenBy, lastSeenBy);
            }
        }
        configCommonItems(holder.ivUser, holder.tvDisplayName, msg);
        long timeStamp = msg.getTimeStamp();
        holder.tvTime.setText(U.getTimeElapsedAfter(timeStamp));
        // Deleted images show a fixed drawable and skip JSON parsing and the tap handler.
        if (msg.getIsDeleted()) {
            holder.ivImage.setImageResource(R.drawable.image_msg_deleted);
            return;
        }

        try {
            JSONObject json = new JSONObject(msg.content);
            // The local copy is tried first. When loadLocalImage returns true, the remote load and
            // the zoom listener below are both skipped.
            boolean imageSet = loadLocalImage(holder.ivImage, json);

            if (!imageSet) {
                String fileKey = U.getStringJ(json, "key");
                String fileUrl = U.concatForUrl(C.DEF_BUCKET_HEAD, fileKey);

                // Loads only when a key exists and the joined URL passes U.isValidUrl. Otherwise
                // guide_bg is shown. image_msg_na covers both a null model (fallback) and a failed
                // load (error).
                if (U.notEmpty(fileKey) && U.isValidUrl(fileUrl)) {
                    Glide.with(context)
                            .load(fileUrl)
                            .apply(RequestOptions
                                    .diskCacheStrategyOf(DiskCacheStrategy.ALL)
                                    .placeholder(R.drawable.image_msg_loading)
                                    .fallback(R.drawable.image_msg_na)
                                    .error(R.drawable.image_msg_na)
                            )
                            .into(holder.ivImage);
                } else {
                    holder.ivImage.setImageResource(R.drawable.guide_bg);
                }

                // setOnClick
                holder.ivImage.setOnClickListener(e -> {
                    // Checked again at tap time, because the message may have been deleted after
                    // this row was bound. A URL that fails U.isValidUrl gives a toast instead of
                    // opening ZoomableImageActivity with "_url".
                    if (msg.getIsDeleted())
                        D.showToastShort(context, "Message Deleted");
                    else if (!U.isValidUrl(fileUrl))
                        D.showToastShort(context, "Image can't be zoomed more.");
                    else {
                        Intent intent = new Intent(context, ZoomableImageActivity.class);
                        intent.putExtra("_url", fileUrl);
                        context.startActivity(intent);
                    }
                });

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows for unknown types show only the shared parts: seen-by for own messages, the sender's
     * photo and name or status for others, and the time. The holder's button handles the rest.
     */
    private void setInvalidItem(InvalidMsgViewHolder holder, ChatMessage msg) {
        boolean itsMe = myUsername.equals(msg.sender);
        if (itsMe) {
            if (threadType.equals("oneToOne"))
                holder.tvLastSeenBy.setVisibility(View.GONE);
            else {
                String lastSeenBy = msg.getLastSeenByCache();
                setSeenBy(holder.tvLastSeenBy, lastSeenBy);
            }
        }
        configCommonItems(holder.ivUser, holder.tvDisplayName, msg);
        long timeStamp = msg.getTimeStamp();
        holder.tvTime.setText(U.getTimeElapsedAfter(timeStamp));
    }

    /**
     * Fills a sticker row. Own messages show a status icon and seen-by, and others show a name and
     * photo. The image URL is then resolved in steps, and the deleted placeholder, the remote
     * sticker or a default icon is drawn.
     */
    private void setupStickerItem(final StickerViewHolder holder, ChatMessage msg) {
        if (myUsername.equals(msg.sender)) {
            showMessageStatus(holder.ivStatus, msg);
            if (threadType.equals("oneToOne"))
                holder.tvLastSeenBy.setVisibility(View.GONE);
            else {
                String lastSeenBy = msg.getLastSeenByCache();
                setSeenBy(holder.tvLastSeenBy, lastSeenBy);
            }
        } else {
            String username = msg.sender;
            String displayName = ThreadHelper.getRealThreadName(username, "null",phoneUtil);
            Lg.d(TAG, "sender username: " + username);
            if (threadType.equals("oneToOne"))
                holder.tvDisplayName.setVisibility(View.GONE);
            else {
                holder.tvDisplayName.setText(displayName);
                holder.tvDisplayName.setVisibility(View.VISIBLE);
            }

            String image = ThreadHelper.getRealThreadImage(username, "null");
            loadPP(image, holder.ivUser);
        }

        long timeStamp = msg.getTimeStamp();
        holder.tvTime.setText(U.getTimeElapsedAfter(timeStamp));
        String imgUrl = "";

        try {
            JSONObject json = new JSONObject(msg.content);
            String packId = U.getStringJ(json, "packId", "1");
            String stId = U.getStringJ(json, "stickerId", "1");
            // largeFile is read with the smallFile lookup as its default argument. A value that is
            // not yet a valid URL is treated as a path and prefixed with C.DEF_BUCKET_HEAD.
            // Example: "stickers/1/3.png" becomes the bucket head joined with that path.
            imgUrl = U.getStringJ(json, "largeFile", U.getStringJ(json, "smallFile"));
            if (!U.isValidUrl(imgUrl) && U.notEmpty(imgUrl))
                imgUrl = U.concatForUrl(C.DEF_BUCKET_HEAD, imgUrl);
            // When the content still yields no valid URL, NavigationViewModel is asked for one by
            // pack and sticker id. Any valid result, from the content or from there, is then
            // stored back with putStickerUrl for that pair.
            if (!U.isValidUrl(imgUrl)) imgUrl = NavigationViewModel.getStickerUrl(packId, stId);
            if (U.isValidUrl(imgUrl)) NavigationViewModel.putStickerUrl(packId, stId, imgUrl);
        } catch (JSONException e) {
            Lg.e("setupStickerItem", "Error with -> " + msg.toString(), e);
        }

        // Checked after URL resolution, so resolving a URL for a deleted sticker can still store
        // it under its pack and sticker id. The deleted drawable wins for display.
        if (msg.getIsDeleted())
            holder.ivSticker.setImageResource(R.drawable.sticker_deleted);
        else if (U.isValidUrl(imgUrl)) {
            Glide.with(context)
                    .load(imgUrl)
                    .apply(RequestOptions
                            .diskCacheStrategyOf(DiskCacheStrategy.ALL)
                            .error(R.drawable.ic_sticker)
                            .placeholder(R.drawable.ic_sticker)
                            .fallback(R.drawable.ic_sticker)
                    )
                    .into(holder.ivSticker);
        } else holder.ivSticker.setImageResource(R.drawable.ic_sticker);
    }

    /**
     * Fills a text row in a fixed order: bubble shape, selected state, text and colour, then the
     * edited indicator, then the deleted override, then status or sender details. A message that
     * was both edited and deleted ends with the deleted text, the grey or faded colour and the
     * delete icon, because that block runs last.
     */
    private void setupTextMsgItem(final TextViewHolder holder, ChatMessage msg) {
        final String sender = msg.sender;
        final String content = msg.getContent();
        long timeStamp = msg.getTimeStamp();
        int pos = holder.getAdapterPosition();

        boolean itsMe = sender.equals(myUsername);
        // Neighbour checks use getItem at the row's adapter position, guarded so positions 0 and
        // the last row never index past the list.
        boolean same_past = pos > 0 && sender.equals(getItem(pos - 1).sender);
        boolean same_next = pos < getItemCount() - 1 && sender.equals(getItem(pos + 1).sender);
        int bg = getBgRes(itsMe, same_past, same_next);
        holder.tvMsg.setBackgroundResource(bg);
        final boolean selected = msg.getIsSelected();
        // Reflects the selection flag the tvMsg click listener toggles. The bubble drawable can
        // then react through its selected state.
        holder.tvMsg.setSelected(selected);
        holder.tvMsg.setText(content);
        if (itsMe)
            holder.tvMsg.setTextColor(context.getResources().getColor(R.color.white));
        else
            holder.tvMsg.setTextColor(context.getResources().getColor(R.color.black));

        // Hidden first on every bind because holders are recycled. Only the edited and deleted
        // blocks make it visible again.
        holder.editDelete.setVisibility(View.GONE);
        holder.tvTime.setText(U.getTimeElapsedAfter(timeStamp));
        if (msg.getIsEdited()) {
            long editedAt = U.getTimeStampWithTimeZone(msg.getEditedAt());
            holder.tvTime.setText(U.getTimeElapsedAfter(timeStamp));
            if (itsMe)
                holder.editDelete.setImageResource(R.drawable.ic_edit_black_18dp);
            else
                holder.editDelete.setImageResource(R.drawable.ic_edit_black_18dp);

            holder.editDelete.setVisibility(View.VISIBLE);
        }
        // Replaces the shown text with the deleted string resource, whatever content the message
        // holds.
        if (msg.getIsDeleted()) {
            long deletedAt = U.getTimeStampWithTimeZone(msg.getDeletedAt());
            holder.tvMsg.setText(context.getResources().getString(R.string.deleted));
            if (itsMe) {
                holder.tvMsg.setTextColor(context.getResources().getColor(R.color.white_blurry));

                holder.editDelete.setImageResource(R.drawable.ic_delete_black_38persent_18dp);
            } else {
                holder.tvMsg.setTextColor(context.getResources().getColor(R.color.gray));
                holder.editDelete.setImageResource(R.drawable.ic_delete_black_38persent_18dp);
            }
            holder.editDelete.setVisibility(View.VISIBLE);
            holder.tvTime.setText(U.getTimeElapsedAfter(timeStamp));
        }

        // Own messages fill status and seen-by, which exist only in the "me" layout. Others fill
        // the name and thumbnail, which the "you" layout provides.
        if (itsMe) {
            // Message Status
            showMessageStatus(holder.status, msg);

            if (threadType.equals("oneToOne"))
                holder.tvLastSeenBy.setVisibility(View.GONE);
            else {
                String lastSeenBy = msg.getLastSeenByCache();
                setSeenBy(holder.tvLastSeenBy, lastSeenBy);
            }
        } else {
            // Sender Photo
            String username = sender;
            String displayName = ThreadHelper.getRealThreadName(username, "null",phoneUtil);
            Lg.d(TAG, "sender username: " + username);
            if (threadType.equals("oneToOne"))
                holder.tvDisplayName.setVisibility(View.GONE);
            else {
                holder.tvDisplayName.setText(displayName);
                holder.tvDisplayName.setVisibility(View.VISIBLE);
            }

            String image = ThreadHelper.getRealThreadImage(username, "null");
            loadPP( image, holder.thumbnail);
        }
    }


    /**
     * Chooses one of four bubble shapes per side from the two neighbour flags: alone, start of a
     * run (same_next only), middle (both) and end (same_past only). Example: an own message with
     * only same_past true gets chat_bg_me_end. Both flags are computed by the caller from adjacent
     * rows.
     */
    private int getBgRes(boolean itsMe, boolean same_past, boolean same_next) {
        int res = R.drawable.chat_bg_you_alone;
        if (itsMe) {
            res = R.drawable.chat_bg_me_alone;
            if (same_past && same_next) res = R.drawable.chat_bg_me_mid;
            else if (same_past) res = R.drawable.chat_bg_me_end;
            else if (same_next) res = R.drawable.chat_bg_me_st;
        } else {
            if (same_past && same_next) res = R.drawable.chat_bg_you_mid;
            else if (same_past) res = R.drawable.chat_bg_you_end;
            else if (same_next) res = R.drawable.chat_bg_you_st;
        }
        return res;
    }

    /**
     * Shared by the image, file and invalid rows. tvDisplayName is assigned only in "you" holders,
     * and it is touched only in the branch for a sender other than myUsername, the same test that
     * picked the "you" layout in getItemViewType.
     */
    private void configCommonItems(ImageView ivUser, TextView tvDisplayName, ChatMessage msg) {

        if (myUsername.equals(msg.sender)) {
            showMessageStatus(ivUser, msg);
        } else {
            String username = msg.sender;
            Lg.d(TAG, "sender username: " + username);
            String displayName = ThreadHelper.getRealThreadName(username, "null",phoneUtil);
            Lg.d(TAG, "sender displayName: " + username);
            if (threadType.equals("oneToOne"))
                tvDisplayName.setVisibility(View.GONE);
            else {
                tvDisplayName.setText(displayName);
                tvDisplayName.setVisibility(View.VISIBLE);
            }

            String image = ThreadHelper.getRealThreadImage(username, "null");
            loadPP(image, ivUser);
        }
    }

    private boolean loadLocalImage(ImageView iv, JSONObject json) {
        boolean loaded = false;
        try {
            Uri uri = Uri.parse(U.getStringJ(json, "uri", ""));
            if (uri != null && uri.isAbsolute()) {
                String path = uri.getPath();
                if (path != null) {
                    iv.setImageBitmap(BitmapFactory.decodeFile(new File(path).getPath()));
                    loaded = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loaded;
    }

    /**
     * Expects lastSeenBy to be a JSON array of usernames and shows their display names. Example:
     * ["a","b"] gives "Seen by A, B". An empty value hides the line. If parsing fails partway, the
     * names gathered so far are still shown. In one-to-one threads the line is always hidden.
     */
    private void setSeenBy(TextView tvLastSeenBy, String lastSeenBy) {
        if (threadType.equals("oneToOne"))
            tvLastSeenBy.setVisibility(View.GONE);
        else {
            StringBuilder seenByName = new StringBuilder("Seen by ");
            if (!U.isEmpty(lastSeenBy)) {
                try {
                    JSONArray ja = new JSONArray(lastSeenBy);
                    for (int i = 0; i < ja.length(); i++) {
                        String username = (String) ja.get(i);
                        seenByName.append(ThreadHelper.getRealThreadName(username, "null",phoneUtil));
                        if (i < ja.length() - 1) seenByName.append(", ");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                tvLastSeenBy.setText(seenByName);
                tvLastSeenBy.setVisibility(View.VISIBLE);
            } else {
                seenByName.append("no one");
                if (tvLastSeenBy != null) tvLastSeenBy.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Glide.with refuses a destroyed activity, so binds that arrive after the activity is gone
     * return early. A valid URL loads as a circular crop with the default user drawable as
     * placeholder and error. Anything else shows that drawable directly.
     */
    private void loadPP(String image, ImageView iv) {
        if (context.isDestroyed()) return;

        if (U.isValidUrl(image)) {
            Glide.with(context)
                    .load(image)
                    .apply(RequestOptions
                            .circleCropTransform()
                            .error(R.drawable.user)
                            .placeholder(R.drawable.user)
                    )
                    .into(iv);
        } else {
            iv.setImageResource(R.drawable.user);
        }
    }

    /**
     * Maps the message's numeric status to an icon in ivStatus. Status 6 hides the view, and every
     * other value shows it. Values 1 to 5 each use a fixed icon, except 3, which loads a user
     * photo. Values outside 0 to 6 leave whatever image the recycled view had.
     */
    private void showMessageStatus(final ImageView ivStatus, final ChatMessage msg) {
        int status = (int) msg.status;
        ivStatus.setVisibility(status == 6 ? View.GONE : View.VISIBLE);
        switch (status) {
            case 0:
                long stamp = msg.getTimeStamp();
                // Status 0 compares the message timestamp with lastSeenTime. Later messages show a
                // delivered or outline check depending on msg.delivered. Earlier ones get the
                // invisible icon. An exact match loads msg.image as a round photo.
                if (stamp > lastSeenTime) {
                    if (msg.delivered)
                        ivStatus.setImageResource(R.drawable.ic_check_circle_10dp);
                    else
                        ivStatus.setImageResource(R.drawable.ic_accept_circular_button_outline);
                } else if (stamp < lastSeenTime) {
                    ivStatus.setImageResource(R.drawable.ic_artboard_invisible);
                } else {
                    loadPP(msg.image, ivStatus);
                }
                break;
            case 1:
                ivStatus.setImageResource(R.drawable.ic_accept_circular_button_outline);
                break;

            case 2:
                ivStatus.setImageResource(R.drawable.ic_check_circle_10dp);
                break;

            case 3:
                //get last seen user,
                String lastSeen = msg.lastSeenBy;
                Lg.d(TAG, "lastSeen: " + lastSeen);
                // An empty lastSeenBy is replaced by the literal "null" before the image lookup,
                // matching the "null" placeholders passed to ThreadHelper elsewhere.
                loadPP(ThreadHelper.getRealThreadImage(U.isEmpty(lastSeen) ? "null" : lastSeen, "null"), ivStatus);
                break;

            case 4:
                ivStatus.setImageResource(R.drawable.ic_round_blank_circle_15dp);
                break;

            case 5:
                ivStatus.setImageResource(R.drawable.ic_error_red_a200_24dp);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // The count follows the filtered list, so positions from the RecyclerView index
        // chatListFiltered, not chatList.
        return chatListFiltered.size();
    }

    /**
     * Implemented by the host to react when a location row as a whole is tapped.
     */
    public interface MsgAdapterListener {
        void onContactSelected(ChatMessage contact);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                if (charString.isEmpty()) {
                    chatListFiltered = chatList;
                } else {
                    List<ChatMessage> filteredList = new ArrayList<>();
                    for (ChatMessage row : chatList) {

                        // case-insensitive match on the message content
                        if (row.getContent().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }
                    chatListFiltered = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = chatListFiltered;

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The cast holds for both paths: the empty query returns chatList, which the
                // constructor received as an ArrayList, and a match returns the ArrayList built
                // above. notifyDataSetChanged then redraws every row against the new list.
                chatListFiltered = (ArrayList<ChatMessage>) results.values;
                notifyDataSetChanged();

            }
        };
    }


    /**
     * Holds the views for one text row. Which view ids exist depends on the side: the "you" layout
     * has the sender name, and the "me" layout has status and seen-by. Fields for the other side
     * stay null, so bind code must only touch them for the matching sender.
     */
    public class TextViewHolder extends RecyclerView.ViewHolder {
        TextView tvMsg,
                tvTime,
                tvDisplayName,
                tvLastSeenBy;
        ImageView thumbnail,
                status,
                editDelete;


        TextViewHolder(View inflate, int viewType) {
            super(inflate);
            if (viewType == MessageViews.TEXT_YOU) {
                tvMsg = inflate.findViewById(R.id.name);
                tvTime = inflate.findViewById(R.id.msg_time_you);
                thumbnail = inflate.findViewById(R.id.thumbnail);
                editDelete = inflate.findViewById(R.id.iv_edit_delete);
                tvDisplayName = inflate.findViewById(R.id.tvDisplayName);
            } else {
                tvMsg = inflate.findViewById(R.id.name_me);
                tvTime = inflate.findViewById(R.id.msg_time_me);
                thumbnail = inflate.findViewById(R.id.thumbnail_me);
                status = inflate.findViewById(R.id.status_me);
                editDelete = inflate.findViewById(R.id.iv_edit_delete_me);
                tvLastSeenBy = inflate.findViewById(R.id.tvLastSeenBy);
            }
            // Needed for links inside the text to respond to taps. A plain TextView does not
            // dispatch clicks to link spans.
            tvMsg.setMovementMethod(LinkMovementMethod.getInstance());
            // A tap flips the selection based on the view's current selected state and stores it
            // on the message. notifyItemChanged then rebinds the row so setupTextMsgItem applies
            // the new state. An open action mode is closed, since a tap ends the long-press
            // context.
            tvMsg.setOnClickListener(e -> {
                int pos = getAdapterPosition();
                // NO_POSITION comes back while the row is being removed or the adapter is
                // recomputing, and getItem(-1) would throw.
                if (pos == RecyclerView.NO_POSITION) return;
                ChatMessage msg = getItem(pos);
                final boolean selected = !e.isSelected();
                msg.setIsSelected(selected);
                notifyItemChanged(pos);
                if (isActionModeVisible) {
                    actionMode.finish();
                }
            });
            tvMsg.setOnLongClickListener(e -> {
                        int pos = getAdapterPosition();
                        // The long-press index is checked against chatListFiltered because
                        // showMessageActionPopUp and the later menu actions index that list.
                        if (pos < 0 || pos >= chatListFiltered.size()) return false;
                        // Context menu here:
                        selectedMsgPos = pos;
                        if (isActionModeVisible) {
                            actionMode.finish();
                        }
                        return showMessageActionPopUp(e, chatListFiltered.get(pos), pos);
                    }
            );


        }
    }

    /**
     * Row for unrecognised message types. The side only decides whether tvDisplayName or
     * tvLastSeenBy is looked up. The button passes the activity to U.gotoPlayStorePage.
     */
    private class InvalidMsgViewHolder extends RecyclerView.ViewHolder {
        TextView tvTime,
                tvDisplayName,
                tvLastSeenBy;
        ImageView ivUser,
                ivStatus;

        InvalidMsgViewHolder(View inflate, int viewType) {
            super(inflate);
            ivUser = inflate.findViewById(R.id.ivUserInvalidMsg);
            ivStatus = inflate.findViewById(R.id.ivStatusInvalidMsg);
            tvTime = inflate.findViewById(R.id.tvTimeInvalidMsg);
            if (viewType == MessageViews.INVALID_YOU) tvDisplayName = inflate.findViewById(R.id.tvDisplayName);
            else if (viewType == MessageViews.INVALID_ME) tvLastSeenBy = inflate.findViewById(R.id.tvLastSeenBy);

            inflate.findViewById(R.id.btnInvalidMsg).setOnClickListener(e -> {
                U.gotoPlayStorePage(context);
            });

            // The whole row takes the long press, so own invalid messages still reach the
            // action-mode menu.
            inflate.setOnLongClickListener(e -> {
                        int pos = getAdapterPosition();
                        if (pos < 0 || pos >= chatListFiltered.size()) return false;
                        // Context menu here:
                        return showMessageActionPopUp(e, chatListFiltered.get(pos), pos);
                    }
            );
        }
    }


    /**
     * Sticker row views. The status icon is hidden from construction on the "you" side, because
     * stickers from others have no delivery status to show.
     */
    private class StickerViewHolder extends RecyclerView.ViewHolder {
        ImageView ivUser,
                ivSticker,
                ivStatus;
        TextView tvTime,
                tvDisplayName,
                tvLastSeenBy;

        StickerViewHolder(View inflate, int viewType) {
            super(inflate);
            ivUser = inflate.findViewById(R.id.ivUserStickerMsg);
            ivSticker = inflate.findViewById(R.id.ivStickerMsg);
            ivStatus = inflate.findViewById(R.id.ivStatusStickerMsg);
            tvTime = inflate.findViewById(R.id.tvTimeStickerMsg);
            ivStatus.setVisibility(viewType == MessageViews.STICKER_YOU ? View.GONE : View.VISIBLE);

            if (viewType == MessageViews.STICKER_YOU) tvDisplayName = inflate.findViewById(R.id.tvDisplayName);
            else if (viewType == MessageViews.STICKER_ME) tvLastSeenBy = inflate.findViewById(R.id.tvLastSeenBy);

            inflate.setOnLongClickListener(e -> {
                        int pos = getAdapterPosition();
                        if (pos < 0 || pos >= chatListFiltered.size()) return false;
                        // Context menu here:
                        return showMessageActionPopUp(e, chatListFiltered.get(pos), pos);
                    }
            );
        }
    }

    /**
     * One holder for audio, video and file rows. The side-specific fields are assigned only for
     * FILE_YOU and FILE_ME, the only file codes getItemViewType returns.
     */
    private class FileViewHolder extends RecyclerView.ViewHolder {
        ImageView ivUser,
                ivState;
        TextView tvType,
                tvName,
                tvDetails,
                tvTime,
                tvDisplayName,
                tvLastSeenBy;
        ProgressBar pbState;

        FileViewHolder(View inflate, int viewType) {
            super(inflate);
            tvType = inflate.findViewById(R.id.tvTypeFileMsg);
            tvName = inflate.findViewById(R.id.tvNameFileMsg);
            tvDetails = inflate.findViewById(R.id.tvDetailsFileMsg);
            tvTime = inflate.findViewById(R.id.tvTimeFileMsg);
            ivUser = inflate.findViewById(R.id.ivUserStatusFileMsg);
            ivState = inflate.findViewById(R.id.ivStateFileMsg);
            pbState = inflate.findViewById(R.id.pbFileMsg);

            if (viewType == MessageViews.FILE_YOU) tvDisplayName = inflate.findViewById(R.id.tvDisplayName);
            else if (viewType == MessageViews.FILE_ME) tvLastSeenBy = inflate.findViewById(R.id.tvLastSeenBy);

            inflate.setOnLongClickListener(e -> {
                        int pos = getAdapterPosition();
                        if (pos < 0 || pos >= chatListFiltered.size()) return false;
                        // Context menu here:
                        return showMessageActionPopUp(e, chatListFiltered.get(pos), pos);
                    }
            );
        }
    }

    /**
     * Image row views. Any code other than IMAGE_YOU is treated as the own side and gets
     * tvLastSeenBy.
     */
    private class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView ivUser,
                ivImage;
        TextView tvTime,
                tvDisplayName,
                tvLastSeenBy;

        ImageViewHolder(View inflate, int viewType) {
            super(inflate);
            ivUser = inflate.findViewById(R.id.ivUserStatusImgMsg);
            ivImage = inflate.findViewById(R.id.ivImgMsg);
            tvTime = inflate.findViewById(R.id.tvTimeImgMsg);
            if (viewType == MessageViews.IMAGE_YOU) tvDisplayName = inflate.findViewById(R.id.tvDisplayName);
            else tvLastSeenBy = inflate.findViewById(R.id.tvLastSeenBy);

            // The long press is attached to the image rather than the row, so pressing the time or
            // avatar area does not open the menu.
            ivImage.setOnLongClickListener(e -> {
                        int pos = getAdapterPosition();
                        if (pos < 0 || pos >= chatListFiltered.size()) return false;
                        // Context menu here:
                        return showMessageActionPopUp(e, chatListFiltered.get(pos), pos);
                    }
            );
        }
    }

    /**
     * Event rows have no sender, status or seen-by views, so the holder needs no view type.
     */
    private class CallViewHolder extends RecyclerView.ViewHolder {
        TextView tvType,
                tvTime;
        ImageView ivType;

        CallViewHolder(View inflate) {
            super(inflate);
            tvType = inflate.findViewById(R.id.tvTypeCallMsg);
            tvTime = inflate.findViewById(R.id.tvTimeCallMsg);
            ivType = inflate.findViewById(R.id.ivTypeCallMsg);
            inflate.setOnLongClickListener(e -> {
                        int pos = getAdapterPosition();
                        if (pos < 0 || pos >= chatListFiltered.size()) return false;
                        // Context menu here:
                        return showMessageActionPopUp(e, chatListFiltered.get(pos), pos);
                    }
            );
        }
    }

    /**
     * Location row views with three separate gestures. A tap on the bubble background toggles
     * selection like a text row. A tap elsewhere on the row passes the message to the listener. A
     * long press opens the action-mode menu.
     */
    public class LocationViewHolder extends RecyclerView.ViewHolder {
        TextView tvMsg,
                tvTime,
                tvDisplayName,
                tvLastSeenBy;
        ImageView ivMap, ivUserStatus;
        View vBg;


        LocationViewHolder(View inflate, int viewType) {
            super(inflate);
            tvMsg = inflate.findViewById(R.id.tvMsgLocMsg);
            tvTime = inflate.findViewById(R.id.tvTimeLocMsg);
            ivMap = inflate.findViewById(R.id.ivMapLocMsg);
            ivUserStatus = inflate.findViewById(R.id.ivUserStatusLocMsg);
            vBg = inflate.findViewById(R.id.vBgMsg);
            tvMsg.setMovementMethod(LinkMovementMethod.getInstance());
            if (viewType == MessageViews.LOCATION_YOU) tvDisplayName = inflate.findViewById(R.id.tvDisplayName);
            else if (viewType == MessageViews.LOCATION_ME) tvLastSeenBy = inflate.findViewById(R.id.tvLastSeenBy);

            // vBg consumes its own clicks, so a tap on the bubble toggles selection and does not
            // also reach the row's listener below.
            vBg.setOnClickListener(e -> {
                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                ChatMessage msg = getItem(pos);
                final boolean selected = !e.isSelected();
                msg.setIsSelected(selected);
                notifyItemChanged(pos);
                if (isActionModeVisible) {
                    actionMode.finish();
                }
            });
            // Finishing an open action mode before calling the listener keeps a stale menu from
            // acting on another selection.
            inflate.setOnClickListener(view -> {
                int post = getAdapterPosition();
                if (post == RecyclerView.NO_POSITION) return;
                if (isActionModeVisible) {
                    actionMode.finish();
                }
                // Contact Card Clicked
                listener.onContactSelected(chatListFiltered.get(post));
            });

            itemView.setOnLongClickListener(e -> {
                        int pos = getAdapterPosition();
                        if (pos < 0 || pos >= chatListFiltered.size()) return false;
                        // Context menu here:
                        return showMessageActionPopUp(e, chatListFiltered.get(pos), pos);
                    }
            );
        }
    }

    /**
     * Long-click entry point. It finishes any open action bar first, and ignores deleted messages.
     * Own non-text messages use ownNonTextActionModeCallback, own text uses ownTextActionModeCallback and other
     * people's text uses opponentTextActionModeCallback. Other people's non-text messages get no bar.
     * msg.type must not be null.
     */
    private boolean showMessageActionPopUp(View v, final ChatMessage msg, int pos) {
        // Recorded before the finish call on purpose. onDestroyActionMode only clears
        // isActionModeVisible and redraws, so the new position survives for the menu that opens
        // next.
        selectedMsgPos = pos;
        if (isActionModeVisible) {
            actionMode.finish();
        }
        // Returning false for deleted messages leaves the long press unconsumed and starts no
        // menu.
        if (msg.getIsDeleted()) return false;

        if (!msg.type.equals("text") && myUsername.equals(msg.sender)) {
            // startSupportActionMode returns the new mode, and storing it lets holders and later
            // long presses finish it while isActionModeVisible is set.
            actionMode = ((AppCompatActivity) context).startSupportActionMode(ownNonTextActionModeCallback);
            return true;
        }
        else if (msg.type.equals("text") && myUsername.equals(msg.sender)) {
            actionMode = ((AppCompatActivity) context).startSupportActionMode(ownTextActionModeCallback);
            return true;
        }
        else if (msg.type.equals("text") && !myUsername.equals(msg.sender)) {
            actionMode = ((AppCompatActivity) context).startSupportActionMode(opponentTextActionModeCallback);
            return true;
        }
        return false;
    }

    /**
     * Popup-window variant of the message menu, limited to the current user's messages. It shows
     * edit and delete buttons, hides edit when allowEdit is false, and dismisses itself before
     * running either action so the confirmation dialogs appear over the list rather than over the
     * popup.
     */
    private boolean showMessageActionPopUp(View anchor, final ChatMessage msg, int pos, boolean allowEdit) {
        if (!myUsername.equals(msg.sender)) return false;
        PopupWindow p = new PopupWindow(context);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's layout params are ignored. Width and height are
        // then set on the PopupWindow itself below.
        View popupView = layoutInflater.inflate(R.layout.pop_up_layout, null);
        LinearLayout linearLayout = (LinearLayout) popupView;


        View btnEdit = popupView.findViewById(R.id.btn_edit);
        View btnDelete = popupView.findViewById(R.id.btn_delete);
        if (!allowEdit) btnEdit.setVisibility(View.GONE);

        // Edit Click Handle
        btnEdit.setOnClickListener(btnEditView -> {
            p.dismiss();
            editMsg(msg, pos);
        });

        // Delete Click Handle
        btnDelete.setOnClickListener(btnDltView -> {
            p.dismiss();
            deleteMsg(msg, pos);
        });

        // Customized Pop Up Window:
        p.setFocusable(true);
        p.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        p.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setContentView(linearLayout);
        // Anchored to the window of the pressed view and placed at its bottom edge, full width.
        p.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        //Animation:
        p.setAnimationStyle(R.anim.bounce_effect);
        // PopupWindow.setElevation exists only from Lollipop (API 21) on, so older devices skip
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) p.setElevation(80);

        return true;
    }

    /**
     * Copies the raw content field. For non-text messages that is the JSON string stored in
     * content, not a readable label.
     */
    private void copyMsg(final ChatMessage msg, int pos) {
        U.copyToClipboard(context, msg.content);
    }

    /**
     * Opens a single-line text dialog pre-filled with the current content, with empty input not
     * allowed. On submit, it sends the new text with the thread id, timestamp, sender and sequence
     * id to ChatApis.editChatMessage. Success updates the local database and then the in-memory
     * message, and redraws. A failure is only logged, and the list keeps the old text.
     */
    private void editMsg(final ChatMessage msg, int pos) {
        MaterialDialog dialogForEditText = new MaterialDialog.Builder(context)
                .title("Edit Message")
                .input("", msg.content, false, (dialog, input) -> {

                    // Shows a progress bar only when the dialog was built with one, so the call is
                    // guarded against null.
                    if (dialog.getProgressBar() != null)
                        dialog.getProgressBar().setVisibility(View.VISIBLE);
                    final String editedMessage = dialog.getInputEditText().getText().toString();

                    // Edited Message
                    //  {threadId, timeStamp, content, sender}
                    ChatMessage chatMsg = chatListFiltered.get(pos);
                    // The message is fetched from chatListFiltered at submit time by the position
                    // captured when the dialog opened. Its identifying fields, not the text, tell
                    // the server which message to change.
                    String gThreadId = chatMsg.getThreadId();
                    String gSender = chatMsg.getSender();
                    long gTimeStamp = chatMsg.getTimeStamp();
                    long gSeqId = chatMsg.getSequenceId();
                    ChatApis.editChatMessage(context, gThreadId, gTimeStamp, gSender, gSeqId, editedMessage, new GenericCallbacks() {
                        @Override
                        public void onSuccess(Object... data) {
                            // The callback's data array is read by position: thread id, timestamp,
                            // sender, new content, edited flag and edit time. The casts throw if
                            // that order or those types change.
                            final String threadId = (String) data[0];
                            final long timeStamp_ = (long) data[1];
                            final String sender_ = (String) data[2];
                            final String content_ = (String) data[3];
                            final boolean isEdited = (boolean) data[4];
                            final String editedAt = (String) data[5];

                            // Message Updated LocalDB
                            DatabaseManager database = DatabaseManager.getInstance(context);
                            // The database is written before the in-memory message, so the stored
                            // copy already holds the edit when notifyDataSetChanged rebinds the
                            // row.
                            database.updateSingleMessage(
                                    threadId, timeStamp_, sender_, content_, isEdited, editedAt
                            );

                            // Message Updated View
                            chatMsg.setContent(content_);
                            chatMsg.setIsEdited(true);
                            chatMsg.setEditedAt(editedAt);

                            // show edited message indicator
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onError(String reason) {
                            Lg.d(TAG, "Error " + reason);
                        }
                    });
                })
                .theme(Theme.LIGHT)
                .positiveText("Update Message")
                .inputType(InputType.TYPE_CLASS_TEXT)
                .build();

        dialogForEditText.show();
    }

    /**
     * Asks for confirmation, then calls ChatApis.deleteChatMessage with the message's identifying
     * fields. On success, the message is soft-deleted in the local database, replaced in memory by
     * the deleted string with the deleted flag set, and the list is redrawn. Two events then tell
     * the one-to-one and group thread lists. The negative button only dismisses the dialog.
     */
    private void deleteMsg(final ChatMessage msg, int pos) {
        D.showDialog(
                context,
                "Confirm Delete",
                "If you delete this message no one will ever see this message again in this thread." +
                        "\n\nAre you sure to delete this message?",
                null,
                "DELETE FOREVER",
                "Cancel",
                dialog -> {
                    // Delete Pressed:
                    // {threadId, timeStamp, sender}
                    Lg.d(TAG, "Delete Pressed");
                    // The message is looked up when DELETE is pressed, by the position fixed when
                    // the menu was opened. seqId from it is also captured for the event posted
                    // later.
                    ChatMessage chatMsg1 = chatListFiltered.get(pos);
                    String threadId = chatMsg1.getThreadId();
                    String sender = chatMsg1.getSender();
                    long timeStamp = chatMsg1.getTimeStamp();
                    long seqId = chatMsg1.getSequenceId();
                    ChatApis.deleteChatMessage(context, threadId, timeStamp, sender, seqId, new GenericCallbacks() {
                        @Override
                        public void onSuccess(Object... data) {
                            Lg.d(TAG, "Delete Succeed");
                            // Positional results: thread id, timestamp, sender, deleted flag and
                            // deletion time, cast in that order.
                            final String threadId_ = (String) data[0];
                            final long timeStamp_ = (long) data[1];
                            final String sender_ = (String) data[2];
                            final boolean isDeleted = (boolean) data[3];
                            final String deletedAt = (String) data[4];
                            // The same resource string is written to the database and set on the
                            // in-memory message, and setupTextMsgItem shows it for deleted rows,
                            // so all three agree.
                            final String deletedMessageContent = context.getResources().getString(R.string.deleted);

                            // handle Delete..
                            DatabaseManager database = DatabaseManager.getInstance(context);
                            database.softDeleteSingleMessage(
                                    threadId_, timeStamp_, sender_, deletedMessageContent, isDeleted, deletedAt
                            );
                            // Delete Message from Thread
                            chatMsg1.setImage("null");
                            // The image field is set to "null" just before this, which makes
                            // showMessageStatus status 0 with an equal timestamp fall through
                            // loadPP to the default user drawable.
                            chatMsg1.setContent(deletedMessageContent);
                            chatMsg1.setIsDeleted(isDeleted);
                            chatMsg1.setDeletedAt(deletedAt);

                            // show deleted message indicator
                            notifyDataSetChanged();

                            // Notify the thread lists about the deleted message
                            final ChatMessage chatMessage_del = new ChatMessage(
                                    threadId_, 0L,
                                    sender_, "", seqId,
                                    "null", -1, "",
                                    null, false,
                                    false
                            );
                            // A stub message carrying only thread id, sender and sequence id,
                            // flagged as deleted. It is enough for the thread-list subscribers of
                            // both event types to find and update their preview of this message.
                            chatMessage_del.setIsDeleted(true);
                            EventBus.getDefault()
                                    .post(
                                            new MessageThreadListEvent(
                                                    C.MsgThreadListEventType.ON_MSG_DELETE, chatMessage_del,
                                                    "threadType", "threadName", "jaUsers", new JSONArray()
                                            )
                                    );
                            EventBus.getDefault()
                                    .post(
                                            new GroupThreadListEvent(
                                                    C.GroupThreadListEventType.ON_MSG_DELETE, chatMessage_del,
                                                    "threadType", "threadName", "jaUsers", new JSONArray()
                                            )
                                    );
                        }

                        @Override
                        public void onError(String reason) {
                            Lg.d(TAG, reason);
                        }
                    });
                },
                dialog -> {
                    // Cancel only closes the dialog. No API call or list change happens.
                    dialog.dismiss();
                }
        );
    }

    /**
     * View-type codes returned by getItemViewType. Each number is distinct, so RecyclerView keeps
     * a separate recycled pool per layout and side. Most "me" codes are the "you" code times ten,
     * for example STICKER 2 and 20 or LOCATION 12 and 120. INVALID uses -1 and -10, and TEXT uses
     * 0 and 1.
     */
    private static class MessageViews {
        static final int INVALID_YOU = -1;
        static final int TEXT_YOU = 0;
        static final int TEXT_ME = 1;
        static final int STICKER_YOU = 2;
        static final int IMAGE_YOU = 5;
        static final int FILE_YOU = 6;
        static final int AUDIO_YOU = 3;
        static final int VIDEO_YOU = 4;

        static final int INVALID_ME = -10;

        static final int STICKER_ME = 20;
        static final int IMAGE_ME = 50;
        static final int FILE_ME = 60;
        static final int AUDIO_ME = 30;
        static final int VIDEO_ME = 40;

        static final int GROUP_CREATE_YOU = 8;
        static final int GROUP_CREATE_ME = 80;

        static final int GROUP_RENAME_YOU = 1000;
        static final int GROUP_RENAME_ME = 10000;
        static final int ADD_MEMBER_YOU = 2000;
        static final int ADD_MEMBER_ME = 20000;

        static final int LEAVE_MEMBER_YOU = 3000;
        static final int LEAVE_MEMBER_ME = 30000;

        static final int VOICE_YOU = 7;
        static final int VOICE_ME = 70;

        static final int CALL_JOIN_YOU = 9;
        static final int CALL_JOIN_ME = 90;
        static final int CALL_LEAVE_YOU = 10;
        static final int CALL_LEAVE_ME = 100;
        static final int CALL_END_YOU = 11;
        static final int CALL_END_ME = 110;

        static final int LOCATION_YOU = 12;
        static final int LOCATION_ME = 120;
    }

    /**
     * Action bar for the user's own text messages. Each menu item acts on the message at
     * selectedMsgPos, resets it to -1 and finishes the mode. Finishing triggers
     * onDestroyActionMode, which clears the visibility flag and redraws the list.
     */
    private ActionMode.Callback ownTextActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            isActionModeVisible = true;
            context.getMenuInflater().inflate(R.menu.chat_actionmode_own_text_msg, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu did not change, because the inflated
            // items are fixed for the mode's lifetime.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.copyMsg) {
                // The position is read before it is reset. Swapping the two lines would pass -1 to
                // chatListFiltered.get and throw.
                copyMsg(chatListFiltered.get(selectedMsgPos), selectedMsgPos);
                selectedMsgPos = -1;
                mode.finish(); // Action picked, so close the CAB
                return true;
            }
            if (itemId == R.id.editMsg) {
                editMsg(chatListFiltered.get(selectedMsgPos), selectedMsgPos);
                selectedMsgPos = -1;
                mode.finish(); // Action picked, so close the CAB
                return true;
            }
            if (itemId == R.id.deleteMsg) {
                deleteMsg(chatListFiltered.get(selectedMsgPos), selectedMsgPos);
                selectedMsgPos = -1;
                mode.finish(); // Action picked, so close the CAB
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the flag first means any later finish calls are skipped instead of reaching
            // a closed mode. The full redraw refreshes selection visuals on every row.
            isActionModeVisible = false;
            notifyDataSetChanged();
        }
    };

    /**
     * Action bar for other people's text messages. The handler matches the own-text one, but the
     * inflated menu decides which of copy, edit and delete the user can pick. Items missing from a
     * menu are never dispatched.
     */
    private ActionMode.Callback opponentTextActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            isActionModeVisible = true;
            context.getMenuInflater().inflate(R.menu.chat_actionmode_opponent_text_msg, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.copyMsg) {
                copyMsg(chatListFiltered.get(selectedMsgPos), selectedMsgPos);
                selectedMsgPos = -1;
                mode.finish(); // Action picked, so close the CAB
                return true;
            }
            if (itemId == R.id.editMsg) {
                editMsg(chatListFiltered.get(selectedMsgPos), selectedMsgPos);
                selectedMsgPos = -1;
                mode.finish(); // Action picked, so close the CAB
                return true;
            }
            if (itemId == R.id.deleteMsg) {
                deleteMsg(chatListFiltered.get(selectedMsgPos), selectedMsgPos);
                selectedMsgPos = -1;
                mode.finish(); // Action picked, so close the CAB
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            isActionModeVisible = false;
            notifyDataSetChanged();
        }
    };
    /**
     * Action bar for the user's own non-text messages such as images, stickers, files and event
     * rows. It has the same dispatch and cleanup as the text variants, with its own menu resource.
     */
    private ActionMode.Callback ownNonTextActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            isActionModeVisible = true;
            context.getMenuInflater().inflate(R.menu.chat_actionmode_own_nontext_msg, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.copyMsg) {
                copyMsg(chatListFiltered.get(selectedMsgPos), selectedMsgPos);
                selectedMsgPos = -1;
                mode.finish(); // Action picked, so close the CAB
                return true;
            }
            if (itemId == R.id.editMsg) {
                editMsg(chatListFiltered.get(selectedMsgPos), selectedMsgPos);
                selectedMsgPos = -1;
                mode.finish(); // Action picked, so close the CAB
                return true;
            }
            if (itemId == R.id.deleteMsg) {
                deleteMsg(chatListFiltered.get(selectedMsgPos), selectedMsgPos);
                selectedMsgPos = -1;
                mode.finish(); // Action picked, so close the CAB
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            isActionModeVisible = false;
            notifyDataSetChanged();
        }
    };

    /**
     * Returns the last mode started by a long press, which may already be finished, or null if
     * none has been started.
     */
    public ActionMode getActionMode() {
        return actionMode;
    }
}
