/*
 * Inflates a layout holding a pager, its tab strip, a sticker tab and a backspace key, and fills
 * each pager page with a grid built from one entry of GROUPS. Clicks in any grid, on the sticker
 * tab and on the backspace key are forwarded to the two listeners set through the chained setters.
 * Every click reads the listener field at that moment, so a setter called after the view exists
 * still takes effect, and a click with no listener set is dropped.
 */
package net.brivonor.dial.fragment.stickers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.sellaro.library.EmoGridView
import com.sellaro.library.EmoPopup
import com.sellaro.library.emo.Emo

import net.brivonor.dial.R

/**
 * The emoji pad: one page of emoji per group, a backspace key, and a sticker tab that reports a
 * null emoji so the host switches to the sticker pad.
 */
class EmoPagerFrag : Fragment() {

    private var emoClickListener: EmoGridView.OnEmoClickListener? = null
    private var emoBackspaceListener: EmoPopup.OnEmoBackspaceClickListener? = null

    fun setEmoClickListener(listener: EmoGridView.OnEmoClickListener): EmoPagerFrag {
        emoClickListener = listener
        return this
    }

    fun setEmoBackspaceListener(listener: EmoPopup.OnEmoBackspaceClickListener): EmoPagerFrag {
        emoBackspaceListener = listener
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_emo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val onEmo = EmoGridView.OnEmoClickListener { emoClickListener?.onEmoClicked(it) }
        val vp = view.findViewById<ViewPager>(R.id.vpEmo)
        vp.adapter = object : PagerAdapter() {
            override fun getCount() = GROUPS.size

            override fun getPageTitle(position: Int): CharSequence = GROUPS[position].first

            override fun isViewFromObject(v: View, o: Any) = v === o

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val range = GROUPS[position].second
                // Code points the runtime's Character tables do not define are dropped, so a page
                // holds only the defined ones in its range. Each kept code point becomes a
                // one-emoji string through toChars, which yields a surrogate pair because every
                // value in these ranges is above 0xFFFF.
                val emos = range.filter { Character.isDefined(it) }.map { Emo(String(Character.toChars(it))) }
                // The page view itself is returned as the key object, which is what the identity
                // check in isViewFromObject and the cast in destroyItem rely on.
                return EmoGridView(container.context, null, emos.toTypedArray()).also { it.setOnEmoClickListener(onEmo); container.addView(it) }
            }

            override fun destroyItem(container: ViewGroup, position: Int, o: Any) {
                container.removeView(o as View)
            }
        }
        view.findViewById<TabLayout>(R.id.tabEmo).setupWithViewPager(vp)
        view.findViewById<TextView>(R.id.tvEmoTabEmo).isSelected = true
        view.findViewById<TextView>(R.id.tvStickerTabEmo).setOnClickListener { emoClickListener?.onEmoClicked(null) }
        view.findViewById<View>(R.id.ivBackspaceEmo).setOnClickListener { emoBackspaceListener?.onEmoBackspaceClicked(it) }
    }

    companion object {
        private val GROUPS = listOf(
            "\uD83D\uDE00" to 0x1F600..0x1F64F,
            "\uD83C\uDF3B" to 0x1F300..0x1F5FF,
            "\uD83D\uDE97" to 0x1F680..0x1F6C5
        )

        fun newInstance(): EmoPagerFrag = EmoPagerFrag()
    }
}
