/*
 * Looks up the four TextViews of a package card once, then fills them from a PackageModel through
 * bindModel.
 */
package net.brivonor.dial.paymentgateway

import android.view.View
import android.widget.TextView

import com.jalrilin.ducommcore.model.PackageModel

import net.brivonor.dial.R

class PackageHolder(val view: View){
    private val minsAmount: TextView = view.findViewById(R.id.tvMinsAmountCardPackage)
    private val duration: TextView = view.findViewById(R.id.tvDurationCardPackage)
    private val rate: TextView = view.findViewById(R.id.tvRateCardPackage)
    private val price: TextView = view.findViewById(R.id.tvPriceCardPackage)
 fun bindModel(model: PackageModel?) {
     // With a null model nothing is written, so the views keep whatever text they already had.
     if (model!=null) {
         minsAmount.text = model.packageMins.toString()
         duration.text = model.packageDuration.toString()
         rate.text = model.packageRate.toString()
         price.text = model.packagePrice.toString()
     }
    }

}
