/*
 * Shows a swipeable intro made of the four entries in GUIDE_ITEMS, with a page indicator whose dot
 * count follows the adapter, and a check button that leaves the intro. In onCreate the pager gets
 * guidePagerAdapter, which builds one GuideFrag per position through GuideFrag.newInstance.
 * newInstance packs a GuideItem into the fragment's arguments Bundle, and onViewCreated reads it
 * back, falling back to the first item's text when a key is absent. Pressing the check button
 * calls enter, which stores the intro-seen flag through P, opens NavigationActivity and closes
 * this screen.
 */
package net.brivonor.dial.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.Interpolator
import android.widget.ImageView
import android.widget.Scroller
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.jalrilin.ducommcore.SessionCookieManager
import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.P
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.matthewtamlin.sliding_intro_screen_library.core.LockableViewPager
import com.rd.PageIndicatorView
import net.brivonor.dial.App
import net.brivonor.dial.R

/**
 * Intro pager that walks the user through the app's features; the check button
 * marks the intro as seen and opens the navigation screen.
 */
class AppIntroActivity : BaseActivity() {

    private var context: Context? = null
    private val cookieManager = SessionCookieManager.instance
    /**
     * Resolved lazily, so findViewById runs on first access rather than while the activity is
     * being constructed, when no view hierarchy exists yet.
     */
    private val viewPager: LockableViewPager by lazy {
        findViewById<LockableViewPager>(R.id.vpGuideAccessAppIntro)
    }

    /**
     * Supplies the layout that must contain the pager, the indicator and the check button looked
     * up by id in onCreate.
     */
    override fun getLayoutResId(): Int {
        return R.layout.activity_app_intro
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window resizes when the soft keyboard opens instead of letting it cover the content.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        context = this

        val vpGuideAccess = findViewById<ViewPager>(R.id.vpGuideAccessAppIntro)
        // The adapter is attached before the indicator is sized, and the indicator count is read
        // from the same adapter, so with four guide items the indicator shows four dots.
        vpGuideAccess.adapter = guidePagerAdapter
        val pivGuide = findViewById<PageIndicatorView>(R.id.pivGuideAppIntro)
        pivGuide.setCount(guidePagerAdapter.count)

        // Logs the index of the page being scrolled on each scroll callback; the offset arguments
        // are ignored.
        findViewById<ViewPager>(R.id.vpGuideAccessAppIntro)
            .addOnPageChangeListener(
                OnPageChangeListenerAdapter(
                    onPageScrolled =
                    { i, _, _ ->
                        Lg.d(TAG, "onPageScrollStateChanged: $i")
                    }
                )
            )

        // The only way out of the intro shown here is this button.
        findViewById<FloatingActionButton>(R.id.fabCheckAppIntro).setOnClickListener {
            enter()
        }
    }

    private fun enter() {
        with(this) {
            // The flag is written before the next activity starts, so it is stored even though
            // this activity finishes right after.
            P.setIsAppIntroLunchedOnce(this, true)

            val intent = Intent(this, NavigationActivity::class.java).apply {
                // Passes the navigation_init flag as true to NavigationActivity.
                putExtra("navigation_init", true)
            }
            startActivity(intent)
            // Finishing removes the intro from the back stack, so pressing Back in
            // NavigationActivity does not come back here.
            finish()
        }
    }

