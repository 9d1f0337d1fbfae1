/*
 * Moves the activity's ViewPager to page index 1, and does nothing when viewPager is null.
 */
package net.brivonor.dial.activity

class ShowSecondPageRunnable(private val activity: NavigationActivity): Runnable {

    override fun run() {
        activity.viewPager?.setCurrentItem(1)
    }
}
