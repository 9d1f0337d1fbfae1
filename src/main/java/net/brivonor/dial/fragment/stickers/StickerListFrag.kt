/*
 * Shows the stickers of one pack as a four-column grid. newInstance stores the pack's id, name and
 * icon URL as fragment arguments, and the pack id is used to filter the host ChatActivity's
 * sticker LiveData. The first filtered snapshot builds a StickerListAdapter that reports clicks to
 * the host as a StickerClicker. The fragment then observes the LiveData for as long as the view
 * exists, and each new list is filtered again and swapped into that same adapter.
 */
package net.brivonor.dial.fragment.stickers

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager

import com.jalrilin.ducommcore.interfaces.StickerClicker
import com.jalrilin.ducommcore.model.Sticker
import com.jalrilin.ducommcore.model.StickerPack
import com.jalrilin.ducommcore.utils.Lg

import kotlinx.android.synthetic.main.simple_list.*

import net.brivonor.dial.R
import net.brivonor.dial.activity.ChatActivity
import net.brivonor.dial.adapter.StickerListAdapter

class StickerListFrag : Fragment() {
    private lateinit var clicker: StickerClicker

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host does not implement StickerClicker; the fragment
        // cannot be attached anywhere else.
        clicker = context as StickerClicker
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.simple_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val stickerListLive = (activity as ChatActivity).stickerViewModel.stickerListLive
        // Null when no arguments were set; in that case only stickers whose packId is null match
        // the filters below.
        val packId = arguments?.getString(KEY_PACK_ID)
        // Takes the current value once, and a null value gives an empty grid until the observer
        // delivers a list. With stickers of packId "a", "a", "b" and packId "a", the grid starts
        // with 2 items.
        val stickers = ArrayList(stickerListLive.getValue()?.filter {
            it.packId == packId
        } ?: emptyList())

        Lg.d("StickerListFrag", "#Stickers for $packId = ${stickers.size}")
        val adapter = StickerListAdapter(activity!!, stickers, clicker)
        // rvSimple comes from the simple_list layout inflated in onCreateView, so this must run
        // after that view exists.
        rvSimple.layoutManager = GridLayoutManager(activity!!, 4)
        rvSimple.adapter = adapter
        // Using viewLifecycleOwner removes the observer when the view is destroyed, so updates
        // never reach an rvSimple that is gone; once started, the latest value is also delivered
        // here again.
        stickerListLive.observe(
                viewLifecycleOwner,
                Observer<ArrayList<Sticker>> {
                    // A null emission is skipped, so the grid keeps whatever it showed before.
                    if (null == it) return@Observer
                    val new = ArrayList(it.filter {
                        it.packId == packId
                    })
                    // The adapter is replaced with every update for this pack, so a pack that
                    // started empty is refreshed too.
                    adapter.replace(new)
                })
    }

    companion object {
        private const val KEY_PACK_ID = "_sticker_pack_id"
        private const val KEY_PACK_NAME = "_sticker_pack_name"
        private const val KEY_PACK_URL = "_sticker_pack_icon_url"

        @JvmStatic
        fun newInstance(stickerPack: StickerPack): StickerListFrag {
            val bundle = Bundle().apply {
                putString(KEY_PACK_ID, stickerPack.id)
                putString(KEY_PACK_NAME, stickerPack.name)
                putString(KEY_PACK_URL, stickerPack.iconUrl)
            }
            val frag = StickerListFrag()
            frag.arguments = bundle
            return frag
        }
    }
}
