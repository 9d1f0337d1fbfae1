package net.brivonor.dial.paymentgateway

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.jalrilin.ducommcore.apis.ProfileApis
import com.jalrilin.ducommcore.callback.GenericCallbacks
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import com.jalrilin.ducommcore.utils.U

import net.brivonor.dial.R
import net.brivonor.dial.activity.BaseActivity

class BalanceActivityDemo: BaseActivity() {
    companion object{
        const val TAG = "BalanceActivityDemo"
    }
    override fun getLayoutResId()= R.layout.activity_my_balance_old

    val views = ArrayList<View>()

    override fun getDisplayHomeAsUpEnabled()= true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = "My Balance"
        // Shows the stored balance and expiry at once. updateBalance then refreshes them from the
        // server.
        findViewById<TextView>(R.id.tvCurrentBalanceAmountMyBalance).text = "\u09F3 ${U.roundBalanceToTwoFloatingPoints(P.getBalance(this))}"
        findViewById<TextView>(R.id.tvCurrentExpiryDate).text = "Expires on ${P.getExpiryDate(this)}"
        updateBalance()
    }

    private fun updateBalance(){
        ProfileApis.getMyProfileDetailsStoreSharePref(this, object : GenericCallbacks {
            override fun onSuccess(vararg o: Any?) {
                Lg.d("balance updated", P.getBalance(this@BalanceActivityDemo))
                // Views are set through runOnUiThread, so this works whichever thread the callback
                // runs on.
                runOnUiThread {
                    findViewById<TextView>(R.id.tvCurrentBalanceAmountMyBalance).text = "\u09F3 ${U.roundBalanceToTwoFloatingPoints(P.getBalance(this@BalanceActivityDemo))}"
                    findViewById<TextView>(R.id.tvCurrentExpiryDate).text = "Expires on ${P.getExpiryDate(this@BalanceActivityDemo)}"
                }
            }

            override fun onError(errorMsg: String?) {
                // On failure the stored values already shown stay on screen.
                Lg.d("balance update failed", P.getBalance(this@BalanceActivityDemo))
            }
        })
    }
}
