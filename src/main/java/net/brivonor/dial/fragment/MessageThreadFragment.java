/*
 * Shows the user's message threads, both one-to-one and group, in a swipe-refreshable, searchable
 * list fed by a LiveData list from the navigation activity's view model. onViewCreated wires the
 * refresh listener and builds the adapter around messageThreadList. It adds a scroll listener that
 * appends a loading placeholder and asks the view model singleton for more threads, then observes
 * the live list. Each emission replaces the list contents and stops the spinner. The adapter calls
 * back on selection, which opens ChatActivity with extras chosen by thread type, and after
 * filtering, which updates the empty-list label.
 */
package net.brivonor.dial.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalrilin.ducommcore.db.MessageThread;
import com.jalrilin.ducommcore.helpers.UserNameHelper;
import com.jalrilin.ducommcore.interfaces.SearchablePage;
import com.jalrilin.ducommcore.utils.Lg;
import com.jalrilin.ducommcore.utils.P;
import com.jalrilin.ducommcore.utils.U;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;

import net.brivonor.dial.R;
import net.brivonor.dial.activity.ChatActivity;
import net.brivonor.dial.activity.NavigationActivity;
import net.brivonor.dial.adapter.MessageThreadAdapter;
import net.brivonor.dial.helpers.PaginationListener;
import net.brivonor.dial.helpers.ThreadHelper;
import net.brivonor.dial.viewmodel.NavigationViewModel;

