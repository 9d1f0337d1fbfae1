/*
 * Shows the user's contacts as a list split into alphabetical sections with a pinned header, lets
 * the host screen search it, and opens a profile screen when a contact is tapped. The
 * "WhichActivity" argument picks the data source. For "NavigationActivity" the list comes from the
 * navigation view model and is redrawn on every LiveData update, and a second LiveData toggles a
 * sync banner. For "DialActivity" the list is read once from DatabaseManager. showAllContacts
 * drops contacts with no users, sorts the rest and wires a new ContactsAdapter into the
 * PinnedHeaderListView. searchItem and the adapter's filter callbacks then swap the adapter's
 * data, and photo loads run on the adapter's cancellable pool, which onDestroy cancels.
 */
package net.brivonor.dial.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.jalrilin.ducommcore.apis.contacts.ContactImageUtil;
import com.jalrilin.ducommcore.db.DatabaseManager;
import com.jalrilin.ducommcore.helpers.UserNameHelper;
import com.jalrilin.ducommcore.interfaces.SearchablePage;
import com.jalrilin.ducommcore.model.OiiUser;
import com.jalrilin.ducommcore.model.UserItem;
import com.jalrilin.ducommcore.utils.ImageCache;
import com.jalrilin.ducommcore.utils.U;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.brivonor.dial.R;
import net.brivonor.dial.activity.NavigationActivity;
import net.brivonor.dial.activity.UserProfileActivity;
import net.brivonor.dial.adapter.ContactDialogAdapter;
import net.brivonor.dial.contactcustomui.PinnedHeaderListView;
import net.brivonor.dial.contactcustomui.SearchablePinnedHeaderListViewAdapter;
import net.brivonor.dial.contactcustomui.StringArrayAlphabetIndexer;
import net.brivonor.dial.fragment.contact_async_thead_pool.AsyncTaskEx;
import net.brivonor.dial.fragment.contact_async_thead_pool.AsyncTaskThreadPool;
import net.brivonor.dial.helpers.PermissionManager;
import net.brivonor.dial.helpers.ThreadHelper;
import net.brivonor.dial.views.CircularContactView;

/**
 * Fragment that shows the contact list divided by alphabets with pinned section headers and
 * supports searching contacts
 */
public class ContactStickyFragment extends Fragment implements SearchablePage {
    private static final String TAG = ContactStickyFragment.class.getSimpleName();

    /**
     * Stays null until onViewCreated, loadData or updateContactList creates it; showUser passes it
     * to ThreadHelper, so a profile can only open after one of those has run.
     */
    private PhoneNumberUtil phoneUtil = null;
    private ContactsAdapter mAdapter;
    private LayoutInflater mInflater;
    /**
     * Last query passed to searchItem. It starts as "" so the first search always proceeds, and
     * its length is compared with the next query to detect deletions.
     */
    private String searchString = "";
    /**
     * Compared by exact string against "NavigationActivity" and "DialActivity". If it matches
     * neither, for example when the fragment has no arguments and it stays "", nothing is loaded
     * and searches do nothing.
     */
    private String activityFrom = "";
    /**
     * Shown only when the adapter ends up with no contacts, and hidden otherwise; it is untouched
     * when showAllContacts gets a null or empty list.
     */
    TextView tvNoContacts;

    public ContactStickyFragment() {
    }

    /**
     * Stores the caller name under the same "WhichActivity" key that onCreateView reads back into
     * activityFrom.
     */
    public static ContactStickyFragment newInstance(String whichActivity) {

        Bundle bundle = new Bundle();
        bundle.putString("WhichActivity", whichActivity);
        ContactStickyFragment fragment = new ContactStickyFragment();

        fragment.setArguments(bundle);

        return fragment;

    }

