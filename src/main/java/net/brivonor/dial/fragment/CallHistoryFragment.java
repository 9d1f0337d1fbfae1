/*
 * A fragment that lists call history rows in a RecyclerView, fed by LiveData from the hosting
 * NavigationActivity's view model, which is why the host is cast to that type. When the view is
 * created it builds an adapter over a list the fragment owns, then watches two streams tied to the
 * view's lifecycle. The history stream replaces that list's contents and toggles an empty-state
 * label, and the online-status stream redraws every row. Tapping a row works out display names
 * from the thread type and member string, adds cached user data, and opens either the profile
 * screen or, for group threads, the chat screen carrying the same extras. Search text is passed on
 * to the adapter's filter.
 */
package net.brivonor.dial.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrilin.ducommcore.cache.CacheManager;
import com.jalrilin.ducommcore.callback.EndlessRecyclerOnScrollListener;
import com.jalrilin.ducommcore.db.CallHistory;
import com.jalrilin.ducommcore.interfaces.SearchablePage;
import com.jalrilin.ducommcore.model.OiiUser;
import com.jalrilin.ducommcore.utils.Lg;
import com.jalrilin.ducommcore.utils.P;
import com.jalrilin.ducommcore.utils.U;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;

import net.brivonor.dial.R;
import net.brivonor.dial.activity.ChatActivity;
import net.brivonor.dial.activity.NavigationActivity;
import net.brivonor.dial.activity.UserProfileActivity;
import net.brivonor.dial.adapter.CallHistoryAdapter;
import net.brivonor.dial.helpers.ThreadHelper;