public class MessageThreadFragment extends Fragment implements MessageThreadAdapter.MessageThreadAdapterListener,
        SearchablePage, MessageThreadAdapter.MessageFiltered, SwipeRefreshLayout.OnRefreshListener {


    private static final String TAG = MessageThreadFragment.class.getSimpleName();
    /**
     * Shared with the adapter by reference; it is edited in place and the adapter is notified
     * afterwards, so it must not be reassigned once the adapter exists.
     */
    private List<MessageThread> messageThreadList;
    private MessageThreadAdapter mAdapter;
    private SearchView searchView;
    private SwipeRefreshLayout swipeRefresh;
    private TextView tvNoMsgThread;
    /**
     * Kept for the empty-label click listener; it stays null if the fragment has no activity when
     * the view is created.
     */
    private NavigationActivity activity;
    private PhoneNumberUtil phoneUtil;
    /**
     * Read from P when the view is created, and used to pick the other participant out of a
     * one-to-one thread's member string.
     */
    private String myUsername;

    //Pagination
    private int currentPage = 1;
    private boolean isLastPage = false;
    private int totalPage = 10;
    /**
     * Set by addLoading and cleared by removeLoading, and reported to the scroll listener through
     * isLoading().
     */
    private boolean isLoading = false;
    int itemCount = 0;

    public static MessageThreadFragment newInstance() {
        Bundle args = new Bundle();
        MessageThreadFragment fragment = new MessageThreadFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getContext();




        // refresh list items
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(this);
        tvNoMsgThread = view.findViewById(R.id.tvNoMsgThread);

        // The refresh listener and empty label are bound before this check. So without a context a
        // swipe still reaches onRefresh, while mAdapter and messageThreadList stay null;
        // searchItem guards against the null adapter.
        if(context == null){
            return;
        }

        myUsername = P.getUserName(context);
        // Created once per view and used by ThreadHelper to build a readable name for group
        // threads on selection.
        phoneUtil = PhoneNumberUtil.createInstance(context);
        RecyclerView mThreadListRecyclerView =  view.findViewById(R.id.message_thread_recycler_view);
        messageThreadList = new ArrayList<>();
        mAdapter = new MessageThreadAdapter(context, messageThreadList, this, this);



        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(context);

        mThreadListRecyclerView.setLayoutManager(mLinearLayoutManager);
        mThreadListRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Each loadMoreItems call appends a placeholder row and asks the view model for older and
        // newer threads. The answer arrives later through the observed live list, not as a return
        // value.
        mThreadListRecyclerView.addOnScrollListener(new PaginationListener(mLinearLayoutManager) {
            @Override
            protected void loadMoreItems() {
                currentPage += 1;
                Lg.d(TAG, "Recycler Scroll Current Page: " + currentPage);
                // A MessageThread built with true is the marker that removeLoading recognises
                // through getIsLoading.
                MessageThread newThread = new MessageThread(true);
                addLoading(newThread);
                NavigationViewModel.getInstance().getMsgThreadOldestLatestFromApi();

            }

            @Override
            public boolean isLastPage() {
                Lg.d(TAG, "isLastPage: " + isLastPage);
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                Lg.d(TAG, "isLoading: " + isLoading);
                return isLoading;
            }
        });

        mThreadListRecyclerView.setAdapter(mAdapter);
        // The adapter starts over an empty list, so the label shows until the first emission.
        tvNoMsgThread.setVisibility(mAdapter.getItemCount() < 1 ? View.VISIBLE : View.GONE);

        activity = (NavigationActivity) getActivity();
        if(activity == null){
            return;
        }

        // The lambda reads the activity field, which is non-null here because of the check above.
        tvNoMsgThread.setOnClickListener(v -> activity.setCurrentPage(2));

        activity.getNavigationViewModel()
                .getMsgThreadLiveList()
                .observe(getViewLifecycleOwner(), this::showAllUsers);


        Lg.d(TAG, "MessageThreadFragment View Created");


    }

    @Override
    public void searchItem(String query) {
        if(mAdapter != null){
            mAdapter.getFilter().filter(query);
        }
    }

    /**
     * Runs for each LiveData emission; a null emission is ignored. Clearing and refilling the
     * shared list drops any placeholder added by addLoading. The removeLoading call then resets
     * isLoading and removes the last row only if it is marked as loading. This is the only place
     * the refresh spinner is stopped.
     */
    private void showAllUsers(List<MessageThread> messageThreads) {
        if(messageThreads == null){
            return;
        }

        Lg.d(TAG, "Update Data");
        messageThreadList.clear();
        messageThreadList.addAll(messageThreads);
        mAdapter.notifyDataSetChanged();
        tvNoMsgThread.setVisibility(mAdapter.getItemCount() < 1 ?
                View.VISIBLE : View.GONE);
        removeLoading();
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onMessageItemSelected(MessageThread msgThread) {
        // Threads without a member string cannot be resolved into names, so tapping one opens
        // nothing.
        String users_str = msgThread.getJaUserNamesStr();
        if(users_str == null){
            return;
        }
        String displayName = "null";
        String threadTitle = msgThread.getThreadName();
        String userDisplayName = "null";

        // A null thread type would throw NullPointerException from the String switch, so
        // getThreadType must return a value. For oneToOne, the other participant's username
        // becomes both displayName and subtitle, and its display form is the title fallback. For
        // group, the readable group name is the subtitle and the title fallback. Any other type
        // overwrites the title with the literal string.
        switch (msgThread.getThreadType()){
            case "oneToOne":
                userDisplayName = displayName = ThreadHelper
                        .getOpponentNameFromUserStr(myUsername, users_str);
                threadTitle = U.isEmpty(threadTitle) ?
                        UserNameHelper.getDisplayName(displayName) :
                        threadTitle;
                break;
            case "group":
                userDisplayName = ThreadHelper.getRealGroupName("null", users_str, phoneUtil);
                threadTitle = U.isEmpty(threadTitle) ?
                        userDisplayName :
                        threadTitle;
                break;
            default:
                threadTitle = "null";
                break;
        }

        Intent intent = new Intent(getContext(), ChatActivity.class);
        // callee_username is sent only when displayName passes the U.isEmpty check; only the
        // oneToOne branch assigns it.
        if(!U.isEmpty(displayName)){
            intent.putExtra("callee_username", displayName);
        }
        intent.putExtra("threadTitle", threadTitle);
        intent.putExtra("threadSubtitle", userDisplayName);
        intent.putExtra("call_IO", "call_OUT");
        intent.putExtra("threadId", msgThread.getThreadId());
        intent.putExtra("users_str", users_str);
        intent.putExtra("threadType", msgThread.getThreadType());
        startActivity(intent);
    }

    @Override
    public void onMessageFiltered() {
        tvNoMsgThread.setVisibility(mAdapter.getItemCount() < 1 ?
                View.VISIBLE : View.GONE);
        Lg.d(TAG, "onMessageFiltered");
    }

    @Override
    public void onRefresh() {
        Lg.d(TAG, "Swipe refresh triggered");
        NavigationViewModel.getInstance().getMsgThreadOldestLatestFromApi();
    }

    /**
     * Appends at the end: with 20 threads the placeholder lands at index 20, and
     * notifyItemInserted(20) animates only that row.
     */
    public void addLoading(MessageThread messageThread) {
        isLoading = true;
        messageThreadList.add(messageThread);
        mAdapter.addLoading();
        mAdapter.notifyItemInserted(messageThreadList.size() - 1);
    }

    /**
     * Only the last row is checked. With 21 rows ending in a placeholder, index 20 is removed and
     * notifyItemRemoved(20) is sent. With an empty list the position is -1, so nothing is removed,
     * but isLoading is still reset.
     */
    public void removeLoading() {
        isLoading = false;

        int position = messageThreadList.size() - 1;
        if(position >= 0){
            MessageThread threadItem = messageThreadList.get(position);

            if (threadItem != null) {
                if(threadItem.getIsLoading()){

                    messageThreadList.remove(position);
                    mAdapter.removeLoading();
                    mAdapter.notifyItemRemoved(position);
                }
            }
        }
    }
}
