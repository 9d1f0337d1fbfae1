/*
 * Shows the user's group threads in a swipe-refreshable list, filled from a LiveData list held by
 * the navigation activity's view model. onViewCreated builds the adapter around groupThreadList,
 * which the fragment owns and changes in place. It then attaches a scroll listener that appends a
 * loading placeholder and asks the view model singleton for more threads, and finally observes the
 * live list. Each emission replaces the list contents, resets the loading state and stops the
 * refresh spinner. Tapping a group opens ChatActivity with the thread's id, title, subtitle and
 * member string.
 */
package net.brivonor.dial.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalrilin.ducommcore.db.GroupThread;
import com.jalrilin.ducommcore.interfaces.SearchablePage;
import com.jalrilin.ducommcore.utils.Lg;
import com.jalrilin.ducommcore.utils.U;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;

import net.brivonor.dial.R;
import net.brivonor.dial.activity.ChatActivity;
import net.brivonor.dial.activity.NavigationActivity;
import net.brivonor.dial.adapter.GroupThreadAdapter;
import net.brivonor.dial.helpers.PaginationListener;
import net.brivonor.dial.helpers.ThreadHelper;
import net.brivonor.dial.viewmodel.NavigationViewModel;

public class GroupThreadFragment extends Fragment implements GroupThreadAdapter.GroupAdapterListener, SearchablePage,
        SwipeRefreshLayout.OnRefreshListener {

    private static String TAG = GroupThreadFragment.class.getSimpleName();
    /**
     * Shared with the adapter by reference: the fragment edits it in place and then notifies the
     * adapter, so it must not be reassigned after the adapter is built.
     */
    private List<GroupThread> groupThreadList;
    private GroupThreadAdapter mAdapter;
    private SwipeRefreshLayout swipeRefresh;
    private TextView tvNoGroups;

    //Pagination

    private int currentPage = 1;
    private boolean isLastPage = false;
    private int totalPage = 10;
    /**
     * Set by addLoading and cleared by removeLoading, and reported to the scroll listener through
     * isLoading() while a placeholder row may be in the list.
     */
    private boolean isLoading = false;
    int itemCount = 0;
    /**
     * Created once per view and passed to ThreadHelper to build a readable group name when a group
     * is tapped.
     */
    private PhoneNumberUtil phoneUtil;



    public static GroupThreadFragment newInstance() {
        Bundle args = new Bundle();
        GroupThreadFragment fragment = new GroupThreadFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_group, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a context, no view, adapter or observer is set up, and mAdapter stays null;
        // searchItem checks for that.
        final Context context = getContext();
        if(context == null){
            return;
        }

        // refresh list items
        swipeRefresh = view.findViewById(R.id.swipeRefreshGroupThreadList);
        swipeRefresh.setOnRefreshListener(this);
        tvNoGroups = view.findViewById(R.id.tvNoGroups);

        RecyclerView recyclerView =  view.findViewById(R.id.group_recycler_view);

        groupThreadList = new ArrayList<>();
        mAdapter = new GroupThreadAdapter(context, groupThreadList, this);
        phoneUtil = PhoneNumberUtil.createInstance(context);


        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(context);

        recyclerView.setLayoutManager(mLinearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Each loadMoreItems call appends a placeholder row and asks the view model for older and
        // newer threads. The result does not come back here; it arrives later through the observed
        // live list.
        recyclerView.addOnScrollListener(new PaginationListener(mLinearLayoutManager) {
            @Override
            protected void loadMoreItems() {
                currentPage += 1;
                Lg.d(TAG, "Recycler Scroll Current Page: " + currentPage);
                // A GroupThread built with true is the marker that removeLoading recognises
                // through getIsLoading.
                GroupThread newThread = new GroupThread(true);
                addLoading(newThread);
                NavigationViewModel.getInstance().getGroupThreadOldestLatestFromApi();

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

        recyclerView.setAdapter(mAdapter);
        // The adapter starts over an empty list, so the empty label shows until the first
        // emission.
        tvNoGroups.setVisibility(mAdapter.getItemCount() < 1 ? View.VISIBLE : View.GONE);

        NavigationActivity activity = (NavigationActivity)getActivity();
        if(activity == null){
            return;
        }

        // The fragment's view is the lifecycle owner. If there is no activity, nothing is observed and
        // the list stays empty.
        activity.getNavigationViewModel()
                .getUsersGroupLiveList()
                .observe(getViewLifecycleOwner(), this::showAllUsers);


        Lg.d(TAG, "Message Fragment View Created");


    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs for each LiveData emission; a null emission is ignored and leaves the spinner as it
     * was. Clearing and refilling the shared list drops any placeholder appended by addLoading,
     * and notifyDataSetChanged redraws every row. The removeLoading call then resets isLoading. It
     * removes the last row only if that row is itself marked as loading.
     */
    private void showAllUsers(List<GroupThread> groupThreads) {
        if(groupThreads == null){
            return;
        }

        Lg.d(TAG, "Update Data");
        groupThreadList.clear();
        groupThreadList.addAll(groupThreads);
        mAdapter.notifyDataSetChanged();
        tvNoGroups.setVisibility(mAdapter.getItemCount() < 1 ? View.VISIBLE : View.GONE);

        removeLoading();
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onGroupSelected(GroupThread groupThread) {
        Lg.d(TAG, "Group Selected: " + groupThread.getThreadName());
        Intent intent = new Intent(getContext(), ChatActivity.class);
        String threadName = groupThread.getThreadName();
        // The member string is turned into a readable group name. That name becomes the subtitle,
        // and also the title when U.isEmpty reports the thread name empty.
        String realGroupStr = ThreadHelper.getRealGroupName("null", groupThread.getJaUserNameStr(), phoneUtil);
        threadName = U.isEmpty(threadName) ? realGroupStr : threadName;
        intent.putExtra("threadTitle", threadName);
        intent.putExtra("threadSubtitle", realGroupStr);
        intent.putExtra("call_IO", "call_OUT");
        intent.putExtra("threadId", groupThread.getThreadId());
        intent.putExtra("threadType", "group");
        intent.putExtra("users_str", groupThread.getJaUserNameStr());
        startActivity(intent);
    }

    @Override
    public void searchItem(String query) {
        if(mAdapter != null){
            mAdapter.getFilter().filter(query);
        }
    }


    @Override
    public void onRefresh() {
        Lg.d(TAG, "Swipe refresh triggered");
        NavigationViewModel.getInstance().getGroupThreadOldestLatestFromApi();
        // The spinner is cleared on the main thread after 1500 ms whether or not data has arrived,
        // or sooner if showAllUsers receives a list.
        new Handler().postDelayed(() -> swipeRefresh.setRefreshing(false), 1500);
    }

    /**
     * Appends at the end: with 20 threads the placeholder lands at index 20, and
     * notifyItemInserted(20) animates only that row.
     */
    public void addLoading(GroupThread groupThread) {
        isLoading = true;
        groupThreadList.add(groupThread);
        mAdapter.addLoading();
        mAdapter.notifyItemInserted(groupThreadList.size() - 1);
    }

    /**
     * Only the last row is checked. With 21 rows whose last is a placeholder, index 20 is removed
     * and notifyItemRemoved(20) is sent. With an empty list the position is -1 and nothing is
     * removed, but isLoading is still reset.
     */
    public void removeLoading() {
        isLoading = false;

        int position = groupThreadList.size() - 1;
        if(position >= 0){
            GroupThread threadItem = groupThreadList.get(position);

            if (threadItem != null) {
                if(threadItem.getIsLoading()){

                    groupThreadList.remove(position);
                    mAdapter.removeLoading();
                    mAdapter.notifyItemRemoved(position);
                }
            }
        }
    }


}
