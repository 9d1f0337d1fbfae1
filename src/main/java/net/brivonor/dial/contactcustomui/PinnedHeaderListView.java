/*
 * Draws one extra view, the pinned header, on top of the list rows. onMeasure sizes it, onLayout
 * places it at the top and asks configureHeaderView where it belongs, and dispatchDraw paints it
 * after the rows. The adapter also calls configureHeaderView on each scroll, so the header is
 * repositioned both on layout and while scrolling.
 */
package net.brivonor.dial.contactcustomui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the title of the top section pinned at its top; the next section pushes
 * it up (fading it, when transparency changes are enabled). The adapter must be a
 * SearchablePinnedHeaderListViewAdapter set as the list's scroll listener.
 */
public class PinnedHeaderListView extends ListView {

    /**
     * Never added as a real child of the list: it is measured, laid out and drawn by hand here.
     */
    private View header;
    private boolean headerVisible;
    private int headerWidth;
    private int headerHeight;
    private boolean enableHeaderTransparencyChanges = true;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPinnedHeaderView(View view) {
        header = view;
        requestLayout();
    }

    public void setEnableHeaderTransparencyChanges(boolean enable) {
        enableHeaderTransparencyChanges = enable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (header != null) {
            measureChild(header, widthMeasureSpec, heightMeasureSpec);
            headerWidth = header.getMeasuredWidth();
            headerHeight = header.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (header != null) {
            // Reset to y = 0 on each layout, before configureHeaderView may shift it upward.
            header.layout(0, 0, headerWidth, headerHeight);
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    void configureHeaderView(int position) {
        ListAdapter adapter = getAdapter();
        if (header == null || !(adapter instanceof SearchablePinnedHeaderListViewAdapter)) return;
        SearchablePinnedHeaderListViewAdapter<?> a = (SearchablePinnedHeaderListViewAdapter<?>) adapter;
        int state = a.getPinnedHeaderState(position);
        headerVisible = state != SearchablePinnedHeaderListViewAdapter.PINNED_HEADER_GONE;
        if (!headerVisible) return;
        int y = 0;
        int alpha = 255;
        View first = getChildAt(0);
        // Example: headerHeight 60 and a first row whose bottom is at 45 give y = -15, so the
        // header slides up 15 px, with alpha 255 * 45 / 60 = 191.
        if (state == SearchablePinnedHeaderListViewAdapter.PINNED_HEADER_PUSHED_UP && first != null
                && first.getBottom() < headerHeight) {
            y = first.getBottom() - headerHeight;
            // Integer arithmetic: alpha falls linearly from 255 to 0 as the first row's bottom
            // moves from headerHeight to 0.
            if (enableHeaderTransparencyChanges) alpha = 255 * (headerHeight + y) / headerHeight;
        }
        a.configurePinnedHeader(header, position, alpha);
        // The header is laid out again only when its offset changed, but invalidate still runs on
        // every call so that a new alpha or title is drawn.
        if (header.getTop() != y) header.layout(0, y, headerWidth, headerHeight + y);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after super, so the header covers the top rows rather than sitting under them.
        if (headerVisible && header != null) drawChild(canvas, header, getDrawingTime());
    }
}
