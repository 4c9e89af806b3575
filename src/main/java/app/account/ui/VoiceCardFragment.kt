/*
 * Shows a swipe-card screen of voices and ends that step after enough swipes. onActivityCreated
 * puts the swipe fragment into R.id.swipe_card_layout and hands it the CardDataSource class.
 * CardDataSource loads voices one at a time and reacts to each dismissed card. onCreateView
 * fetches the "virtual_like" tips, which fill the top title and later the finish dialog's title.
 * After 10 cards or 3 right swipes, further swipes are refused and a dialog offers the "verify"
 * step. A successful but empty load with no cards left moves there directly.
 */
package app.account.ui

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.account.SensorsTracker
import app.downtime.ApiRequests
import app.ui.MessageDialog
import app.ui.base.BaseFragment
import app.ui.lifecycle.WeakBiConsumer
import app.ui.lifecycle.WeakConsumer
import app.ui.lifecycle.WeakTriConsumer
import app.voice.swipe.VoiceCardFragment as SwipeCardFragment
import app.voice.swipe.VoiceCardFragment.VoiceCard
import com.lorrelix.social.xjfad.R
import com.lorrelix.social.xjfad.base.BaseApp
import com.lorrelix.social.xjfad.bean.Contact
import com.lorrelix.social.xjfad.bean.VoiceData
import com.lorrelix.social.xjfad.ui.login.newer.NewerActivity
import com.lorrelix.social.xjfad.ui.square.DataSourceAndHandler
import com.lorrelix.social.xjfad.widgets.DragCardView.Direction

class VoiceCardFragment : BaseFragment() {

