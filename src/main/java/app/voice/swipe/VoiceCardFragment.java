/*
 * Shows a swipeable stack of voice-profile cards built from two reusable card objects. A data
 * source class, named in the arguments and created reflectively, supplies one voice record per
 * request. Each record is bound to a waiting card, which is slipped beneath the stack. Swipes,
 * from a drag or from the like and dislike buttons, are first confirmed by the data source. The
 * dismissed card is then removed, queued again and refilled by a new request, while the other card
 * starts playing. Each card loops its clip in its own MediaPlayer and polls the playback position
 * into a circular progress view. Tapping a card opens a profile screen whose result can trigger a
 * swipe.
 */
package app.voice.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.bean.VoiceData;
import com.lorrelix.social.xjfad.manager.call.PhoneCallManager;
import com.lorrelix.social.xjfad.ui.personal.PersonalHomeActivity;
import com.lorrelix.social.xjfad.ui.square.DataSourceAndHandler;
import com.lorrelix.social.xjfad.widgets.CircleProgress;
import com.lorrelix.social.xjfad.widgets.DragCardView;
import com.lorrelix.social.xjfad.widgets.IosProgressBar;

import app.device.CommonUtils;
import app.device.DeviceUtils;
import app.ui.LoadingDialog;
import app.ui.lifecycle.LifecycleFragment;
import app.ui.lifecycle.WeakConsumer;

import java.util.ArrayList;
import java.util.List;

public class VoiceCardFragment extends LifecycleFragment implements View.OnClickListener {

    /**
     * Shows the data source's state message. After an empty or failed load it also becomes the
     * retry target.
     */
    public TextView statusText;

    /**
     * Holds the visible card views. The last child is drawn on top, and new cards are inserted at
     * index 0 so they sit beneath.
     */
    public FrameLayout cardContainer;

    public ImageView dislikeButton;

    public ImageView likeButton;

    public ProgressBar loadingBar;

    /**
     * True while a loadVoiceData request is outstanding, so loadNext never starts a second one in
     * parallel.
     */
    public boolean loading;

    /**
     * Created in onCreate from the class name in the arguments. It supplies records and state
     * messages and decides whether a swipe goes through.
     */
    public DataSourceAndHandler dataSource;

    /**
     * Holds exactly the two cards made in onCreateView; getTopCard and findOtherCard read indices
     * 0 and 1 directly.
     */
    public final List<VoiceCard> cards = new ArrayList<>();

    /**
     * Cards that are not in the container and are waiting for data. loadNext only requests while
     * this is non-empty.
     */
    public final List<VoiceCard> pendingCards = new ArrayList<>();

    /**
     * Set by the first addCard, so the intro animation is considered at most once per fragment
     * instance.
     */
    public boolean introPlayed;

    /**
     * Callback for loadVoiceData. It clears loading before the liveness check, so a later loadNext
     * can still run even when the view is gone.
     */
    private void onResult(List<VoiceCard> list, DataSourceAndHandler dataSource, Integer code, VoiceData voiceData) {
        loading = false;
        if (!isAlive()) {
            return;
        }
        loadingBar.setVisibility(View.GONE);
        statusText.setVisibility(View.VISIBLE);
        // Success needs code 0, a record and a waiting card. At start both cards wait: the first
        // result fills one, addCard requests again, the second result fills the other, and then
        // loadNext stops because the queue is empty.
        if (code == 0 && voiceData != null && list.size() > 0) {
            statusText.setText(dataSource.getStateMessage(DataSourceAndHandler.State.SUCCESS));
            VoiceCard card = list.remove(0);
            addCard(card, voiceData);
        } else {
            // The retry listener is attached only for empty or failed results; loadNext removes it
            // again when it starts loading.
            statusText.setOnClickListener(this::onRetryClick);
            if (code == 0) {
                statusText.setText(dataSource.getStateMessage(DataSourceAndHandler.State.EMPTY));
                // If a card is still showing, the buttons stay visible so that card can still be
                // swiped.
                if (cardContainer.getChildCount() == 0) {
                    setButtonsVisible(false);
                }
            } else {
                statusText.setText(dataSource.getStateMessage(DataSourceAndHandler.State.FAILED));
            }
        }
    }

