// Stand-in for the SubtitleCollapsingToolbarLayout view library: a CollapsingToolbarLayout that also holds a subtitle.
package com.google.android.material.appbar;

import android.content.Context;
import android.util.AttributeSet;

public class SubtitleCollapsingToolbarLayout extends CollapsingToolbarLayout {
    private CharSequence subtitle;

    public SubtitleCollapsingToolbarLayout(Context context) {
        super(context);
    }

    public SubtitleCollapsingToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubtitleCollapsingToolbarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CharSequence getSubtitle() {
        return subtitle;
    }

    /**
     * The subtitle is only stored here, whereas the library's layout also draws it on screen.
     */
    public void setSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
    }
}
