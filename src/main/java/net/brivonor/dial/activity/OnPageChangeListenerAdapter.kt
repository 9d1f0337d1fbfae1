/*
 * Turns ViewPager page-change events into optional lambdas, so a caller passes only the handlers
 * it needs as named arguments. Each override passes its arguments on unchanged and does nothing
 * when its lambda is null. Because the class is open, a subclass can override a method instead.
 */
package net.brivonor.dial.activity

import androidx.viewpager.widget.ViewPager

open class OnPageChangeListenerAdapter(
        private val onPageScrollStateChanged: ((Int) -> Unit)? = null,
        private val onPageScrolled: ((Int, Float, Int) -> Unit)? = null,
        private val onPageSelected: ((Int) -> Unit)? = null
) : ViewPager.OnPageChangeListener {

    override fun onPageScrollStateChanged(state: Int) {
        onPageScrollStateChanged?.invoke(state)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        onPageScrolled?.invoke(position, positionOffset, positionOffsetPixels)
    }

    override fun onPageSelected(position: Int) {
        onPageSelected?.invoke(position)
    }
}