    /**
     * Stores only the class name. onCreate instantiates it with Class.newInstance, so the class
     * needs an accessible no-argument constructor.
     */
    public static VoiceCardFragment newInstance2(Class<? extends DataSourceAndHandler> dataSource) {
        VoiceCardFragment fragment = new VoiceCardFragment();
        Bundle args = new Bundle();
        args.putString("data_source_and_handler", dataSource.getName());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Finds which card owns the container's last (topmost) child. Returns null if the container is
     * empty or the top view belongs to neither card.
     */
    @Nullable
    public final VoiceCard getTopCard() {
        VoiceCard firstCard = cards.get(0);
        VoiceCard secondCard = cards.get(1);
        int childCount = cardContainer.getChildCount();
        if (childCount > 0) {
            View topView = cardContainer.getChildAt(childCount - 1);
            if (topView == firstCard.card) {
                return firstCard;
            } else if (topView == secondCard.card) {
                return secondCard;
            }
        }
        return null;
    }

    public final void setButtonsVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the buttons' layout space, so the layout does not shift
        // when they hide.
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        likeButton.setVisibility(visibility);
        dislikeButton.setVisibility(visibility);
    }

    /**
     * Wraps one inflated card view and is reused for many records; each bindData resets its views
     * and player. As the drag view's MoveListener it receives drag progress, dismissal and swipe
     * confirmation.
     */
    public class VoiceCard implements DragCardView.MoveListener {

        public final DragCardView card;

        public final TextView titleView;

        public final ImageView iconView;

        public final ImageView playButton; //播放或暂停音频按钮

        public final ImageView badgeView;

        public final ImageView coverView;

        public final TextView nameView;

        public final LottieAnimationView waveView;

        public final CircleProgress progressView;

        public final View loadingView;

        public final IosProgressBar bufferingBar;

        public final ImageView likeOverlay;

        public final ImageView dislikeOverlay;

        /**
         * Created once per card. It is reset on every bind and released only through
         * releasePlayer.
         */
        public final MediaPlayer player; //播放器

        public VoiceData voice; //数据信息

        /**
         * Non-null while progress polling runs; startProgressAnimator uses it to avoid starting a
         * second poller.
         */
        public ValueAnimator progressAnimator;

        /**
         * Chosen per bind from the record's sex. It is reused as the cover placeholder and passed
         * to the profile screen.
         */
        public int placeholderRes;

        /**
         * Kept in a field so bindClick can reattach the same listener after disableClick removed
         * it.
         */
        public final View.OnClickListener cardClickListener;

        public VoiceCard(View view) {
            // The inflated view must be a DragCardView, or this cast throws.
            this.card = (DragCardView) view;
            card.setMoveListener(this);
            titleView = view.findViewById(R.id.title);
            iconView = view.findViewById(R.id.icon);
            badgeView = view.findViewById(R.id.badge);
            coverView = view.findViewById(R.id.cover);
            nameView = view.findViewById(R.id.name);
            waveView = view.findViewById(R.id.wave);
            progressView = view.findViewById(R.id.progress_view);
            loadingView = view.findViewById(R.id.loading);
            bufferingBar = view.findViewById(R.id.buffering_bar);
            likeOverlay = view.findViewById(2131362248);
            dislikeOverlay = view.findViewById(2131362011);

            // A maximum of 100 matches the percentage computed in updateProgress. The second
            // progress at 100 draws the full ring in translucent white behind the white progress.
            progressView.setMax(100);
            progressView.setSecondProgress(100);
            progressView.setProgressColor(Color.WHITE);
            progressView.setSecondProgressColor(0x55ffffff);
            progressView.setStrokeWidth(DeviceUtils.dp2px(BaseApp.instance, 4.0F));

            bufferingBar.setColor(BaseApp.instance.getResources().getColor(R.color.x_7bb3ff));

            player = new MediaPlayer();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The same name is paired with coverView in createTransitionOptions, so the cover
                // can animate into the profile screen.
                coverView.setTransitionName("share_background");
            }

