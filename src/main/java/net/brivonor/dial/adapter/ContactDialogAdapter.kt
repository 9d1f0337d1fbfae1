/*
 * Lists contacts by phone number. A row shows an app marker when the contact has a userName, and
 * an invite button otherwise. A row click passes the contact at the row's current position to
 * selectionListener, and the invite button calls U.shareApp.
 */
package net.brivonor.dial.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalrilin.ducommcore.interfaces.SimpleCallback
import com.jalrilin.ducommcore.model.OiiUser
import com.jalrilin.ducommcore.utils.U

import java.util.ArrayList

import net.brivonor.dial.R

/**
 * Adapter listing contacts by phone number; app users are marked, others get an invite button.
 */

class ContactDialogAdapter(oiiUserList: ArrayList<OiiUser>,
                      private val selectionListener: SimpleCallback<OiiUser>):
                    RecyclerViewAdapterThd<OiiUser>(oiiUserList) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.contact_dialog_row, parent, false)
        return CountryRowHolder(view, selectionListener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holderCasted = holder as CountryRowHolder
        val data = getItem(position)
        holderCasted.tvPhone.text = data.phoneNumber
        // A non-null userName is the only test used to mark a contact as an app user.
        val isAppUser = data.userName != null
        holderCasted.btnInvite.visibility = if (isAppUser) View.GONE else View.VISIBLE
        holderCasted.ivApp.visibility = if (isAppUser) View.VISIBLE else View.GONE
    }

    /**
     * Declared inner so its click handler can reach the adapter's getItem and itemCount.
     */
    inner class CountryRowHolder: RecyclerView.ViewHolder{
        val tvPhone: TextView = itemView.findViewById<TextView>(R.id.tvPhoneContactDialog)!!
        val btnInvite: View = itemView.findViewById<View>(R.id.btnInviteContactDialog)!!
        val ivApp: View = itemView.findViewById<View>(R.id.ivAppUserContactDialog)!!

        /**
         * The listeners are attached once, when the holder is created, rather than on each bind.
         * This works because they resolve the item from the position at click time.
         */
        constructor(itemView: View, selectionListener: SimpleCallback<OiiUser>) : super(itemView){
            btnInvite.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    U.shareApp(itemView.context)
                }
            })

            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val pos = getAdapterPosition()
                    // Skips clicks while the row has no position (-1), and also skips positions
                    // past the end of the list if it shrank before the click arrived.
                    if (pos > -1 && pos < itemCount) {
                        selectionListener.callback(getItem(pos))
                    }
                }
            })
        }
    }

}