    private fun showDoneFab(isToShow: Boolean) {
        val anim = AnimationUtils
            .loadAnimation(this, if (isToShow) R.anim.fab_in else R.anim.fab_out)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                if (isToShow) findViewById<FloatingActionButton>(R.id.fabCheckPhoneAccess).show() else findViewById<FloatingActionButton>(
                    R.id.fabCheckPhoneAccess
                ).hide()
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        findViewById<FloatingActionButton>(R.id.fabCheckPhoneAccess).startAnimation(anim)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Tells BaseActivity which animation to use when this screen enters, here a fade-in.
     */
    override fun getEntryAnimId(): Int {
        return R.anim.fade_in
    }

    /** Swaps the pager's scroller for one that scrolls seven times slower. */
    private fun setViewPagerScroller() {
        try {
            val scrollerField = ViewPager::class.java.getDeclaredField("mScroller")
            scrollerField.isAccessible = true
            val interpolatorField = ViewPager::class.java.getDeclaredField("sInterpolator")
            interpolatorField.isAccessible = true

            val scroller =
                object : Scroller(this, interpolatorField.get(null) as Interpolator) {
                    override fun startScroll(
                        startX: Int,
                        startY: Int,
                        dx: Int,
                        dy: Int,
                        duration: Int
                    ) {
                        super.startScroll(startX, startY, dx, dy, duration * 7)
                    }
                }
            scrollerField.set(findViewById<ViewPager>(R.id.vpGuideAccessAppIntro), scroller)
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalAccessException) {

        }
    }

    /**
     * A state adapter can destroy off-screen fragments and keep only their saved state, then call
     * getItem again when the user swipes back to a page.
     */
    private val guidePagerAdapter = object : FragmentStatePagerAdapter(supportFragmentManager) {

        override fun getItem(pos: Int): Fragment {
            // The position is reduced modulo count before indexing, so with four items position 5
            // would map to entry 1; positions 0 to 3 map to themselves.
            return GuideFrag.newInstance(GUIDE_ITEMS[pos % count])
        }

        override fun getCount(): Int {
            return GUIDE_ITEMS.size
        }
    }

    companion object {
       var TAG = AppIntroActivity::class.java.simpleName

        private val GUIDE_ITEMS = arrayOf(
            GuideItem(
                R.drawable.intro_one, "Secure & safe",
                "Dial is highly secured, robust, reliable and own premises based customized platform for real time communication and collaboration with organization."
            ),
            GuideItem(
                R.drawable.intro_two, "Add some fun",
                "Add some fun original emoji add fun and emotion to your chat with Dial. Cool and impressive sticker. "
            ),
            GuideItem(
                R.drawable.intro_three, "Media sharing",
                "Share documents of any format, voice or video message, photos, links."
            ),
            GuideItem(
                R.drawable.intro_four, "Why use our app",
                "Dial is a multi platform Supported Application. It supports in the WEB, IOS and Android Equally. You've fully freedom in device Independent."
            )
        )

        /**
         * One intro page: a drawable resource id for the image, a heading and a longer description
         * line.
         */
        data class GuideItem(val logoId: Int, val title: String, val tagLine: String)

        /**
         * Renders a single GuideItem and takes all of its content from arguments, so it has no
         * required constructor parameters.
         */
        class GuideFrag : Fragment() {

            override fun onCreateView(
                inflater: LayoutInflater,
                container: ViewGroup?,
                savedInstanceState: Bundle?
            ): View? {
                return inflater.inflate(R.layout.app_intro_frag_guide, container, false)
            }

            override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
                super.onViewCreated(view, savedInstanceState)

                // The elvis fallback covers a fragment created without any arguments, and the
                // getInt default covers a Bundle that lacks the key.
                val logoId = arguments?.getInt(KEY_LOGO, DEF_LOGO_ID) ?: DEF_LOGO_ID
                Glide.with(App.getContext()).load(logoId).into(view.findViewById<ImageView>(R.id.ivLogoGuide))

                val tag = arguments?.getString(KEY_TAG_LINE, DEF_TAG_LINE) ?: DEF_TAG_LINE
                view.findViewById<TextView>(R.id.tvTagGuide).text = tag

                val title = arguments?.getString(KEY_TITLE, DEF_TITLE) ?: DEF_TITLE
                view.findViewById<TextView>(R.id.tvTagGuideTitle).text = title
            }

            companion object {
                private val DEF_LOGO_ID = R.drawable.guide_audio_call_logo
                /**
                 * The default texts come from the first guide item, so a GuideFrag without
                 * arguments shows that item's title and tag line next to DEF_LOGO_ID.
                 */
                val DEF_TAG_LINE = GUIDE_ITEMS[0].tagLine
                val DEF_TITLE = GUIDE_ITEMS[0].title

                private const val KEY_LOGO = "guide_logo"
                private const val KEY_TAG_LINE = "guide_tag_line"
                private const val KEY_TITLE = "guide_title"

                /**
                 * The item is stored in the arguments Bundle rather than in fields because Android
                 * keeps arguments when it recreates the fragment, so the page content survives
                 * that recreation.
                 */
                fun newInstance(guideItem: GuideItem): GuideFrag {
                    return GuideFrag().apply {
                        val b = Bundle().apply {
                            putInt(KEY_LOGO, guideItem.logoId)
                            putString(KEY_TAG_LINE, guideItem.tagLine)
                            putString(KEY_TITLE, guideItem.title)
                        }

                        arguments = b
                    }
                }
            }
        }
    }
}
