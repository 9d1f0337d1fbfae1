/*
 * Lists group members with display name, user name and a round thumbnail, and reports taps by row
 * position through selectionListener. Items come from the base adapter's allItems via getItem, and
 * each bind also sets the row's click listener.
 */
package net.brivonor.dial.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jalrilin.ducommcore.interfaces.SimpleCallback
import com.jalrilin.ducommcore.model.GroupMember
import com.jalrilin.ducommcore.utils.U

import net.brivonor.dial.R

class GroupMembersRvAdapter(
    val context: Context?,
    groupMembers: ArrayList<GroupMember>, private val selectionListener: SimpleCallback<Int>
) : RecyclerViewAdapterThd<GroupMember>(
    groupMembers
) {

    class GroupRvRowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvUserDisplayName: TextView
        var tvUsername: TextView
        var ivUserProfilePic: ImageView

        init {
            tvUserDisplayName = itemView.findViewById(R.id.tvUserDisplayName)
            tvUsername = itemView.findViewById(R.id.tvUsername)
            ivUserProfilePic = itemView.findViewById(R.id.ivUserProfilePic)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return GroupRvRowHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.group_members_row, parent, false)        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder: GroupRvRowHolder = holder as GroupRvRowHolder
        val item: GroupMember = getItem(position)

        holder.tvUserDisplayName.text = item.displayName
        holder.tvUsername.text = item.username
        // Every member must have a non-null imageUrl; it is asserted here.
        val imageUrl = item.imageUrl!!
        // Passing the text "null" as the opponent name makes showThumbnail treat an imageUrl equal
        // to "null" like an empty one and show the default drawable.
        showThumbnail("null", imageUrl, holder)

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Reads the position when tapped rather than the bound one, so the reported index
                // follows the row after inserts or removals shift it.
                selectionListener.callback(holder.adapterPosition)
            }

        })
    }

    private fun showThumbnail(threadOpponentUsername: String, threadImage: String, holder: GroupRvRowHolder) {
        // Loads the remote image only when it is non-empty and differs from
        // threadOpponentUsername; context must be non-null in both branches.
        if (!U.isEmpty(threadImage) && threadImage != threadOpponentUsername) {

            Glide.with(context!!).load(threadImage).apply(
                RequestOptions.circleCropTransform().error(R.drawable.user).placeholder(
                    R.drawable.user
                )
            )
                .into(holder.ivUserProfilePic)
        } else {
            Glide.with(context!!).load(R.drawable.user)
                .apply(
                    RequestOptions.circleCropTransform().error(R.drawable.user).placeholder(
                        R.drawable.user
                    )
                )
                .into(holder.ivUserProfilePic)
        }
    }

}