            playButton = view.findViewById(R.id.play);
            playButton.setOnClickListener(this::onPlayClick);
            cardClickListener = this::onCardClick;
            bindClick();
        }

        public VoiceData getVoice() {
            return voice;
        }

        public final void bindData(VoiceData voiceData) {
            this.voice = voiceData;
            // Zero progress with no direction hides both overlays left over from the previous
            // record's swipe.
            onDragProgress(0.0F, null);
            boolean emptyAvatar = TextUtils.isEmpty(voice.photo);
            boolean emptyUrl = TextUtils.isEmpty(voice.voiceUrl);
            placeholderRes = CommonUtils.randomDrawableRes(voice.sex);
            // Clearing first cancels any request still running for the previous record, so its
            // image cannot land on the new one.
            Glide.with(VoiceCardFragment.this).clear(coverView);
            if (emptyAvatar) {
                coverView.setImageResource(placeholderRes);
            } else {
                Glide.with(VoiceCardFragment.this).load(voiceData.photo).placeholder(placeholderRes).into(coverView);
            }
            // The wave is shown only when there is no photo but there is a clip; the icon is shown
            // only when there is no photo.
            waveView.setVisibility(!emptyAvatar || emptyUrl ? View.INVISIBLE : View.VISIBLE);
            iconView.setVisibility(emptyAvatar ? View.VISIBLE : View.INVISIBLE);
            Glide.with(VoiceCardFragment.this).clear(iconView);
            Glide.with(VoiceCardFragment.this).load(voice.icon).placeholder(CommonUtils.getIconForType(voice.sex))
                    .into(iconView);
            titleView.setText(voice.nickname);
            CommonUtils.bindTimeView(nameView, voice.sex, voice.born);
            badgeView.setVisibility(voice.isAuthenticated() ? View.VISIBLE : View.INVISIBLE);
            loadingView.setVisibility(TextUtils.isEmpty(voice.voiceUrl) ? View.INVISIBLE : View.VISIBLE);
            //后台下载音频
            if (!emptyUrl) {
                // Stop and reset return a reused player to the idle state. setDataSource is only
                // valid in that state.
                player.stop();
                player.reset();
                player.setLooping(true);
                player.setOnPreparedListener(this::onPrepared);

                Runnable run = this::prepareSource;
                // While preparing, each error resets the player and calls prepareSource again.
                // Returning true marks the error as handled.
                player.setOnErrorListener((mp, what, extra) -> {
                    player.reset();
                    player.setLooping(true);
                    run.run();
                    return true;
                });
                run.run();
            }
        }