public class CallHistoryFragment extends Fragment implements CallHistoryAdapter.ContactsAdapterListener,
        SearchablePage {
    private static final String TAG = CallHistoryFragment.class.getSimpleName();
    private CallHistoryAdapter mAdapter;
    private TextView tvNoCallHistory;
    /**
     * The same list instance is passed to the adapter in onViewCreated, and after that it is only
     * cleared and refilled in place, never reassigned.
     */
    private List<CallHistory> callHistoryList;
    private PhoneNumberUtil phoneUtil;
    private String myUsername;

    /**
     * The arguments Bundle is attached empty, so the fragment reads no arguments.
     */
    public static CallHistoryFragment newInstance() {
        CallHistoryFragment fragment = new CallHistoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Lg.d(TAG, "Fragment Created");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call, container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = getActivity();
        // Created again with each view and used later by onContactSelected, both for resolving
        // names and for parsing the row's phone number.
        phoneUtil = PhoneNumberUtil.createInstance(activity);
        tvNoCallHistory = view.findViewById(R.id.tvNoCallHistory);
        myUsername = P.getUserName(activity);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);

        callHistoryList = new ArrayList<>();
        mAdapter = new CallHistoryAdapter(activity, callHistoryList, this);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                Lg.d(TAG, "Scroll: " + current_page);
            }
        });
        recyclerView.setAdapter(mAdapter);

        // The list is still empty at this point, so the placeholder shows until the first history
        // update brings rows.
        tvNoCallHistory.setVisibility(mAdapter.getItemCount() < 1 ? View.VISIBLE : View.GONE);
        observedRoomLiveData();
        observedDataSetChanged();
    }

    public void observedRoomLiveData() {
        // getActivity is null when the fragment is detached, and the cast throws if the host is
        // any other activity type.
        NavigationActivity activity = (NavigationActivity) getActivity();
        if (activity != null) {
            Lg.d(TAG, "Call Fragment View Created");
            // The view is the lifecycle owner, so updates stop when this view is destroyed.
            activity.getNavigationViewModel().getCallHistoryLiveList().observe(getViewLifecycleOwner(), this::showAllUsers);
        }
    }

    private void observedDataSetChanged() {
        NavigationActivity activity = (NavigationActivity) getActivity();
        if (activity != null) {
            Lg.d(TAG, "Call Fragment View Created");
            // Each emission triggers a full redraw, so rows can refresh their online status
            // without the history list being replaced.
            activity.getNavigationViewModel().getOnlineStatusChangedListener().observe(getViewLifecycleOwner(), this::notifyDataSetChanged);
        }
    }

    /**
     * The Boolean value is ignored, so a false emission still redraws every row.
     */
    public void notifyDataSetChanged(Boolean isChanged) {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void showAllUsers(List<CallHistory> callHistoryList) {
        // A null update returns early and leaves the previous rows and placeholder state
        // unchanged.
        if (callHistoryList == null)
            return;
        // The contents are replaced rather than merged; for example, an update with 3 entries
        // arriving over 5 existing rows leaves exactly 3 rows, and an empty update brings the
        // placeholder back.
        this.callHistoryList.clear();
        this.callHistoryList.addAll(callHistoryList);
        mAdapter.notifyDataSetChanged();
        tvNoCallHistory.setVisibility(mAdapter.getItemCount() < 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onContactSelected(CallHistory callHistory) {
        // A row with no member string is ignored on tap, because every name lookup below depends
        // on it.
        String usersStr = callHistory.getJaUserNamesStr();
        if (usersStr == null)
            return;
        Context context = getContext();
        String tv_threadId = callHistory.getThreadId();
        String threadName = callHistory.getThreadName();
        String tv_groupType = callHistory.getThreadType();
        String opponent = "", newPhoneBookThreadName = "";

        // A string switch needs a non-null thread type; "oneToOne" and any unrecognised type
        // resolve names the same way, and only "group" differs.
        switch (tv_groupType) {
            case "oneToOne":
                opponent = ThreadHelper.getOpponentNameFromUserStr(myUsername, usersStr);
                newPhoneBookThreadName = ThreadHelper.getRealThreadName(opponent, threadName, phoneUtil);
                Lg.d(TAG, "Opponent Name: " + opponent + ", threadName: " + newPhoneBookThreadName);
                break;

            case "group":
                // A group's title is its stored thread name, and when that is empty the title
                // falls back to the name built from the member string.
                opponent = ThreadHelper.getRealGroupName(
                        "null", usersStr, phoneUtil);
                newPhoneBookThreadName = threadName;
                if (U.isEmpty(threadName)) {
                    newPhoneBookThreadName = opponent;
                }
                break;

            default:
                opponent = ThreadHelper.getOpponentNameFromUserStr(myUsername, usersStr);
                newPhoneBookThreadName = ThreadHelper.getRealThreadName(opponent, threadName, phoneUtil);
                break;
        }

        Intent userProfileIntent = new Intent(context, UserProfileActivity.class);
        userProfileIntent.putExtra("threadId", tv_threadId);
        userProfileIntent.putExtra("threadType", tv_groupType);
        userProfileIntent.putExtra("users_str", usersStr);
        userProfileIntent.putExtra("threadTitle", newPhoneBookThreadName);
        userProfileIntent.putExtra("threadSubtitle", opponent);
        userProfileIntent.putExtra("caller_name", opponent);

        // The number is kept in two forms: the parsed one goes under callee_username, and the raw
        // one goes under username.
        String phoneNumber = U.parsePhoneNumberForOii(phoneUtil, callHistory.getPhone());

        userProfileIntent.putExtra("callee_username", phoneNumber);
        userProfileIntent.putExtra("data", callHistory);
        userProfileIntent.putExtra("call_IO", "call_OUT");
        userProfileIntent.putExtra("username", callHistory.getPhone());
        userProfileIntent.putExtra("_user_item", CacheManager.getUserFromUserCache(opponent));
        // isAppUser is true only when a cached user exists for the opponent and that user has a
        // username.
        OiiUser oiiUser = CacheManager.getOiiUser(opponent);
        boolean isAppUser = false;
        if (oiiUser != null && oiiUser.getUserName() != null) {
            isAppUser = true;
        }
        userProfileIntent.putExtra("_oii_user_item", oiiUser);
        userProfileIntent.putExtra("_is_app_user", isAppUser);
        userProfileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Group taps open the chat screen with every profile extra copied plus a marker extra;
        // putExtras copies extras only, so the new-task flag set above is not carried onto this
        // intent.
        if (tv_groupType.equals("group")) {
            Intent intent = new Intent(context, ChatActivity.class);
            intent.putExtra("openChatActivityFromCallHistory", true);
            intent.putExtras(userProfileIntent);
            startActivity(intent);
        }
        else
            startActivity(userProfileIntent);
    }

    @Override
    public void searchItem(String newText) {
        // mAdapter is null until onViewCreated has run, so search text sent before then is
        // ignored.
        if (mAdapter != null)
            mAdapter.getFilter().filter(newText);
    }
}
