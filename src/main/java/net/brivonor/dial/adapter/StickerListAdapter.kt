/*
 * Shows a list of Sticker items in a RecyclerView, inflating sticker_item for each row and loading
 * its image with Glide. Binding prefers the large URL and falls back to the small one. If
 * U.isValidUrl rejects that URL, it is passed with C.DEF_BUCKET_HEAD to U.concatForUrl and checked
 * again, and a placeholder drawable is shown if it is still rejected. Row taps go to the
 * StickerClicker given to the constructor.
 */
package net.brivonor.dial.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.jalrilin.ducommcore.interfaces.StickerClicker
import com.jalrilin.ducommcore.model.Sticker
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.U

import net.brivonor.dial.R

class StickerListAdapter: RecyclerViewAdapterThd<Sticker> {

    private val context: Context
    private val clicker: StickerClicker

    constructor(context: Context, stickerList: ArrayList<Sticker>, clicker: StickerClicker) : super(stickerList) {
        this.context = context
        this.clicker = clicker
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val view: View = LayoutInflater.from(parent.context).inflate(
            R.layout.sticker_item, parent, false)
        return StickerViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val stickerHolder = holder as StickerViewHolder

        val sticker = getItem(position)
        // A null largeUrl falls back to smallUrl, which may also be null.
        val url = if (sticker.largeUrl != null) sticker.largeUrl else sticker.smallUrl

        // A null url becomes an empty string here, so concatForUrl always gets a non-null second
        // argument.
        val validUrl = if (U.isValidUrl(url)) url else U.concatForUrl(
            C.DEF_BUCKET_HEAD, url ?: ""
        )

        if (U.isValidUrl(validUrl)) {
            Glide.with(context).load(validUrl).into(stickerHolder.ivSticker)
        } else {
            stickerHolder.ivSticker.setImageResource(R.drawable.ic_sticker)
        }

        // adapterPosition is read when the tap happens, not at bind time, and can be
        // RecyclerView.NO_POSITION while the row is being removed; the sticker is the one captured
        // at bind.
        stickerHolder.itemView.setOnClickListener { clicker.onStickerClick(sticker, holder.adapterPosition) }
    }

    inner class StickerViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        val ivSticker: ImageView = itemView.findViewById(R.id.ivSticker)
    }
}
