/*
 * Supplies the activity_my_balance layout and an enabled home-as-up flag to BaseActivity through
 * its overridable hooks; onCreate adds nothing of its own.
 */
package net.brivonor.dial.activity

import android.os.Bundle

import net.brivonor.dial.R

class MyBalanceActivityOld : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun getDisplayHomeAsUpEnabled(): Boolean {
        return true
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_my_balance
    }

    companion object {
        const val TAG = "CreditActivity"
    }
}