        //设置数据源并异步准备
        private void prepareSource() {
            // Exceptions from a bad URI or a wrong player state are swallowed. The visibility
            // changes after the failing call are then skipped, so the buffering bar stays hidden.
            try {
                player.setDataSource(BaseApp.instance, Uri.parse(voice.voiceUrl));
                player.prepareAsync();
                progressView.setProgress(0);
                bufferingBar.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.INVISIBLE);
            } catch (Exception ignored) {
            }
        }

        //音频文件准备完毕
        private void onPrepared(MediaPlayer mp) {
            // Preparation finishes asynchronously, so the fragment may already be gone. The check
            // keeps views from being touched after that.
            if (!isAlive()) {
                return;
            }
            bufferingBar.setVisibility(View.INVISIBLE);
            loadingView.setVisibility(View.VISIBLE);
            // Playback is not started here; this only syncs the UI with a prepared but idle
            // player.
            updatePlayState();
            // From now on, errors go to onPlayError, which shows a toast instead of retrying
            // preparation.
            player.setOnErrorListener((mp1, what, extra) -> onPlayError(mp1, what, extra));
        }

        /**
         * Refreshes the UI to the player's state and reports a network error by toast. Returning
         * false tells MediaPlayer the error was not handled.
         */
        private boolean onPlayError(MediaPlayer mp, int what, int extra) {
            updatePlayState();
            DeviceUtils.showLongToast(BaseApp.instance, R.string.network_error);
            return false;
        }

        /**
         * The overlay for the drag direction fades in only past 0.3. For example, 0.5 to the left
         * gives the dislike overlay alpha 0.5 and the like overlay 0, while 0.2 gives 0 to both.
         */
        @Override
        public void onDragProgress(float progress, DragCardView.Direction direction) {
            dislikeOverlay.setAlpha(progress > 0.3F && direction == DragCardView.Direction.LEFT ? progress : 0.0F);
            likeOverlay.setAlpha(progress > 0.3F && direction == DragCardView.Direction.RIGHT ? progress : 0.0F);
        }

        @Override
        public void onCardDismissed(DragCardView view, DragCardView.Direction direction) {
            stopPlayback();
            dataSource.onCardDismissed(VoiceCardFragment.this, this, direction);
            recycleCard(this);
            VoiceCard otherCard = findOtherCard(this);
            if (otherCard != null) {
                otherCard.startPlayback();
            }
        }

        @Override
        public void confirmMove(DragCardView.Direction direction, WeakConsumer<Boolean> consumer) {
            FragmentActivity activity = getActivity();
            if (CommonUtils.isActivityAlive(activity)) {
                LoadingDialog.showForActivity(activity);
            }
            dataSource.onCardSwipe(VoiceCardFragment.this, direction, ok -> {
                if (CommonUtils.isActivityAlive(activity)) {
                    LoadingDialog.dismissForActivity(activity);
                }
                consumer.accept(ok);
            });
        }

        @SensorsDataInstrumented
        private void onPlayClick(View view) {
            try {
                if (player.isPlaying()) {
                    pausePlayback();
                } else {
                    startPlayback();
                }
            } catch (Exception ignored) {
            }
            updatePlayState();
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        }

        /**
         * Does nothing for a card that was never bound. Like maps to RIGHT and dislike to LEFT.
         */
        public final void swipeCard(boolean like) {
            if (voice != null) {
                card.requestMove(like ? DragCardView.Direction.RIGHT : DragCardView.Direction.LEFT);
            }
        }

        /**
         * 启动音频播放器
         */
        public final void startPlayback() {
            // Playback is refused with a toast whenever PhoneCallManager is not in its DEFAULT
            // state.
            try {
                if (PhoneCallManager.getInstance().getState() != PhoneCallManager.State.DEFAULT) {
                    DeviceUtils.showLongToast(BaseApp.instance, R.string.are_communicating);
                } else {
                    player.start();
                }
            } catch (Exception ignored) {
            }
            updatePlayState();
        }

        /**
         * 暂停音频播放器
         */
        public final void pausePlayback() {
            try {
                if (player.isPlaying()) {
                    player.pause();
                }
            } catch (Exception ignored) {
            }
            updatePlayState();
        }

        /**
         * After reset the player is idle, so the card can only play again after another bindData.
         * Both listeners are cleared so no callback from the old clip fires.
         */
        public final void stopPlayback() {
            try {
                player.stop();
                player.reset();
                player.setOnErrorListener(null);
                player.setOnCompletionListener(null);
            } catch (Exception ignored) {
            }
            updatePlayState();
        }

        /**
         * Keeps the play button's selected state, the progress poller and the wave animation in
         * line with the player. The wave is only driven when it is visible.
         */
        public final void updatePlayState() {
            try {
                boolean isPlaying = (player != null && player.isPlaying());
                playButton.setSelected(isPlaying);
                if (isPlaying) {
                    startProgressAnimator();
                    if (waveView.getVisibility() == View.VISIBLE) {
                        waveView.playAnimation();
                    }
                } else {
                    stopProgressAnimator();
                    if (waveView.getVisibility() == View.VISIBLE) {
                        waveView.pauseAnimation();
                    }
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * The animator's value is ignored; progress is position over duration as a percentage. For
         * example, position 15000 over duration 60000 gives 25.
         */
        private void updateProgress(int duration, ValueAnimator animator) {
            int progress = (int) (player.getCurrentPosition() * 100f / duration);
            progressView.setProgress(progress);
        }

        /**
         * Does nothing if polling already runs. The duration comes from the player, else from
         * voiceTime in seconds times 1000 (30 gives 30000), else 1 so the division in
         * updateProgress never divides by zero.
         */
        public final void startProgressAnimator() {
            if (progressAnimator != null && progressAnimator.isRunning()) {
                return;
            }
            int duration;
            if (player.getDuration() > 0) {
                duration = player.getDuration();
            } else {
                duration = voice != null ? 1000 * voice.voiceTime : 1;
            }
            // The 0-to-5 range over one second, repeated forever, only serves as a per-frame tick
            // that calls updateProgress.
            progressAnimator = ValueAnimator.ofInt(0, 5);
            progressAnimator.setInterpolator(new LinearInterpolator());
            progressAnimator.setDuration(1000);
            progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
            final int total = duration;
            progressAnimator.addUpdateListener(updateAnimator -> VoiceCardFragment.VoiceCard.this.updateProgress(total, updateAnimator));
            progressAnimator.start();
        }

        /**
         * The reference is cleared so the next startProgressAnimator builds a fresh animator
         * instead of returning early.
         */
        public final void stopProgressAnimator() {
            if (progressAnimator != null) {
                progressAnimator.cancel();
                progressAnimator.end();
                progressAnimator.removeAllListeners();
            }
            progressAnimator = null;
        }

        /**
         * After release the player cannot be used again. Release happens in onDetach and when
         * onCreateView builds new cards.
         */
        public final void releasePlayer() {
            try {
                stopPlayback();
                player.release();
            } catch (Exception ignored) {
            }
        }

        public final void bindClick() {
            card.setOnClickListener(cardClickListener);
        }

        @SensorsDataInstrumented
        private void onCardClick(View view) {
            if (dataSource.isRefreshing() && voice != null && bufferingBar.getVisibility() != View.VISIBLE) {
                FragmentActivity activity = getActivity();
                if (CommonUtils.isActivityAlive(activity) && CommonUtils.isFragmentAlive(VoiceCardFragment.this)) {
                    Intent intent = PersonalHomeActivity.createIntent(activity, voice.uid, placeholderRes, voice);
                    startActivityForResult(intent, 113, createTransitionOptions(activity));
                    // Clicks stay off until onActivityResult calls bindClick, which stops the
                    // profile screen from opening twice.
                    disableClick();
                }
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        }

        public final void disableClick() {
            card.setOnClickListener(null);
        }

        /**
         * Below Lollipop this returns null, and the activity starts without a shared-element
         * transition.
         */
        public final Bundle createTransitionOptions(Activity activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                List<Pair<View, String>> pairs = new ArrayList<>();
                pairs.add(Pair.create(coverView, "share_background"));
                return CommonUtils.makeTransitionBundle(activity, pairs);
            }
            return null;
        }

        public MediaPlayer getPlayer() {
            return player;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == 113) {
            VoiceCard card = getTopCard();
            if (card != null) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String result = data.getStringExtra("action");
                    if (TextUtils.equals(result, "dislike")) {
                        card.swipeCard(false);
                    } else if (TextUtils.equals(result, "like")) {
                        card.swipeCard(true);
                    }
                }
                // Reattaches the listener removed in onCardClick. This is skipped when no card is
                // on top.
                card.bindClick();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called from onPause, so the visible clip stops while the fragment is not in the foreground.
     */
    public void pauseTopCard() {
        VoiceCard card = getTopCard();
        if (card != null) {
            card.pausePlayback();
        }
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dislike:
                VoiceCard dislikeCard = getTopCard();
                if (dislikeCard != null) {
                    dislikeCard.swipeCard(false);
                }
                break;
            case R.id.like:
                VoiceCard likeCard = getTopCard();
                if (likeCard != null) {
                    likeCard.swipeCard(true);
                }
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            dataSource = (DataSourceAndHandler) Class.forName(getArguments().getString("data_source_and_handler", "")).newInstance();
        } catch (Exception ignored) {
            //do nothing
        }
        if (dataSource == null) {
            throw new IllegalArgumentException("can't new handler");
        }
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fg_voice_card, container, false);

        statusText = view.findViewById(R.id.status);
        cardContainer = view.findViewById(R.id.card_container);
        loadingBar = view.findViewById(R.id.progress_bar);
        dislikeButton = view.findViewById(R.id.dislike);
        likeButton = view.findViewById(R.id.like);

        dislikeButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);

        // If the view is created again, players from the earlier cards are released before two
        // fresh cards replace them. Both new cards start in the waiting queue.
        for (VoiceCard oldCard : cards) {
            oldCard.releasePlayer();
        }
        cards.clear();
        pendingCards.clear();
        cards.add(new VoiceCard(inflater.inflate(R.layout.layout_voice_card_item, cardContainer, false)));
        cards.add(new VoiceCard(inflater.inflate(R.layout.layout_voice_card_item, cardContainer, false)));
        pendingCards.addAll(cards);

        // While more data is expected, buttons and swiping stay off until the intro animation
        // ends. Its end listener is what turns them back on.
        if (dataSource.hasMoreData()) {
            dislikeButton.setEnabled(false);
            likeButton.setEnabled(false);
            for (VoiceCard card : cards) {
                card.card.setSwipeEnabled(false);
            }
        }

        loadNext();

        return view;
    }

    /**
     * Starts a request only when a card is waiting and none is in flight. The progress bar
     * replaces the status text until onResult runs.
     */
    public final void loadNext() {

        final DataSourceAndHandler dataSource = this.dataSource;
        final List<VoiceCard> pendingCards = VoiceCardFragment.this.pendingCards;

        if (pendingCards.size() > 0 && !loading) {
            loading = true;
            statusText.setOnClickListener(null);
            loadingBar.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);
            this.dataSource.loadVoiceData(this, (code, voiceData) -> onResult(pendingCards, dataSource, code, voiceData));
        }
    }

    @SensorsDataInstrumented
    private void onRetryClick(View view) {
        loadNext();
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    /**
     * Only the first card ever added may play the intro. Inserting at index 0 puts a new card
     * beneath the one already shown; into an empty container it becomes the top. The closing
     * loadNext fills any card still waiting.
     */
    public final void addCard(VoiceCard card, VoiceData data) {
        if (!introPlayed) {
            introPlayed = true;
            
            if (dataSource.hasMoreData()) {
                playIntroAnimation(card.card);
            }
        }
        card.bindData(data);
        cardContainer.addView(card.card, 0);
        setButtonsVisible(true);
        updateCardEnabled();
        loadNext();
    }

    /**
     * Removing the view lets the remaining card become top. Queueing the card and calling loadNext
     * refill it with the next record.
     */
    public final void recycleCard(VoiceCard card) {
        cardContainer.removeView(card.card);
        pendingCards.add(card);
        updateCardEnabled();
        loadNext();
    }

    /**
     * Only the topmost child stays enabled. With two children, index 1 is enabled and index 0 is
     * disabled.
     */
    public final void updateCardEnabled() {
        int childCount = cardContainer.getChildCount();
        if (childCount <= 0) {
            return;
        }
        int top = childCount - 1;
        for (int i = top; i >= 0; i--) {
            View child = cardContainer.getChildAt(i);
            child.setEnabled(i == top);
        }
    }

    @Nullable
    public final VoiceCard findOtherCard(VoiceCard card) {
        VoiceCard firstCard = cards.get(0);
        VoiceCard secondCard = cards.get(1);
        if (firstCard != card) {
            return firstCard;
        } else if (secondCard != card) {
            return secondCard;
        }
        return null;
    }

    /**
     * After a one-second delay the card slides right by half the screen's x size over 1 s, springs
     * back over 1.5 s, then does the same to the left, taking 5 s in all.
     */
    public final void playIntroAnimation(final DragCardView card) {
        ObjectAnimator dislike;
        ObjectAnimator backLeft;
        ObjectAnimator like;
        ObjectAnimator backRight;

        final ImageView likeButton = this.likeButton;
        final ImageView dislikeButton = this.dislikeButton;

        // This curve is 2^(-10t)·sin((t−0.1)·2π/0.4)+1. It is 0 at t=0 and about 1.001 at t=1, so
        // the card overshoots and wobbles before settling.
        Interpolator elasticOut = (input) -> (float) (Math.pow(2.0, -10.0F * input) * Math.sin((input - 0.1) * 6.283185307179586 / 0.4) + 1.0);

        do {
            float offsetX = DeviceUtils.getScreenSize(card.getContext()).x / 2F;
            // Scales the like button from the translation fraction: at offsetX/2 the fraction is
            // 0.5, giving a scale of 1.25, and 1.5 at the full offset.
            ValueAnimator.AnimatorUpdateListener adjustLeftAnimator = it -> {
                float fraction = (float) it.getAnimatedValue() / offsetX;
                float alpha = 1F + fraction * 0.5F;
                likeButton.setScaleX(alpha);
                likeButton.setScaleY(alpha);
            };

            // Translation is negative on the left side, so a fraction of -1 gives the dislike
            // button a scale of 1 + 0.5 = 1.5.
            ValueAnimator.AnimatorUpdateListener adjustRightAnimator = it -> {
                float fraction = (float) it.getAnimatedValue() / offsetX;
                float alpha = 1F - fraction * 0.5F;
                dislikeButton.setScaleX(alpha);
                dislikeButton.setScaleY(alpha);
            };

            like = ObjectAnimator.ofFloat(card, "translationX", 0F, offsetX);
            like.setDuration(1000);
            like.setInterpolator(new DecelerateInterpolator());
            like.addUpdateListener(adjustLeftAnimator);

            backLeft = ObjectAnimator.ofFloat(card, "translationX", offsetX, 0F);
            backLeft.setDuration(1500);
            backLeft.setInterpolator(elasticOut);
            backLeft.addUpdateListener(adjustLeftAnimator);

            dislike = ObjectAnimator.ofFloat(card, "translationX", 0F, -offsetX);
            dislike.setDuration(1000);
            dislike.setInterpolator(new DecelerateInterpolator());
            dislike.addUpdateListener(adjustRightAnimator);

            backRight = ObjectAnimator.ofFloat(card, "translationX", -offsetX, 0F);
            backRight.setDuration(1500);
            backRight.setInterpolator(elasticOut);
            backRight.addUpdateListener(adjustRightAnimator);
        } while (false);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(like, backLeft, dislike, backRight);
        // This end listener is the only place that undoes the disabling done in onCreateView.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                VoiceCardFragment.this.likeButton.setEnabled(true);
                VoiceCardFragment.this.dislikeButton.setEnabled(true);
                card.setSwipeEnabled(true);
                for (VoiceCard voiceCard : cards) {
                    voiceCard.card.setSwipeEnabled(true);
                }
            }
        });
        card.postDelayed(animatorSet::start, 1000);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        for (VoiceCard voiceCard : cards) {
            voiceCard.releasePlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseTopCard();
    }
}
