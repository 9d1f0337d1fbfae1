/*
 * Shows sticker packs in a store list, where each row has a name, a thumbnail, a banner and an Add
 * button. At construction the IDs from P.getAddedStickerPacks are copied into packSet. Each bind
 * labels a row Added and disables its button when packSet holds that pack ID. Tapping Add on a
 * pack not yet in the set passes its ID to P.addStickerPack, records it in packSet and asks for
 * the row to be rebound.
 */
package net.brivonor.dial.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.jalrilin.ducommcore.model.StickerPack
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.D
import com.jalrilin.ducommcore.utils.P
import com.jalrilin.ducommcore.utils.U

import net.brivonor.dial.R
import net.brivonor.dial.viewholder.StoreStickerViewHolder

class StoreStickerAdapter(val context: Context, items: ArrayList<StickerPack>) :
    RecyclerViewAdapterThd<StickerPack>(items) {

    /**
     * Pack IDs treated as already added; this adapter only ever adds to it.
     */
    private val packSet: HashSet<String> =  HashSet()

    init {
        val array = P.getAddedStickerPacks(context)
        for (i in 0 until array.length()) {
            packSet.add(array[i].toString())
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.sticker_store_item, parent, false)
        return StoreStickerViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val h = holder as StoreStickerViewHolder
        // Positional destructuring takes StickerPack's first four component values in declaration
        // order, so reordering that class's properties would change what lands here.
        val (packId, name, thumbUrl, bannerUrl) = getItem(position)
        h.tvName.text = name
        // Cleared on every bind so a recycled row never keeps earlier details text.
        h.tvDetails.text = ""

        var headUrl =
            if (U.isValidUrl(thumbUrl)) thumbUrl else U.concatForUrl(C.DEF_BUCKET_HEAD, thumbUrl)

        if (U.isValidUrl(headUrl)) {
            Glide.with(context).load(headUrl).into(h.ivSticker)
        } else {
            h.ivSticker.setImageResource(R.drawable.ic_sticker)
        }

        // headUrl is reused for the banner, with the same fallback through C.DEF_BUCKET_HEAD but a
        // different placeholder.
        headUrl =
            if (U.isValidUrl(bannerUrl)) bannerUrl else U.concatForUrl(C.DEF_BUCKET_HEAD, bannerUrl)

        if (U.isValidUrl(headUrl)) {
            Glide.with(context).load(headUrl).into(h.ivBanner)
        } else {
            h.ivBanner.setImageResource(R.drawable.guide_bg)
        }

        val isAdded = packSet.contains(packId)

        h.btnAdd.text = if (isAdded) "Added" else "Add"
        h.btnAdd.isEnabled = !isAdded

        h.btnAdd.setOnClickListener {
            // isAdded is fixed at bind time; after an add, notifyItemChanged rebinds the row so
            // its next listener sees the pack as added.
            if (isAdded) {
                D.showToastShort(context, "Already Added Pack")
            } else {
                P.addStickerPack(context, packId)
                h.btnAdd.text = "Added"
                h.btnAdd.isEnabled = false
                packSet.add(packId)
                notifyItemChanged(h.adapterPosition)
            }
        }
    }
}
