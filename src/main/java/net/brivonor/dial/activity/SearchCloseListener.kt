/*
 * Logs each SearchView close and returns true, marking the close as handled so the default
 * behavior is skipped.
 */
package net.brivonor.dial.activity

import androidx.appcompat.widget.SearchView

import com.jalrilin.ducommcore.utils.Lg

object SearchCloseListener: SearchView.OnCloseListener {
    override fun onClose(): Boolean {
        Lg.i(NavigationActivity.TAG, "Search Closed")
        return true
    }
}
