/*
 * Holds the views of one sticker-pack row in the store list, looking each one up by id once when
 * the holder is built so binding code can reuse them.
 */
package net.brivonor.dial.viewholder

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.brivonor.dial.R

class StoreStickerViewHolder(val v: View) : RecyclerView.ViewHolder(v) {
    val ivSticker: ImageView = v.findViewById(R.id.ivStickerStore)
    val ivBanner: ImageView = v.findViewById(R.id.ivBannerStickerStore)
    val btnAdd: Button = v.findViewById(R.id.btnStickerAddStore)
    val tvName: TextView = v.findViewById(R.id.tvPackNameStickerStore)
    val tvDetails: TextView = v.findViewById(R.id.tvPackDetailsStickerStore)
}
