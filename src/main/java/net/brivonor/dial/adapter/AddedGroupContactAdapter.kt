/*
 * Shows the contacts chosen for a group as rows with a name, a round profile picture and a close
 * button. Binding picks the name, and loadPP resolves an image source and loads it through Glide.
 * A close click reads the item at the row's current position, calls remove() on it and passes its
 * phone number to the context, but only when that context implements
 * GroupCreateAdapter.GroupCreateAdapterListener. When isCancelable is false, the button is hidden
 * and its clicks do nothing.
 */
package net.brivonor.dial.adapter

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jalrilin.ducommcore.helpers.UserNameHelper
import com.jalrilin.ducommcore.model.OiiUser
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.U

import java.util.ArrayList

import net.brivonor.dial.R
import net.brivonor.dial.fragment.contact_async_thead_pool.AsyncTaskEx
import net.brivonor.dial.helpers.UserLocalImageHelper

/**
 * Adapter for the contacts already added to a group.
 * Removed contacts are reported to the context when it is a GroupCreateAdapterListener.
 */

class AddedGroupContactAdapter( private val context: Context, items: ArrayList<OiiUser?>,
                         private val isCancelable: Boolean = true):
    RecyclerViewAdapterThd<OiiUser?>(items){

    /**
     * Stays null unless the constructor's context implements the listener interface. In that case
     * removals still happen but are never reported.
     */
    private var contactListener: GroupCreateAdapter.GroupCreateAdapterListener? = null
    init {
        if (context is GroupCreateAdapter.GroupCreateAdapterListener) contactListener =
            context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.added_contact_item, parent, false)
        return AddedContactViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as AddedContactViewHolder
        val data = getItem(position)

        // Prefers oiiName. When it is empty, the name is built from userName by UserNameHelper.
        vh.tv.text = if (U.isEmpty(data?.oiiName)) UserNameHelper.getDisplayName(data?.userName) else data?.oiiName
        loadPP(vh.iv, data)

        //hide the close button
        vh.ivClose.visibility = if (isCancelable) View.VISIBLE else View.GONE

        // A new listener is attached on every bind, replacing the one from the row's previous
        // item. It looks up the item at click time rather than capturing data, so it cannot act on
        // a stale item.
        vh.ivClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The hidden button should not receive clicks, and this check also guards against
                // any that do arrive.
                if(isCancelable) {
                    //get adapter posi of the item which is clicked
                    val pos = vh.adapterPosition
                    if (pos == RecyclerView.NO_POSITION) return
                    // The item is read before remove() so its number can still be reported
                    // afterwards. A null item is reported as an empty string.
                    val item = getItem(pos)
                    remove(pos)
                    contactListener?.onContactRemoved(item?.phoneNumberOiiFormat ?: "")
                }
            }
        })

    }

    /**
     * Loads a remote picture when a usable URL can be built. Otherwise it falls back to a locally
     * stored image, and failing that to R.drawable.user, which is also the placeholder and the
     * error image.
     */
    private fun loadPP(ivProPic: ImageView, user: OiiUser?) {
        // Takes the first non-empty URL in the order small, medium, large. If all three are empty,
        // it uses "".
        var pp = if (U.notEmpty(user?.ppUrlSmall)) user?.ppUrlSmall else (if (U.notEmpty(user?.ppUrlMedium)) user?.ppUrlMedium else if (U.notEmpty(user?.ppUrlLarge)) user?.ppUrlLarge else "")
        // A non-empty value that is not already a valid URL is treated as a path and prefixed with
        // C.DEF_BUCKET_HEAD.
        if (pp != null && U.notEmpty(pp) && !U.isValidUrl(pp)) pp = U.concatForUrl(C.DEF_BUCKET_HEAD, pp)
        // Empty values and values that stay invalid after prefixing fall through to the local
        // lookup.
        if (U.isValidUrl(pp)) {
            Glide.with(context)
                    .load(pp)
                    .apply(RequestOptions.circleCropTransform()
                            .error(R.drawable.user)
                            .placeholder(R.drawable.user))
                    .into(ivProPic)
        } else {
            val fileName = UserLocalImageHelper.getLocalImage(user?.userName)
            // The default drawable is used when the helper returns nothing or returns the userName
            // unchanged.
            Glide.with(context)
                    .load(if (fileName == user?.userName || !U.notEmpty(fileName)) R.drawable.user else fileName)
                    .apply(RequestOptions.circleCropTransform()
                            .error(R.drawable.user)
                            .placeholder(R.drawable.user))
                    .into(ivProPic)
        }
    }

    class AddedContactViewHolder(view: View): RecyclerView.ViewHolder(view){
        /**
         * The !! makes inflation fail at once if added_contact_item lacks any of these ids.
         */
        val iv: ImageView = itemView.findViewById<ImageView>(R.id.ivUserAddedGroupContact)!!
        val tv: TextView = itemView.findViewById<TextView>(R.id.tvNameAddedGroupContact)!!
        val ivClose: ImageView = itemView.findViewById<ImageView>(R.id.ivCloseAddedGroupContact)!!
        internal var updateTask: AsyncTaskEx<Void, Void, Bitmap> = object : AsyncTaskEx<Void, Void, Bitmap>() {
            override fun doInBackground(vararg voids: Void?): Bitmap? { return null }
        }
    }
}
