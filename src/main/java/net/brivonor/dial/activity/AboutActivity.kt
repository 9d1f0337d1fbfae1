/*
 * Shows the about layout under the fixed title "About", with an up arrow that acts as back.
 */
package net.brivonor.dial.activity

import net.brivonor.dial.R

class AboutActivity : BaseActivity() {

    override fun getLayoutResId(): Int = R.layout.activity_about

    override fun getDisplayHomeAsUpEnabled(): Boolean = true

    override fun getPageTitle(): String = "About"
}
