/*
 * Base adapter for sectioned, filterable lists. Row data comes from getOriginalList(), section
 * lookups go through an optional SectionIndexer, and subclasses supply the titles and filter
 * rules. PinnedHeaderListView asks getPinnedHeaderState and configurePinnedHeader how to draw its
 * header, while this adapter, registered as the scroll listener, sends each first visible position
 * back to the view. Filtering runs doFilter over a copy of the list in the Filter's background
 * pass, passes the matches to updateContactList when they are published, and then refreshes the
 * rows.
 */
package net.brivonor.dial.contactcustomui;

import android.graphics.Color;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A sectioned list adapter over getOriginalList(): it shows each section's title on the first row
 * of the section, feeds the pinned header of a PinnedHeaderListView while the list scrolls, and
 * filters the list with doFilter, handing the result to updateContactList.
 */
public abstract class SearchablePinnedHeaderListViewAdapter<T> extends BaseAdapter
        implements SectionIndexer, AbsListView.OnScrollListener, Filterable {

    /**
     * GONE hides the header, and VISIBLE pins it flat at the top. PUSHED_UP marks the last row of
     * a section, where the next section's title starts pushing the header up.
     */
    static final int PINNED_HEADER_GONE = 0;
    static final int PINNED_HEADER_VISIBLE = 1;
    static final int PINNED_HEADER_PUSHED_UP = 2;

    /**
     * Null until setSectionIndexer is called; until then the section methods report no sections
     * and position 0, so no titles or pinned header appear.
     */
    private SectionIndexer sectionIndexer;
    private int pinnedHeaderBackgroundColor;
    private int pinnedHeaderTextColor;
    private Filter filter;

    public abstract CharSequence getSectionTitle(int sectionIndex);

    public abstract boolean doFilter(T item, CharSequence constraint);

    public abstract int doFilterIndexOf(T item, CharSequence constraint);

    public abstract boolean updateContactList(ArrayList<T> filteredList, boolean isRefreshAdapter);

    public abstract ArrayList<T> getOriginalList();

    public void setPinnedHeaderBackgroundColor(int color) {
        pinnedHeaderBackgroundColor = color;
    }

    public void setPinnedHeaderTextColor(int color) {
        pinnedHeaderTextColor = color;
    }

    public void setSectionIndexer(SectionIndexer sectionIndexer) {
        this.sectionIndexer = sectionIndexer;
        notifyDataSetChanged();
    }

    @Override
    public Object[] getSections() {
        return sectionIndexer == null ? new Object[0] : sectionIndexer.getSections();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return sectionIndexer == null ? 0 : sectionIndexer.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return sectionIndexer == null ? 0 : sectionIndexer.getSectionForPosition(position);
    }

    @Override
    public int getCount() {
        ArrayList<T> list = getOriginalList();
        return list == null ? 0 : list.size();
    }

    @Override
    public T getItem(int position) {
        return getOriginalList().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever filtering changes the list.
        return position;
    }

    /**
     * Shows the section title on the first row of a section only; the divider, when given, is
     * hidden on the last row of a section.
     */
    public void bindSectionHeader(TextView headerView, View dividerView, int position) {
        int section = getSectionForPosition(position);
        // Example with sections starting at 0 and 5: position 5 is in section 1, whose first
        // position is 5, so its title shows. Position 6 gets INVISIBLE, which keeps the header's
        // space so all rows stay the same height.
        boolean first = getSections().length > 0 && getPositionForSection(section) == position;
        if (first) headerView.setText(getSectionTitle(section));
        headerView.setVisibility(first ? View.VISIBLE : View.INVISIBLE);
        if (dividerView != null)
            dividerView.setVisibility(getPinnedHeaderState(position) == PINNED_HEADER_PUSHED_UP ? View.GONE : View.VISIBLE);
    }

    int getPinnedHeaderState(int position) {
        // With sections starting at 0 and 5, position 4 is PUSHED_UP because section 1 begins at
        // 5, while position 3 is VISIBLE. The last section never reports PUSHED_UP, since it has
        // no next section.
        if (position < 0 || position >= getCount() || getSections().length == 0) return PINNED_HEADER_GONE;
        int section = getSectionForPosition(position);
        if (section + 1 < getSections().length && getPositionForSection(section + 1) == position + 1)
            return PINNED_HEADER_PUSHED_UP;
        return PINNED_HEADER_VISIBLE;
    }

    /**
     * The pinned header view is a TextView showing the title of the section at position.
     */
    void configurePinnedHeader(View header, int position, int alpha) {
        // The view passed to setPinnedHeaderView must be a TextView, or this cast throws
        // ClassCastException.
        TextView textView = (TextView) header;
        textView.setText(getSectionTitle(getSectionForPosition(position)));
        textView.setTextColor(withAlpha(pinnedHeaderTextColor, alpha));
        textView.setBackgroundColor(withAlpha(pinnedHeaderBackgroundColor, alpha));
    }

    private static int withAlpha(int color, int alpha) {
        // Scales the colour's own alpha: a colour at alpha 128 drawn with alpha 191 becomes 128 *
        // 191 / 255 = 95, so translucent colours stay proportionally translucent.
        return Color.argb(Color.alpha(color) * alpha / 255, Color.red(color), Color.green(color), Color.blue(color));
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Reacts only when attached to a PinnedHeaderListView; other lists using this adapter
        // scroll without a pinned header.
        if (view instanceof PinnedHeaderListView)
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public Filter getFilter() {
        // Built once and reused, so every getFilter call returns the same Filter.
        if (filter == null) filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<T> filtered = new ArrayList<>();
                // A null query becomes empty text, so doFilter never receives null.
                CharSequence c = constraint == null ? "" : constraint;
                // Runs on the Filter's worker thread and iterates a copy, so changes made to the
                // original list during the pass don't disturb the loop.
                for (T item : new ArrayList<>(getOriginalList()))
                    if (doFilter(item, c)) filtered.add(item);
                FilterResults results = new FilterResults();
                results.values = filtered;
                results.count = filtered.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty query restores the whole list.
                updateContactList((ArrayList<T>) results.values, constraint == null || constraint.length() == 0);
                notifyDataSetChanged();
            }
        };
        return filter;
    }
}
