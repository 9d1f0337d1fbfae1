/*
 * Shows contacts as selectable rows for building a group, with a search filter over them. The full
 * list stays in contactList while contactListFiltered holds what is shown; binding, clicks and
 * item count all read the filtered list, and the filter swaps it and redraws. A tap reports the
 * user's phone number to the listener as added or removed, depending on the user's current
 * isSelected flag, then rebinds that row. Each row's picture comes from a remote image URL, or
 * failing that a locally stored image, or the default user drawable.
 */
package net.brivonor.dial.adapter

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jalrilin.ducommcore.helpers.UserNameHelper
import com.jalrilin.ducommcore.model.CreateGroupItem
import com.jalrilin.ducommcore.model.OiiUser
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import com.jalrilin.ducommcore.utils.U

import java.util.Locale

import net.brivonor.dial.R
import net.brivonor.dial.fragment.contact_async_thead_pool.AsyncTaskEx
import net.brivonor.dial.helpers.UserLocalImageHelper

class GroupCreateAdapter(
    private val context: Context,
    private val contactList: ArrayList<OiiUser>,
    private val listener: GroupCreateAdapterListener
) : RecyclerViewAdapterThd<OiiUser>(contactList),
    Filterable {
    private val TAG = GroupCreateAdapter::class.java.simpleName
    /**
     * Rows currently shown; starts as the full contactList and is replaced by publishResults, so
     * positions from RecyclerView index into this list, not into allItems.
     */
    private var contactListFiltered: List<OiiUser>? = contactList
    private val myUserName = P.getUserName(context)

    inner class ContactViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var thumbnail: ImageView
        var name: TextView
        var phone: TextView
        // While true, the click handler does nothing; onBindViewHolder raises it only around
        // setting the row's selected state.
        var toIgnoreCheck: Boolean = false
        val updateTask: AsyncTaskEx<Void, Void, Bitmap?>

        init {
            thumbnail = view.findViewById<ImageView>(R.id.thumbnail)
            name = view.findViewById<TextView>(R.id.name)
            phone = view.findViewById<TextView>(R.id.msg_time_you)

            updateTask = object : AsyncTaskEx<Void, Void, Bitmap?>() {
                override fun doInBackground(vararg voids: Void): Bitmap? {
                    return null
                }
            }
            view.setOnClickListener { view1 ->
                if (toIgnoreCheck) {
                    return@setOnClickListener
                }

                // The position is read at click time; NO_POSITION means the row is not bound to
                // data, so the click is dropped.
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }
                val user = contactListFiltered!![position]
                // The listener call is chosen from the model's flag, not the view's: a selected
                // user is reported as removed, an unselected one as added.
                val isSelected = user.isSelected

                // Change the state
                if (isSelected) {
                    // Unselect
                    listener.onContactRemoved(user.phoneNumberOiiFormat)
                } else {
                    // Select
                    listener.onContactAdded(user.phoneNumberOiiFormat)
                }

                view1.isSelected = !isSelected
                notifyItemChanged(position) // Update the row
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ContactViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.group_create_row_item, parent, false)
        return ContactViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dataHolder = holder as ContactViewHolder
        val user = contactListFiltered!![position]
        val username = user.userName
        val oiiName = user.oiiName
        Lg.d(TAG, "Oii Name: $oiiName")

        dataHolder.name.text = if (U.isEmpty(oiiName)) UserNameHelper.getDisplayName(username) else oiiName
        dataHolder.phone.text = user.phoneNumberOiiFormat
        val isSelected = user.isSelected
        dataHolder.toIgnoreCheck = true
        dataHolder.itemView.isSelected = isSelected
        dataHolder.toIgnoreCheck = false

        loadPP(dataHolder.thumbnail, user)
    }

    private fun loadPP(ivProPic: ImageView, user: OiiUser) {
        //do we have image url
        var url = ""

        // Takes the first non-empty of the small, medium and large URLs, in that order; if all are
        // empty, url stays empty and the local-image branch below is used.
        if (U.notEmpty(user.ppUrlSmall)) {
            url = user.ppUrlSmall
        } else if (U.notEmpty(user.ppUrlMedium)) {
            url = user.ppUrlMedium
        } else if (U.notEmpty(user.ppUrlLarge)) {
            url = user.ppUrlLarge
        }


        // A relative path is resolved against the default bucket
        if (U.notEmpty(url) && !U.isValidUrl(url)) {
            // For example, a stored value such as "pp/1.jpg" that fails isValidUrl becomes
            // C.DEF_BUCKET_HEAD joined with it, and is then checked again below.
            url = U.concatForUrl(C.DEF_BUCKET_HEAD, url)
        }

        if (U.isValidUrl(url)) {
            Glide.with(context).load(url).apply(
                RequestOptions.circleCropTransform().error(R.drawable.user).placeholder(
                    R.drawable.user
                )
            )
                .into(ivProPic)
        } else {
            // Fall back to the locally stored image, if there is one
            val locaImg = UserLocalImageHelper.getLocalImage(user.userName)

            // The local image is used only when it is non-empty and not just equal to the user
            // name; otherwise the default user drawable is loaded. Both branches circle-crop and
            // show that drawable as placeholder and on error.
            Glide.with(context).load(
                if (locaImg != user.userName && U.notEmpty(locaImg)
                ) locaImg
                else R.drawable.user
            )
                .apply(
                    RequestOptions.circleCropTransform().error(R.drawable.user).placeholder(
                        R.drawable.user
                    )
                )
                .into(ivProPic)
        }
    }

    override fun getItemCount(): Int {
        return if (contactListFiltered != null) contactListFiltered!!.size else 0
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * An empty query yields the whole contactList. Otherwise a row matches if its display
             * name, lowercased in the default locale, contains the lowercased query, or if its raw
             * user name contains the query case-sensitively: for query "Ann", display name "anna"
             * matches through the first check and user name "xAnn" through the second. Both names
             * are asserted non-null with !!.
             */
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charString = charSequence.toString()
                var result: List<OiiUser> = contactList
                if (charString.length == 0) {
                    result = contactList
                } else {
                    val filteredList: MutableList<OiiUser> = ArrayList()
                    for (row in contactList) {
                        // Match on the display name or the user name
                        val name = UserNameHelper.getDisplayName(row.userName)!!.lowercase(Locale.getDefault())
                        if (name.contains(
                                charString.lowercase(
                                    Locale.getDefault()
                                )
                            ) || row.userName!!.contains(charSequence)
                        ) {
                            filteredList.add(row)
                        }
                        // Assigned on each pass, so once the loop has run, result is the filtered
                        // list, which is empty if nothing matched.
                        result = filteredList
                    }
                }
                val filterResults = FilterResults()
                filterResults.values = result
                return filterResults
            }

            override fun publishResults(
                charSequence: CharSequence,
                filterResults: FilterResults
            ) {
                contactListFiltered = filterResults.values as ArrayList<OiiUser>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Callbacks to the screen hosting the adapter; this class calls only onContactAdded and
     * onContactRemoved, passing the user's phone number.
     */
    interface GroupCreateAdapterListener {
        fun onContactSelected(contact: CreateGroupItem?)

        fun onContactRemoved(removedPhone: String?)

        fun onContactAdded(addedPhone: String?)
    }
}
