/*
 * Hosts a two-page pager of CvUserFragment lists, contacts at 0 and conversations at 1, with
 * custom tabs that each carry a mark and a badge. A page comes from the newInstance argument or
 * from selectPage. selectPage records the page for onCreateView when the view does not exist yet.
 * showTabMark and setUnreadCount reach tab views that the adapter records, so both need
 * onCreateView to have run.
 */
package app.message.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.ogaclejapan.smarttablayout.SmartTabLayout
import com.lorrelix.social.xjfad.R
import com.lorrelix.social.xjfad.ui.conversation.CvUserFragment
import com.lorrelix.social.xjfad.ui.main.MainActivity

import app.device.CommonUtils
import app.listener.PageChangeListenerAdapter
import app.ui.lifecycle.LifecycleFragment

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class MessageFragment : LifecycleFragment() {

    /**
     * Logs each instance's hash code so that separate instances can be told apart in the log.
     */
    init {
        Log.d("MESSAGE_FRAGMENT", "hashCode:${hashCode()}")
    }

    private lateinit var viewPager: ViewPager
    private lateinit var adapter: MessagePagerAdapter

    /**
     * -1 means no page was requested through selectPage.
     */
    private var pendingPage = -1

    fun selectPage(page: Int) {
        // Only pages 0 and 1 are moved to at once. The value is stored either way and used by the
        // next onCreateView.
        if (isAlive && page >= 0 && 1 >= page) {
            if (this::viewPager.isInitialized) {
                viewPager.currentItem = page
            }
        }
        this.pendingPage = page
    }


    fun showTabMark(showRedMark: Boolean): Boolean {
        // Tab 0's mark shows only if it is requested and page 0 is not on screen. For example, on
        // page 1 with showRedMark true, the mark becomes visible and true is returned.
        val show = showRedMark && viewPager.currentItem != 0
        adapter.setTabMarkVisible(0, show)
        return show
    }

    fun setUnreadCount(unreadCount: Int) {
        adapter.setBadgeCount(1, unreadCount)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.message_main_fragment, container, false)
        viewPager = view.findViewById(R.id.view_pager)
        val tabLayout = view.findViewById<SmartTabLayout>(R.id.tab_layout)
        val tabTitles = resources.getStringArray(R.array.message_fragment_title)
        adapter = MessagePagerAdapter(inflater, childFragmentManager, tabTitles)
        viewPager.adapter = adapter
        tabLayout.setCustomTabView(adapter)
        tabLayout.setViewPager(viewPager)
        // Falls back to 1 only when there are no arguments. A bundle without page_index yields
        // Bundle's default of 0.
        val page = arguments?.getInt("page_index") ?: 1
        // A page requested through selectPage before the view existed takes priority over the
        // argument. Set on the pager directly: selectPage needs isAlive, which is false until
        // onCreateView has returned the view.
        pendingPage = if (pendingPage != -1) pendingPage else page
        viewPager.currentItem = pendingPage
        viewPager.addOnPageChangeListener(object : PageChangeListenerAdapter() {
            override fun onPageScrollStateChanged(state: Int) {
                val activity = activity
                // Whenever scrolling settles, calls updateBadgeVisibility(false) on a MainActivity
                // host. Other hosts are ignored.
                if (state == ViewPager.SCROLL_STATE_IDLE && activity is MainActivity) {
                    activity.updateBadgeVisibility(false)
                }
            }
        })
        return view
    }

    class MessagePagerAdapter(private val inflater: LayoutInflater,
                              fm: FragmentManager, private val titles: Array<out String>) : FragmentPagerAdapter(fm, 1), SmartTabLayout.TabProvider {

        /**
         * Slots are indexed by tab position. They stay null until createTabView builds that tab,
         * and the setters skip null slots.
         */
        private val tabViews = arrayOfNulls<View>(2)
        private val tabBadges = arrayOfNulls<TextView>(2)

        override fun getCount(): Int {
            return titles.size
        }

        override fun getItem(position: Int): CvUserFragment {
            // Position 0 gives the contacts list, and every other position gives conversations.
            val type = if (position == 0) CvUserFragment.Type.CONTACT else CvUserFragment.Type.CONVERSATION
            return CvUserFragment.newInstance(type)
        }

        override fun getPageTitle(position: Int): String {
            return titles[position]
        }

        override fun createTabView(container: ViewGroup?, position: Int, adapter: PagerAdapter?): View {
            val view = inflater.inflate(R.layout.tab_item, container, false)
            val title = view.findViewById<TextView>(R.id.title)
            val tabMark = view.findViewById<View>(R.id.tab_mark)
            val badge = view.findViewById<TextView>(R.id.tv_badge)
            title.text = getPageTitle(position)
            tabViews[position] = tabMark
            tabBadges[position] = badge
            return view
        }

        fun setTabMarkVisible(position: Int, visible: Boolean) {
            if (position >= 0 && position < tabViews.size) {
                // INVISIBLE keeps the mark's space in the layout, so the tab does not shift when
                // the mark toggles.
                tabViews[position]?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            }
        }

        fun setBadgeCount(position: Int, count: Int) {
            // Bounds are checked against tabViews, which has the same length as tabBadges.
            if (position >= 0 && position < tabViews.size) {
                val badge = tabBadges[position]
                if (badge != null) {
                    CommonUtils.setBadgeCount(badge, count)
                }
            }
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(page: Int): MessageFragment {
            val messageFragment = MessageFragment()
            val bundle = Bundle()
            bundle.putInt("page_index", page)
            messageFragment.arguments = bundle
            return messageFragment
        }
    }

}
