/*
 * Shows the stored balance and expiry right away, then refreshes them from the profile call. It
 * also lists the packages from the server and turns a chosen package into a payment. The activity
 * is its own PackagesAdapterListener: a tap reaches onPackageSelected, which requests an invoice.
 * On a 2xx answer it opens PaymentGatewayWebViewActivity with a BKashPayment built from the
 * response data.
 */
package net.brivonor.dial.paymentgateway

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalrilin.ducommcore.apis.ProfileApis
import com.jalrilin.ducommcore.apis.Rester
import com.jalrilin.ducommcore.callback.GenericCallbacks
import com.jalrilin.ducommcore.model.PackageModel
import com.jalrilin.ducommcore.utils.D
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import com.jalrilin.ducommcore.utils.U

import net.brivonor.dial.R
import net.brivonor.dial.activity.BaseActivity
import net.brivonor.dial.adapter.PackagesAdapter

class BalanceActivityDemo: BaseActivity(), PackagesAdapter.PackagesAdapterListener {
    companion object{
        const val TAG = "BalanceActivityDemo"
    }
    override fun getLayoutResId()= R.layout.activity_my_balance_old

    val views = ArrayList<View>()

    override fun getDisplayHomeAsUpEnabled()= true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = "My Balance"
        // Shows the cached value from P before the network refresh. The same format is rebuilt in
        // updateBalance, so the two must stay in step.
        findViewById<TextView>(R.id.tvCurrentBalanceAmountMyBalance).text = "\u09F3 ${U.roundBalanceToTwoFloatingPoints(P.getBalance(this))}"
        findViewById<TextView>(R.id.tvCurrentExpiryDate).text = "Expires on ${P.getExpiryDate(this)}"
        // Started before the list is set up. Its success callback rewrites the same two TextViews.
        updateBalance()
        // Starts empty; the GET_PACKAGES callback fills it through replace.
        val adapter = PackagesAdapter(this, ArrayList(), this)
        findViewById<RecyclerView>(R.id.rvPackagesMyBalance).apply {
            layoutManager = LinearLayoutManager(this@BalanceActivityDemo)
            this.adapter = adapter
        }
        // An error answer has no packages, so the list stays empty.
        Rester.execute(this, Rester.API.GET_PACKAGES, null, Rester.ResterPack(this, { _, response, _ ->
            val packages = ArrayList<PackageModel>()
            // Packages are read from response.data.packages.
            val ja = U.getJSONArrayJ(U.getJSONObjectJ(response, "data"), "packages")
            // Each element maps its keys into the PackageModel constructor in the order id, name,
            // mins, duration, rpm, rate_string, price.
            for (i in 0 until ja.length()) ja.getJSONObject(i).let { jo ->
                packages.add(PackageModel(U.getIntJ(jo, "id"), U.getStringJ(jo, "name"), U.getIntJ(jo, "mins"), U.getStringJ(jo, "duration"),
                    U.getStringJ(jo, "rpm"), U.getStringJ(jo, "rate_string"), U.getIntJ(jo, "price")))
            }
            // Replaces the whole list at once, not appending.
            adapter.replace(packages)
        }))
    }

    /** Creates the invoice for the package and opens the payment page for it. */
    override fun onPackageSelected(pack: PackageModel) {
        // Sends packageId then packagePrice as the invoice arguments.
        Rester.execute(this, Rester.API.INVOICE, arrayOf(pack.packageId, pack.packagePrice), Rester.ResterPack(this, { code, response, _ ->
            if (code <= 299) {
                // Any code up to 299 counts as success. The extra key "bkash" must match the key
                // the payment activity reads.
                startActivity(Intent(this, PaymentGatewayWebViewActivity::class.java)
                    .putExtra("bkash", BKashPayment(U.getJSONObjectJ(response, "data"))))
            } else {
                // Uses the server's "message" when present, else a text carrying the status code,
                // e.g. "status: 500".
                D.showToastLong(this, U.getStringJ(response, "message", "Invoice could not be created. status: $code"))
            }
        }))
    }

    private fun updateBalance(){
        ProfileApis.getMyProfileDetailsStoreSharePref(this, object : GenericCallbacks {
            override fun onSuccess(vararg o: Any?) {
                Lg.d("balance updated", P.getBalance(this@BalanceActivityDemo))
                // The callback thread is not guaranteed to be the main one, so view updates are
                // posted to the UI thread.
                runOnUiThread {
                    findViewById<TextView>(R.id.tvCurrentBalanceAmountMyBalance).text = "\u09F3 ${U.roundBalanceToTwoFloatingPoints(P.getBalance(this@BalanceActivityDemo))}"
                    findViewById<TextView>(R.id.tvCurrentExpiryDate).text = "Expires on ${P.getExpiryDate(this@BalanceActivityDemo)}"
                }
            }

            // On failure it only logs, and the text set in onCreate stays.
            override fun onError(errorMsg: String?) {
                Lg.d("balance update failed", P.getBalance(this@BalanceActivityDemo))
            }
        })
    }
}