    /**
     * Holds the tips map from the "virtual_like" request. It stays null until that request
     * succeeds, and until then the finish dialog uses its default title.
     */
    private var params: HashMap<String, String>? = null
    private lateinit var topTitle: TextView

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        childFragmentManager.beginTransaction()
                .replace(R.id.swipe_card_layout, SwipeCardFragment.newInstance2(CardDataSource::class.java))
                .commit()
    }

    class CardDataSource : DataSourceAndHandler {
        override fun onCardDismissed(fragment: SwipeCardFragment?, card: VoiceCard?, direction: Direction) {
            // mRemaining counts cards that are loaded but not yet dismissed. It goes up for each
            // voice that loadVoiceData delivers and down here.
            mRemaining--
            mAllCount++
            if (direction == Direction.RIGHT) {
                mRightCount++
            }
            // Example: 7 left and 2 right swipes give mAllCount 9 and mRightCount 2, which is
            // still under both limits. One more right swipe makes mRightCount 3, so every later
            // onCardSwipe reports false.
            if (mAllCount >= 10 || mRightCount >= 3) {
                mHasMoreData = false
            }
            // Pausing and the dialog both need the swipe fragment to still be attached to an
            // activity. If it is not, this dismissal ends without a dialog.
            if (mAllCount >= 10 || mRightCount >= 3) {
                fragment?.let {
                    fragment.activity?.let {
                        // pause top card!
                        fragment.pauseTopCard()
                        showFinishDialog(it)
                    }
                }
            }
            // Each dismissed card that carries a voice is tracked and sent to the contact request,
            // with right as 1 and any other direction as 0. The reply goes to a listener that
            // ignores it.
            card?.voice?.let {
                SensorsTracker.getInstance().trackVirtualSlip(it.uid, if (direction == Direction.RIGHT) 1 else 0)
                ApiRequests.ContactApi.fetchContactByUid(it.uid, direction == Direction.RIGHT,
                        EmptyContactListener.instance)
            }
        }

        /**
         * A null state or any other state gives an empty message.
         */
        override fun getStateMessage(state: DataSourceAndHandler.State?): String {
            return when (state) {
                DataSourceAndHandler.State.EMPTY ->
                    BaseApp.sApp.getString(R.string.no_more_available)
                DataSourceAndHandler.State.FAILED ->
                    BaseApp.sApp.getString(R.string.load_failed_click_retry)
                DataSourceAndHandler.State.LOADING ->
                    BaseApp.sApp.getString(R.string.loading)
                else -> ""
            }
        }

        /**
         * The end of swiping is handled through onCardSwipe and mHasMoreData, not through this
         * value.
         */
        override fun hasMoreData(): Boolean {
            return true
        }

        override fun isRefreshing(): Boolean {
            return false
        }

        override fun loadVoiceData(fragment: SwipeCardFragment?, callback: WeakBiConsumer<Int, VoiceData>?) {
            // Asks for one voice and passes mLikedIds, which holds the uid of every voice
            // delivered so far. Only the first element of a successful result is recorded and
            // passed on with code 0.
            ApiRequests.ContactApi.fetchVoiceBatch(1, mLikedIds, 0, fragment!!.add(WeakTriConsumer { code: Int?, _: String?, data: List<VoiceData>? ->
                if (code == 0 && data != null && data.size > 0) {
                    mLikedIds.add(data[0].uid)
                    mRemaining++
                    callback!!.accept(0, data[0])
                } else {
                    callback!!.accept(code, null)
                    // The verify step is reached here only on a successful but empty result while
                    // no loaded card is left undismissed. A failure code only reports null to the
                    // callback.
                    if (mRemaining == 0 && code != null && code == 0 && (data == null || data.size <= 0)) {
                        fragment.activity?.let { triggerVerify(it) }
                    }
                }
            }))
        }

        override fun onCardSwipe(fragment: SwipeCardFragment?, direction: Direction, callback: WeakConsumer<Boolean>) {
            callback.accept(mHasMoreData)
        }

        var mRightCount = 0
        var mAllCount = 0
        var mRemaining = 0
        val mLikedIds = ArrayList<Int>()
        private var mHasMoreData = true

        /**
         * Acts only inside a NewerActivity. If no VoiceCardFragment is found there, the "verify"
         * fragment is created but never shown.
         */
        private fun triggerVerify(activity: Activity) {
            (activity as? NewerActivity)?.apply {
                val voiceCardFragment = findFragmentByClass(VoiceCardFragment::class.java)
                val verifyFragment = createStepFragment("verify")
                voiceCardFragment?.showFragment(verifyFragment, true)
            }
        }

        fun showFinishDialog(activity: Activity) {
            (activity as? NewerActivity)?.let {
                val fragment = it.findFragmentByClass(VoiceCardFragment::class.java)
                if (fragment is VoiceCardFragment) {
                    // The title comes from the "finish_like" tip. A click value of 1 dismisses the
                    // dialog and moves to verify, and other values are ignored.
                    val message = fragment.params?.get("finish_like")
                    MessageDialog.Builder(activity)
                            .setCreateListener(DialogSetup<MessageDialog>(message))
                            .setClickListener(WeakBiConsumer { dialog: MessageDialog, which: Int? ->
                                which?.let { i ->
                                    if (i == 1) {
                                        dialog.dismiss()
                                        triggerVerify(activity)
                                    }
                                }
                            })
                            .build()
                            .show()
                }
            }
        }

        class EmptyContactListener<A, B> : WeakBiConsumer<Int, Contact> {
            companion object {
                val instance = EmptyContactListener<Any?, Any?>()
            }

            override fun accept(t: Int?, u: Contact?) {
            }
        }

        class DialogSetup<T>(private val titleText: String?) : WeakConsumer<MessageDialog> {
            override fun accept(dialog: MessageDialog) {
                if (titleText.isNullOrEmpty()) {
                    dialog.titleView.setText(R.string.verify_fragment)
                } else {
                    dialog.titleView.text = titleText
                }
                // The message and the negative button are removed from the layout, while the close
                // button is hidden but keeps its space.
                dialog.messageView.visibility = View.GONE
                dialog.closeButton.visibility = View.INVISIBLE
                dialog.positiveButton.setText(R.string.dialog_finish_match)
                dialog.negativeButton.visibility = View.GONE
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val inflate = inflater.inflate(R.layout.fragment_voice_card, container, false)
        topTitle = inflate.findViewById(R.id.top_title)
        ApiRequests.LoginApi.fetchTips("virtual_like", add(WeakBiConsumer { code: Int?, tips: HashMap<String, String>? ->
            if (isAlive() && code != null && code == 0 && tips != null) {
                params = tips
                tips["top"]?.let {
                    if (it.isNotEmpty()) {
                        topTitle.text = it
                    }
                }
            }
        }))
        return inflate
    }

    companion object {
        @JvmStatic fun create(): VoiceCardFragment {
            return  VoiceCardFragment()
        }
    }
}