    /**
     * Resolves a theme attribute to the resource it points at, following references. An attribute
     * of 0 returns 0 without touching the theme.
     */
    private static int getResIdFromAttribute(final Activity activity, final int attr) {
        if (attr == 0)
            return 0;
        final TypedValue typedvalueattr = new TypedValue();
        activity.getTheme().resolveAttribute(attr, typedvalueattr, true);
        return typedvalueattr.resourceId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With a bundle but no key, the default is "NavigationActivity"; with no bundle at all,
        // activityFrom keeps its initial empty value.
        if (getArguments() != null)
            activityFrom = getArguments().getString("WhichActivity", "NavigationActivity");

        return inflater.inflate(R.layout.fragment_sticky_contacts, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvNoContacts = view.findViewById(R.id.tvNoContacts);
        // The cast below assumes the host really is a NavigationActivity whenever this caller name
        // was passed.
        if (activityFrom.equals("NavigationActivity")) {
            NavigationActivity activity = (NavigationActivity) getActivity();
            if (activity != null) {
                phoneUtil = PhoneNumberUtil.createInstance(activity);
                // Draws the view model's current snapshot at once, so the list does not wait for
                // the first LiveData emission.
                showAllContacts(view, activity.getNavigationViewModel().getContacts());

                // Both observers use the fragment's view lifecycle as lifecycle owner.
                activity.getNavigationViewModel().getLiveContactList().observe(getViewLifecycleOwner(), contacts -> {
                    showAllContacts(view, contacts);
                });

                activity.getNavigationViewModel().getLiveContactListSync().observe(getViewLifecycleOwner(), contactSync -> {
                    showContactSyncProgress(view, contactSync);
                });
            }
        } else if (activityFrom.equals("DialActivity")) {
            // The dial screen gets one database snapshot and no observers, so later database
            // changes only appear through searchItem or a filter refresh.
            loadData(view, getActivity());
        }
    }

    /**
     * Creates the phone utility before drawing, because tapping a row needs it in showUser.
     */
    private void loadData(@NonNull final View view, FragmentActivity activity) {
        if (activity != null) {
            phoneUtil = PhoneNumberUtil.createInstance(activity);
            showAllContacts(view, DatabaseManager.getInstance(activity).getUserItems());
        }
    }

    /**
     * The cast requires an ArrayList, and any other List type throws ClassCastException. A null or
     * empty list returns early, leaving the previous adapter and empty-state text as they were.
     */
    private void showAllContacts(@NonNull final View view, List<UserItem> contacts) {
        final ArrayList<UserItem> contactList = (ArrayList<UserItem>) contacts;

        if (contactList != null && contactList.size() >= 1) {

            // Removes the user-less entries from the passed list itself and returns that same
            // list, so the caller's list object is changed too.
            final ArrayList<UserItem> contactListNonBlankNumber = removeBlankPhoneNo(contactList);

            mInflater = LayoutInflater.from(getContext());
            // Sorts by the upper-cased first letter, and only on a tie by the full name,
            // case-sensitively. Example: "bob" against "Alice" gives 'B'-'A' = 1, so Alice comes
            // first. "anna" against "Adam" ties on 'A' and then compares 'a'(97) with 'A'(65), so
            // Adam comes first. Empty names use a space (32), which sorts them before digits and
            // letters.
            Collections.sort(contactListNonBlankNumber, (contactEntry1, contactEntry2) -> {
                final char c1, c2;
                if (TextUtils.isEmpty(contactEntry1.getContact().getDisplayName())) {
                    c1 = ' ';
                } else {
                    c1 = contactEntry1.getContact().getDisplayName().charAt(0);
                }
                if (!TextUtils.isEmpty(contactEntry2.getContact().getDisplayName())) {
                    c2 = contactEntry2.getContact().getDisplayName().charAt(0);
                } else {
                    c2 = ' ';
                }
                final int result = Character.toUpperCase(c1) - Character.toUpperCase(c2);
                if (result == 0) {
                    final String n1 = contactEntry1.getContact().getDisplayName();
                    final String n2 = contactEntry2.getContact().getDisplayName();
                    return (n1 == null ? "" : n1).compareTo(n2 == null ? "" : n2);
                }
                return result;
            });

            final FragmentActivity activity = getActivity();
            if (activity != null) {
                // Activity.runOnUiThread runs the block at once when called on the main thread,
                // which is where onViewCreated and LiveData observers run. In that case mAdapter
                // is assigned before the empty-state check below reads it.
                activity.runOnUiThread(() -> {
                    ArrayList<Pair<String, String>> permissions = new ArrayList<>();

                    // The result decides only whether rows try to load contact photo thumbnails;
                    // the list is still shown without the permissions.
                    permissions.add(Pair.create(Manifest.permission.READ_CONTACTS, "read your contacts to get all registered users of your phone book"));
                    permissions.add(Pair.create(Manifest.permission.WRITE_CONTACTS, "write your contacts about the Dial users"));
                    boolean isPermissionGranted = PermissionManager.checkIsPermissionGranted(getActivity(), permissions);

                    // A new adapter is built on every data update rather than reusing the old one,
                    // so each update also creates a new photo thread pool.
                    mAdapter = new ContactsAdapter(contactListNonBlankNumber, isPermissionGranted);

                    // Set a background for the header. We don't want the item views show through the pinned header.
                    final int headerBackgroundResId = getResIdFromAttribute(activity, android.R.attr.colorBackground);
                    int headerTextBackgroundColor = getResources().getColor(headerBackgroundResId);
                    mAdapter.setPinnedHeaderBackgroundColor(headerTextBackgroundColor);
                    mAdapter.setPinnedHeaderTextColor(getResources().getColor(R.color.pinned_header_text));

                    PinnedHeaderListView listView = view.findViewById(android.R.id.list);
                    // Inflated with the list as parent only for layout params and not attached;
                    // setPinnedHeaderView takes ownership of it.
                    View pinnedHeaderView = mInflater.inflate(R.layout.pinned_header_listview_side_header, listView, false);
                    listView.setPinnedHeaderView(pinnedHeaderView);
                    listView.setAdapter(mAdapter);
                    // The adapter is also the scroll listener, which lets it move the pinned
                    // header as sections scroll past.
                    listView.setOnScrollListener(mAdapter);
                    listView.setEnableHeaderTransparencyChanges(true);

                    //Default contact item click handling
                    listView.setOnItemClickListener((parent, view1, position, id) -> {
                        UserItem userItem = mAdapter.getItem(position);
                        if (userItem.getUsers().size() > 1) {
                            contactPickerDialog(userItem);
                        } else {
                            showUser(userItem);
                        }
                    });
                });
            }

            // Reads the adapter's list after blank entries were removed, so a non-empty input
            // whose contacts all lack users still shows the empty-state text.
            if(mAdapter.mContacts.size() < 1){
                tvNoContacts.setVisibility(View.VISIBLE);
            }else{
                tvNoContacts.setVisibility(View.GONE);
            }
        }

    }

    /**
     * A null value is treated the same as false, hiding the sync banner. The banner is looked up
     * on each call rather than cached.
     */
    private void showContactSyncProgress(@NonNull  final View view, Boolean syncing){
        Activity mActivity = getActivity();
        if(mActivity != null){
            mActivity.runOnUiThread(()->{
                LinearLayout llSync = view.findViewById(R.id.llSync);
                if(syncing != null && syncing){
                    llSync.setVisibility(View.VISIBLE);
                }else{
                    llSync.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The dialog icon is the cached contact photo keyed by the contact's image data string. Any
     * exception from the cache lookup is swallowed, and the generic contact drawable is used
     * instead.
     */
    private void contactPickerDialog(final UserItem user) {
        List<OiiUser> users = user.getUsers();
        FragmentActivity activity = getActivity();
        if(activity != null) {
            Bitmap contactImage = null;
            Drawable contactImageDrawable;

            try {
                contactImage = ImageCache.INSTANCE.getBitmapFromMemCache(user.getContact().getImageData());
            } catch (
                    Exception e) {
                //consume the exception
            }

            if (contactImage != null) {
                contactImageDrawable = new BitmapDrawable(getResources(), contactImage);
            } else {
                contactImageDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_perm_contact_calendar_primary_24dp);
            }

            new MaterialDialog.Builder(activity)
                    .theme(Theme.LIGHT)
                    .icon(contactImageDrawable)
                    .title(user.getContact().getDisplayName())
                    .adapter(new ContactDialogAdapter((ArrayList<OiiUser>) users, oiiUser -> {
                        showUser(user, oiiUser);
                    }), new LinearLayoutManager(activity))
                    .build()
                    .show();
        }
    }

    /**
     * Opens the first user's profile; a contact with no users does nothing.
     */
    private void showUser(UserItem user) {
        final List<OiiUser> users = user.getUsers();
        if (users.size() > 0) {
            showUser(user, users.get(0));
        }
    }

    /**
     * Fills the profile intent from the chosen user's number. The "name" extra falls back to the
     * raw number when ThreadHelper returns an empty name. "_is_app_user" is true only when the
     * user has a user name.
     */
    private void showUser(UserItem user, OiiUser oiiUser) {

        Intent launchIntent = new Intent(getContext(), UserProfileActivity.class);
        launchIntent.putExtra("threadType", "oneToOne");
        String phoneNumber = oiiUser.getPhoneNumberOiiFormat();
        String displayName = ThreadHelper.getUserDisplayName(phoneNumber, phoneUtil);

        boolean isAppUser = oiiUser.getUserName() != null;
        launchIntent.putExtra("phonebook_name", user.getContact().getDisplayName());
        launchIntent.putExtra("_is_app_user", isAppUser);
        launchIntent.putExtra("name", U.isEmpty(displayName) ? phoneNumber : displayName);
        launchIntent.putExtra("threadTitle", UserNameHelper.getDisplayName(phoneNumber));
        launchIntent.putExtra("threadSubtitle", phoneNumber);
        launchIntent.putExtra("callee_username", phoneNumber);
        // Wraps the single number in a JSON-style array, so "+15551234567" becomes
        // ["+15551234567"].
        launchIntent.putExtra("users_str", "[\"" + phoneNumber + "\"]");
        // Passing these objects through putExtra requires UserItem and OiiUser to be Serializable
        // or Parcelable.
        launchIntent.putExtra("_user_item", user);
        launchIntent.putExtra("_oii_user_item", oiiUser);

        startActivity(launchIntent);
    }

    /**
     * Release any thread that is currently executing
     */
    @Override
    public void onDestroy() {
        // Cancels pending photo loads of the current adapter only; earlier adapters replaced by
        // later updates are not reached from here.
        super.onDestroy();
        if (mAdapter != null)
            mAdapter.mAsyncTaskThreadPool.cancelAllTasks(true);
    }

    @Override
    public void searchItem(final String searchString) {
        // Searches before the first list is drawn are ignored, as is a null query.
        if (mAdapter == null)
            return;
        if (this.searchString == null || searchString == null) {
            return;
        }

        if (activityFrom.equals("NavigationActivity")) {

            // if search string length is less than last typed string length, restore last updated contact
            if (searchString.length() < this.searchString.length()) {
                // Filtering narrows the adapter's current list, so a shorter query first reloads
                // the full list. Example: going from "ann" to "an" reloads everything and then
                // filters by "an". Typing more characters just narrows the already-filtered list.
                ArrayList<UserItem> mContacts = ((NavigationActivity) getActivity()).getNavigationViewModel().getContacts();
                mAdapter.setData(mContacts);
            }

            this.searchString = searchString;
            mAdapter.getFilter().filter(searchString);
        } else if (activityFrom.equals("DialActivity")) {

            // if search string length is less than last typed string length, restore last updated contact
            if (searchString.length() < this.searchString.length()) {
                FragmentActivity activity = getActivity();
                // The dial screen reloads from the database here because it keeps no in-memory
                // source list.
                mAdapter.setData(DatabaseManager.getInstance(activity).getUserItems());
            }

            this.searchString = searchString;
            mAdapter.getFilter().filter(searchString);
        }

    }

    /**
     * Removes the contacts that have no phone number
     */
    private ArrayList<UserItem> removeBlankPhoneNo(ArrayList<UserItem> contacts) {
        // Collects first and removes afterwards, because removing inside the for-each loop would
        // throw ConcurrentModificationException. Each collected entry removes one equal element,
        // so the result is the same list object without any user-less entries.
        ArrayList<UserItem> removableContact = new ArrayList<>();
        for (UserItem userItem : contacts) {
            if (userItem.getUsers().size() > 0)
                continue;
            removableContact.add(userItem);
        }
        for (UserItem contact : removableContact)
            contacts.remove(contact);
        return contacts;
    }

    /**
     * The adapter class that will display the contacts
     */
    private class ContactsAdapter extends SearchablePinnedHeaderListViewAdapter<UserItem> {
        /**
         * Shared by every row's photo task, so a recycled row can cancel its old load and
         * onDestroy can cancel them all.
         */
        private final AsyncTaskThreadPool mAsyncTaskThreadPool = new AsyncTaskThreadPool(1, 2, 10);
        /**
         * Holds the list currently shown, which may be a filtered subset; getOriginalList hands
         * this same list back to the base adapter.
         */
        private ArrayList<UserItem> mContacts;
        /**
         * Background colours for letter avatars, loaded once from resources and chosen by row
         * position.
         */
        private final int[] PHOTO_TEXT_BACKGROUND_COLORS;
        private final int CONTACT_PHOTO_IMAGE_SIZE;
        /**
         * Photos are fetched from the contacts provider only when this is true; otherwise rows
         * show only the memory cache or letter avatars.
         */
        private boolean isContactPermission = false;

        /**
         * Reads resources through the fragment, so the adapter can only be built while the
         * fragment is attached.
         */
        ContactsAdapter(ArrayList<UserItem> contacts, boolean isPermission) {
            this.isContactPermission = isPermission;
            setData(contacts);
            PHOTO_TEXT_BACKGROUND_COLORS = getResources().getIntArray(R.array.contacts_text_background_colors);
            CONTACT_PHOTO_IMAGE_SIZE = getResources().getDimensionPixelSize(R.dimen.list_item__contact_imageview_size);
        }

        @Override
        public CharSequence getSectionTitle(int sectionIndex) {
            // The indexer's sections are AlphaBetSection objects, and the pinned header shows the
            // name of the section at this index.
            return ((StringArrayAlphabetIndexer.AlphaBetSection) getSections()[sectionIndex]).getName();
        }

        /**
         * Blank-number entries are removed first, in place. Because the same list object is then
         * indexed, the section names line up with the rows shown.
         */
        public void setData(ArrayList<UserItem> contacts) {
            this.mContacts = removeBlankPhoneNo(contacts);
            String[] contactsArray = generateContactNames(contacts);
            setSectionIndexer(new StringArrayAlphabetIndexer(contactsArray, true));
        }

        /**
         * To get the section array
         */
        private String[] generateContactNames(List<UserItem> mContacts) {
            ArrayList<String> contacts = new ArrayList<>();
            if (null != mContacts) {
                for (UserItem contact : mContacts) {
                    contacts.add(contact.getContact().getDisplayName());
                }
            }
            return contacts.toArray(new String[contacts.size()]);
        }

        /**
         * This method will render the header/pinned section below the actionbar with latest letter of the contact. It will also
         * show the side section separator on the right.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when there is no recycled view, and its child views are
            // looked up once and kept in the holder tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.contact_item, parent, false);
                holder.parentView = convertView;
                holder.friendProfileCircularContactView = convertView.findViewById(R.id.listview_item__friendPhotoImageView);
                holder.friendProfileCircularContactView.getTextView().setTextColor(Color.WHITE);
                holder.friendName = convertView.findViewById(R.id.listview_item__friendNameTextView);
                holder.phone_number = convertView.findViewById(R.id.listview_item__friendPhoneTextView);
                holder.headerView = convertView.findViewById(R.id.header_text);
                holder.inviteButton = convertView.findViewById(R.id.btnInviteContact);
                // Set once per inflated row, not per position, because the action does not depend
                // on which contact the row shows.
                holder.inviteButton.setOnClickListener(v -> {
                    FragmentActivity mActivity = getActivity();
                    if(mActivity != null){
                        U.shareApp(mActivity);
                    }
                });
                holder.ivLogo = convertView.findViewById(R.id.ivOiiContactItem);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final UserItem contact = getItem(position);
            // bind the click event for the action
            holder.inviteButton.setTag(position);

            String displayName = contact.getContact().getDisplayName();
            StringBuilder phoneNumbers = new StringBuilder();

            // The row counts as an app user if any of its users has a user name. Numbers are
            // joined with ", ", so two users "+15550001" and "+442000" give "+15550001, +442000".
            boolean hasAppUser = false;
            if (contact.getUsers().size() > 0) {
                for (OiiUser user : contact.getUsers()) {
                    String userName = user.getUserName();
                    String phoneNumberOiiFormat = user.getPhoneNumberOiiFormat();
                    if (userName != null)
                        hasAppUser = true;

                    if (phoneNumbers.length() > 0) {
                        phoneNumbers.append(", ");
                    }
                    phoneNumbers.append(phoneNumberOiiFormat);
                }
            }

            // The invite button becomes INVISIBLE and keeps its space, while the logo uses GONE
            // and frees its space.
            holder.inviteButton.setVisibility(hasAppUser ? View.INVISIBLE : View.VISIBLE);
            holder.ivLogo.setVisibility(hasAppUser ? View.VISIBLE : View.GONE);

            // Bind the data efficiently with the holder
            //Set Name with highlighted search string
            holder.friendName.setText(displayName);

            // Overwrites the fragment's shared searchString with its lower-cased form on every
            // bind, so the value searchItem compares against later is this lower-cased copy.
            searchString = searchString.toLowerCase(Locale.getDefault());

            String name = displayName == null ? "" : displayName.toLowerCase(Locale.getDefault());
            // The lower-cased name is passed to U.colloredSearchedMatchedContent; the phone
            // numbers below are passed unchanged.
            U.colloredSearchedMatchedContent(holder.friendName, name, searchString);

            holder.phone_number.setText(phoneNumbers.toString());
            //Set phoneNumber with highlighted search string
            U.colloredSearchedMatchedContent(holder.phone_number, phoneNumbers.toString(), searchString);

            // Check whether the contact has photo data
            final boolean validImage = !TextUtils.isEmpty(contact.getContact().getImageData());

            //cancel any task currently running for image loading
            if (holder.updateTask != null && !holder.updateTask.isCancelled()) {
                holder.updateTask.cancel(true);
            }

            //Initially first check if image is in the memory cache
            final Bitmap thumbnail = validImage ? ImageCache.INSTANCE.getBitmapFromMemCache(contact.getContact().getImageData()) : null;
            if (thumbnail != null) {
                holder.friendProfileCircularContactView.setImageBitmap(thumbnail);
            } else {
                //otherwise load the text contact view
                final int backgroundColorToUse = PHOTO_TEXT_BACKGROUND_COLORS[position % PHOTO_TEXT_BACKGROUND_COLORS.length];
                // No photo is available, default to the text photo
                if (TextUtils.isEmpty(contact.getContact().getDisplayName())) {
                    holder.friendProfileCircularContactView.setImageResource(R.drawable.user, backgroundColorToUse);
                } else {
                    final String displayNameStr = contact.getContact().getDisplayName();
                    String firstLetter = TextUtils.isEmpty(displayNameStr) ? "" : displayNameStr.substring(0, 1).toUpperCase(Locale.getDefault());
                    holder.friendProfileCircularContactView.setTextAndBackgroundColor(firstLetter, backgroundColorToUse);
                }

                //see if the user info is set with the imageUri, then try to load from contact thumbnail
                if (validImage && isContactPermission) {
                    final ViewHolder finalHolder = holder;
                    holder.updateTask = new AsyncTaskEx<Void, Void, Bitmap>() {
                        @Override
                        public Bitmap doInBackground(Void... params) {
                            // Returns early if the row was rebound before the pool reached this
                            // task.
                            if (isCancelled()) {
                                return null;
                            }
                            final Bitmap photo = ContactImageUtil.loadContactPhotoThumbnail(getContext(), contact.getContact().getImageData(), CONTACT_PHOTO_IMAGE_SIZE);
                            if (photo == null) {
                                return null;
                            }
                            // ThumbnailUtils.extractThumbnail scales and center-crops the photo to
                            // a square of CONTACT_PHOTO_IMAGE_SIZE pixels on each side.
                            return ThumbnailUtils.extractThumbnail(photo, CONTACT_PHOTO_IMAGE_SIZE, CONTACT_PHOTO_IMAGE_SIZE);
                        }

                        @Override
                        public void onPostExecute(Bitmap result) {
                            super.onPostExecute(result);
                            // A null result leaves the letter avatar in place and caches nothing.
                            if (result == null) {
                                return;
                            }
                            // Save the photo to cache and set it on the view
                            ImageCache.INSTANCE.addBitmapToCache(contact.getContact().getImageData(), result);
                            finalHolder.friendProfileCircularContactView.setImageBitmap(result);
                        }
                    };

                    // Use the cancellable thread pool to execute the async task
                    mAsyncTaskThreadPool.executeAsyncTask(holder.updateTask);
                }
            }

            // Load the section header (for the fast scroll sections)
            bindSectionHeader(holder.headerView, null, position);

            return convertView;
        }

        /**
         * An empty query lets every contact through. Otherwise a contact matches when its display
         * name starts with the query, ignoring case. Failing that, it matches when any user's
         * getOiiName, getUserName or number contains the query, with case counted. Example: "jo"
         * matches "John" by prefix, and "555" matches a user numbered "+15551234".
         */
        @Override
        public boolean doFilter(UserItem item, CharSequence constraint) {
            // if constraint is nothing, we don't want any filter to be applied
            if (U.isEmpty(constraint.toString()))
                return true;
            //return true if constraint match with displayname
            String displayName = item.getContact().getDisplayName();
            boolean result = !U.isEmpty(displayName) && displayName.toLowerCase(Locale.getDefault()).startsWith(constraint.toString().toLowerCase(Locale.getDefault()));
            if (result)
                return true;

            //return true if constraints match with a name or phonenumber of the users
            List<OiiUser> users = item.getUsers();
            for (OiiUser user : users) {
                String phonebookName = user.getOiiName();
                String oiiName = user.getUserName();
                String phoneNumberOiiFormat = user.getPhoneNumberOiiFormat();
                if (phonebookName != null && U.notEmpty(phonebookName) && phonebookName.contains(constraint)) {
                    return true;
                }
                if (oiiName != null && U.notEmpty(oiiName) && oiiName.contains(constraint)) {
                    return true;
                }
                if (phoneNumberOiiFormat != null && U.notEmpty(phoneNumberOiiFormat) && phoneNumberOiiFormat.contains(constraint)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int doFilterIndexOf(UserItem userItem, CharSequence constraint) {
            // constraints match with displayname start index
            if (U.isEmpty(constraint.toString()))
                return 0;
            String displayName = userItem.getContact().getDisplayName();
            int startIndex = !U.isEmpty(displayName) ? displayName.toLowerCase(Locale.getDefault()).indexOf(constraint.toString().toLowerCase(Locale.getDefault())) : 0;
            return startIndex;
        }

        /**
         * A refresh reloads the full source for the current screen, and otherwise the filtered
         * result becomes the shown list. Both paths go through setData, so sections are rebuilt
         * each time. The dial branch also recreates the phone utility. The method always returns
         * true.
         */
        @Override
        public boolean updateContactList(ArrayList<UserItem> filteredContacts, boolean isRefreshAdapter) {
            if (activityFrom.equals("NavigationActivity")) {
                NavigationActivity activity = (NavigationActivity) getActivity();
                if (isRefreshAdapter) {
                    // reload the last updated contacts
                    setData(activity.getNavigationViewModel().getContacts());
                } else {
                    setData(filteredContacts);
                }
            } else if (activityFrom.equals("DialActivity")) {
                FragmentActivity activity = getActivity();
                phoneUtil = PhoneNumberUtil.createInstance(activity);
                if (isRefreshAdapter) {
                    // reload the last updated contacts
                    setData(DatabaseManager.getInstance(activity).getUserItems());
                } else {
                    setData(filteredContacts);
                }
            }
            return true;
        }

        @Override
        public ArrayList<UserItem> getOriginalList() {
            return mContacts;
        }
    }

    /**
     * A custom layout for the items of the list view. Provides support for holding multiple views to minimize inflations.
     */
    private class ViewHolder {
        CircularContactView friendProfileCircularContactView;
        TextView friendName;
        TextView phone_number;
        TextView headerView;
        View inviteButton;
        View parentView;
        ImageView ivLogo;
        AsyncTaskEx<Void, Void, Bitmap> updateTask;
    }
}
