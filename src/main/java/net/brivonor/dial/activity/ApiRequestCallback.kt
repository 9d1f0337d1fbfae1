/*
 * Handles a completed request by logging the stored balance and then, on the UI thread, updating
 * the balance entry in the navigation drawer. It sets the activity as the drawer's item listener
 * again and styles that entry's action view as bold accent text. Both the log and the label read
 * the balance through P with the given context, not from the callback arguments.
 */
package net.brivonor.dial.activity

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.TextView

import androidx.core.view.MenuItemCompat

import com.jalrilin.ducommcore.callback.GenericCallbacks
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import com.jalrilin.ducommcore.utils.U
import com.google.android.material.navigation.NavigationView

import net.brivonor.dial.R

/**
 * Logs the balance and shows it in the navigation drawer's balance item.
 */
class ApiRequestCallback(private val activity:NavigationActivity, private val context: Context):GenericCallbacks {


    override fun onSuccess(vararg args: Any) {
        Lg.d("balance", P.getBalance(context))

        // View lookups and changes must happen on the main thread, so this work is posted through
        // runOnUiThread in case the callback arrives on another thread.
        activity.runOnUiThread {
            val navigationMenu = activity.findViewById<NavigationView>(R.id.nav_view).apply {
                setNavigationItemSelectedListener(activity)
            }.menu

            // If the nav_my_balance item has no action view, or one that is not a TextView, this
            // cast throws.
            var itemBalance = MenuItemCompat.getActionView(navigationMenu.findItem(R.id.nav_my_balance)) as TextView
            itemBalance.gravity = Gravity.CENTER_VERTICAL
            itemBalance.setTypeface(null, Typeface.BOLD)
            itemBalance.setTextColor(activity.resources.getColor(R.color.colorAccent))
            // The text is the currency string followed directly by the balance as U rounds it,
            // with no separator between them.
            itemBalance.text =  P.getCurrency(context) + U.roundBalanceToTwoFloatingPoints(P.getBalance(context))
        }
    }

    override fun onError(error: String?) {
    }

}
