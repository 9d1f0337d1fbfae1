/*
 * Shows countries with their name, phone prefix and a flag looked up by resource name. Clicking a
 * row sends that row's current adapter position to selectionListener, rather than the Country
 * itself. The caller has to map the position back to its own list.
 */
package net.brivonor.dial.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalrilin.ducommcore.interfaces.SimpleCallback
import com.jalrilin.ducommcore.model.Country

import java.util.ArrayList
import java.util.Locale

import net.brivonor.dial.R
import net.brivonor.dial.utils.Utils

/**
 * Adapter for the country list; reports the position of the clicked country.
 */

class CountryRvAdapter(countries: ArrayList<Country>,
                       private val selectionListener: SimpleCallback<in Int>):
                    RecyclerViewAdapterThd<Country>(countries) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.country_row, parent, false)
        return CountryRowHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holderCasted = holder as CountryRowHolder
        val country = getItem(position)
        holderCasted.tvCountryName.text = country.countryName
        holderCasted.tvPhonePrefix.text = country.phonePrefix
        // The flag resource name is built from the country code. For example, "IN" becomes
        // "flag_in". Locale.ENGLISH keeps the lowercasing the same in every device locale, and a
        // null countryCode throws here.
        holderCasted.ivFlag.setImageResource(Utils.getResId("flag_" + country.countryCode!!.toLowerCase(Locale.ENGLISH)))
        // The listener is replaced on every bind. It reads the holder's position at click time, so
        // the value it reports stays correct after the list changes.
        holderCasted.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Passes the position at click time, not the one bound here. A click while the row
                // has no position (-1) is ignored.
                val position = holder.adapterPosition
                if (position == RecyclerView.NO_POSITION) return
                selectionListener.callback(position)
            }
        })
    }

    class CountryRowHolder(itemView: View):
                RecyclerView.ViewHolder(itemView){
        var tvCountryName: TextView = itemView.findViewById(R.id.tvCountryName)
        var tvPhonePrefix: TextView = itemView.findViewById(R.id.tvCountryCodePhonePrefix)
        var ivFlag: ImageView = itemView.findViewById(R.id.ivCountryFlag)
    }

}
