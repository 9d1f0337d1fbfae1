/*
 * Shows the user's added sticker packs in a swipeable pager with one icon tab per pack. When the
 * view is created, it reads the packs from the ChatActivity view model's LiveData, keeps only the
 * ids that P.getAddedStickerPacks returns, in that order, and gives the result to a
 * FragmentStatePagerAdapter that builds a StickerListFrag for each pack. The packList field is
 * shared by the adapter and the LiveData observer. On each change the list is rebuilt in place,
 * the adapter is notified, and the tab icons are set again.
 */
package net.brivonor.dial.fragment.stickers

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.jalrilin.ducommcore.interfaces.StickerClicker
import com.jalrilin.ducommcore.model.StickerPack
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import com.jalrilin.ducommcore.utils.U
import com.google.android.material.tabs.TabLayout

import org.json.JSONArray

import net.brivonor.dial.R
import net.brivonor.dial.activity.ChatActivity
import net.brivonor.dial.activity.StickerStoreActivity

class StickerPagerFrag : Fragment() {

    private lateinit var emoSwitcher: StickerClicker

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host activity does not implement
        // StickerClicker.
        emoSwitcher = context as StickerClicker
    }

    /**
     * Stays null until syncStickerPacks runs in onViewCreated, and the adapter and observer depend
     * on that through their !! reads.
     */
    private var packList: ArrayList<StickerPack>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_stickers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx: Context = activity as Context

        val packListLive = (activity as ChatActivity).stickerViewModel.packListLive
        // If the LiveData has no value yet, an empty list is used, so packList ends up empty and
        // the no-stickers text is shown.
        val (_, count) = syncStickerPacks(ctx, packListLive.value ?: ArrayList())

        view.findViewById<TextView>(R.id.tvNoStickers).visibility = if (packList!!.size > 0) View.GONE else View.VISIBLE

        stickerPagerAdapter = object : FragmentStatePagerAdapter(childFragmentManager) {
            override fun getItem(position: Int): Fragment {
                // The pager only asks for positions below getCount, so the modulo leaves the
                // position unchanged.
                return StickerListFrag.newInstance(packList!![position % getCount()])
            }

            override fun getCount(): Int {
                return packList!!.size
            }
        }
        requireView().findViewById<ViewPager>(R.id.vpStickers).adapter = stickerPagerAdapter
        // setupWithViewPager creates one tab per adapter page, so the tabs exist before the loop
        // below gives them custom views.
        requireView().findViewById<TabLayout>(R.id.tabStickers).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.vpStickers))

        requireView().findViewById<ImageView>(R.id.ivStoreStickers).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (activity as ChatActivity).setInputStatus(ChatActivity.InputStatus.EMO)
                (activity as ChatActivity).setInputStatus(ChatActivity.InputStatus.NONE)
                startActivityForResult(Intent(ctx, StickerStoreActivity::class.java), 129)
            }
        })
        requireView().findViewById<TextView>(R.id.tvEmoTabSticker)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Tapping the emoji tab passes the host a null sticker and -1 instead of a
                        // real sticker.
                        emoSwitcher.onStickerClick(null, -1)
                    }
                })
        requireView().findViewById<TextView>(R.id.tvStickerTabSticker).isSelected = true

        // Set up tab view customization
        for (i in 0 until requireView().findViewById<TabLayout>(R.id.tabStickers).tabCount) {
            val tab = requireView().findViewById<TabLayout>(R.id.tabStickers).getTabAt(i)
            if (tab != null) {
                // The tab count equals the packList size, so the modulo never wraps. With no
                // packs, the loop does not run, so no modulo by zero happens.
                tab.customView = getTabView(packList!![i % packList!!.size])
            }
        }

        packListLive.observe(viewLifecycleOwner, object :  Observer<ArrayList<StickerPack>> {
            override fun onChanged(packList: ArrayList<StickerPack>?) {
                // The list is cleared in place rather than replaced because the adapter reads this
                // same list object.
                this@StickerPagerFrag.packList!!.clear()

                val ja = P.getAddedStickerPacks(ctx)
                val count = ja.length()
                for (i in 0 until count) {
                    try {
                        // first throws NoSuchElementException when a saved id has no pack in the
                        // new list, and the catch skips that id. For example, saved ids [a, b]
                        // with a live list holding only b gives [b].
                        val matched = packList?.first { it.id == ja.getString(i) }
                        if (matched != null)
                            this@StickerPagerFrag.packList!!.add(matched)
                    } catch (e: NoSuchElementException) {
                        e.printStackTrace()
                    }
                }

                // The adapter is notified, so the tabs are rebuilt to match packList, and then the
                // tab icons are replaced.
                stickerPagerAdapter?.notifyDataSetChanged()
                requireView().findViewById<TextView>(R.id.tvNoStickers).visibility = if (this@StickerPagerFrag.packList!!.size > 0) View.GONE else View.VISIBLE
                for (i in 0 until requireView().findViewById<TabLayout>(R.id.tabStickers).tabCount) {
                    val tab = requireView().findViewById<TabLayout>(R.id.tabStickers).getTabAt(i)
                    if (tab != null) {
                        tab.customView = getTabView(this@StickerPagerFrag.packList!![i % this@StickerPagerFrag.packList!!.size])
                    }
                }
            }
        })
    }

    // Adds or removes packs from packList
    // Returns (JSONArray stickerSetIds, int count)
    private fun syncStickerPacks(ctx: Context, newPackList: ArrayList<StickerPack>): Pair<JSONArray, Int> {
        // The list is created on the first call and emptied on later calls, so the adapter's
        // reference stays valid.
        if (packList == null) {
            packList = ArrayList<StickerPack>()
        } else {
            packList!!.clear()
        }

        // The saved ids decide both which packs are kept and their order. Ids with no matching
        // pack are skipped through the caught exception.
        val ja = P.getAddedStickerPacks(ctx)
        val count = ja.length()

        for (i in 0 until count) {
            try {
                packList!!.add(newPackList.first { it.id == ja.getString(i) })
            } catch (e: NoSuchElementException) {
                e.printStackTrace()
            }
        }

        return Pair(ja, count)
    }

    /**
     * Null until onViewCreated runs, which is why the observer uses a safe call.
     */
    private var stickerPagerAdapter: FragmentStatePagerAdapter? = null

    // Create a view for a pack (to be set on pager tab)
    private fun getTabView(pack: StickerPack) : View {
        val ctx : Context = activity as Context
        val iv = ImageView(ctx)
        iv.setPadding(0,4,0,2)

        var url: String = pack.iconUrl
        // A valid icon URL is used as is. A non-empty value that is not a valid URL is joined to
        // C.DEF_BUCKET_HEAD, and an empty one becomes an empty string.
        url = if (U.isValidUrl(url)) url
            else if (U.notEmpty(url)) U.concatForUrl(C.DEF_BUCKET_HEAD, url)
            else ""

        // If the icon still gives no valid URL, the banner is tried in the same way. For example,
        // an empty iconUrl with a valid bannerUrl loads the banner.
        url = if (U.isValidUrl(url)) url
            else if (U.isValidUrl(pack.bannerUrl)) pack.bannerUrl
            else if (U.notEmpty(pack.bannerUrl)) U.concatForUrl(C.DEF_BUCKET_HEAD, pack.bannerUrl)
            else ""

        Lg.e(TAG, "Pack's Icon URL: $url")

        if (U.isValidUrl(url)) {
            Glide.with(ctx).load(url).into(iv)
        } else {
            // The built-in sticker drawable is shown when neither field gives a valid URL.
            iv.setImageResource(R.drawable.ic_sticker)
        }
        iv.scaleType = ImageView.ScaleType.CENTER_INSIDE
        return iv
    }

    companion object {
        private val TAG = "StickerPagerFrag"
        @JvmStatic
        fun newInstance(): StickerPagerFrag {
            val f = StickerPagerFrag()
            val b = Bundle()
            // The bundle is empty, and this fragment reads no arguments.
            f.arguments = b
            return f
        }
    }
}
