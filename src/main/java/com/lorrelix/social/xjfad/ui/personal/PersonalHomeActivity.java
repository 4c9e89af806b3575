/*
 * Shows one user's profile page. The intent extras give the user id, an optional placeholder image
 * resource and an optional voice card. onRefresh then starts requests for the sub-info, the voice
 * list and, for other users without a voice card, live account data. Each callback binds its
 * result through the bind* methods and calls finishRequest, which counts pendingRequests down to
 * stop the spinner and decide whether scrolling is locked. One MediaPlayer is toggled by
 * playVoice, and the VoiceItemHolder rows and the VoicePlayProgress ring follow playingVoice.
 * Photos fill a ViewPager with dot indicators, and impression tags go to a bundled HTML page in a
 * WebView.
 */
package com.lorrelix.social.xjfad.ui.personal;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.Constants;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseActivity;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.bean.AccountInfo;
import com.lorrelix.social.xjfad.bean.ImpressTag;
import com.lorrelix.social.xjfad.bean.Photo;
import com.lorrelix.social.xjfad.bean.UserSubInfo;
import com.lorrelix.social.xjfad.bean.VoiceData;
import com.lorrelix.social.xjfad.ui.real.RealVerifyActivity;
import com.lorrelix.social.xjfad.ui.tips.TipsterActivity;
import com.lorrelix.social.xjfad.utils.StatusBarUtils;
import com.lorrelix.social.xjfad.widgets.CircleProgress;
import com.lorrelix.social.xjfad.widgets.LockableScrollView;
import com.lorrelix.social.xjfad.widgets.PopupMenuWindow;
import com.lorrelix.social.xjfad.widgets.RecycleFlowLayout;

import app.account.AccountManager;
import app.account.MessageHub;
import app.account.SensorsTracker;
import app.account.UserInfoManager;
import app.ui.ListDialog;
import app.ui.MessageDialog;
import app.listener.PageChangeListenerAdapter;
import app.downtime.ApiRequests;
import app.ui.adapter.StringListAdapter;
import app.ui.adapter.UserQaAdapter;
import app.device.CommonUtils;
import app.device.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifTextView;

/**
 * Profile screen that is also its own click listener, pull-to-refresh listener, AccountInfo
 * observer and MessageHub listener, so all of those callbacks land on this instance and share its
 * fields.
 */
public class PersonalHomeActivity extends BaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        Observer<AccountInfo>,
        MessageHub.MessageListener {

    /**
     * Adapter for photoPager, created in setupViews and refilled by bindPhotos.
     */
    public PhotoPagerAdapter photoAdapter;
    /**
     * Voice currently handed to the MediaPlayer, or null when nothing is playing; playVoice
     * compares its vid to decide between stopping and switching.
     */
    public VoiceData playingVoice;
    public ImageView avatarView;
    public TextView nameText;
    public TextView locationText;
    public TextView vipText;
    public TextView bioText;
    public TextView bioContainer;
    public ImageView emptyImage;
    /**
     * Profile owner's id from the "uid" extra; 0 makes initViews finish at once.
     */
    public int userId;
    /**
     * Drawable resource shown on the cover when the voice card has no photo; 0 means none.
     */
    public int placeholderResId;
    public View emptyPhotoView;
    public View loadingOverlay;
    /**
     * Latest non-null sub-info; onImpressionAction reads canTag from it and does nothing while it
     * is null.
     */
    public UserSubInfo userInfo;
    public View contentView;
    public View vipContainer;
    public TextView verifyButton;
    public LockableScrollView scrollView;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Set by the first failure of a refresh so only one error toast shows; onRefresh clears it.
     */
    public boolean hasLoadError;
    /**
     * Requests of the current refresh still outstanding; onRefresh raises it once per request and
     * finishRequest lowers it once per callback.
     */
    public int pendingRequests;
    /**
     * The three fixed voice rows in layout order; bindVoices fills them by index.
     */
    public List<VoiceItemHolder> voiceItems;
    public ImageView coverImage;
    public View coverContainer;
    public TextView voiceHint;
    /**
     * Single player shared by every voice row and the progress ring; onDestroy releases it.
     */
    public MediaPlayer mediaPlayer;
    public View bottomActions;
    public TextView likeCountText;
    public TextView canPlayVoice;
    public ImageView moreButton;
    public WebView wordCloudView;
    public TextView hasVoice;
    public TextView signatureText;
    public TextView cloudHeader;
    public TextView bioLabel;
    public TextView voiceTitle;
    public View voiceSection;
    public View voiceListView;
    public TextView voiceEmptyText;
    public ViewPager photoPager;
    public LinearLayout indicatorLayout;
    public TextView statusText1;
    /**
     * Index of the selected indicator dot; starts at 0 and changes only when setIndicator gets an
     * in-range position.
     */
    public int selectedIndex;
    /**
     * Created only when a voice card was passed in, so every use checks it for null.
     */
    public VoicePlayProgress voiceProgress;
    public View infoEmptyView;
    public TextView infoEmptyText;
    public ImageView workIcon;
    public TextView workText;
    public ImageView hobbyIcon;
    public RecycleFlowLayout hobbyLayout;
    public ImageView skillIcon;
    public RecycleFlowLayout skillLayout;
    public ImageView tagIcon;
    public RecycleFlowLayout tagLayout;
    public ImageView labelIcon;
    public RecycleFlowLayout labelLayout;
    public View qaSection;
    public RecyclerView qaList;
    public TextView evaluateButton;
    /**
     * Voice card from the "voice" extra; when present the page shows the cover layout instead of
     * the photo pager.
     */
    public VoiceData voice;
    /**
     * Last value delivered by the observed LiveData; onMenuClick does nothing until it is set.
     */
    @Nullable public AccountInfo accountInfo;

    /**
     * Builds the launch intent; the voice extra is only added when non-null, so getParcelableExtra
     * in initViews yields null for plain launches.
     */
    public static Intent createIntent(Context context, int userId, int resId, VoiceData voice) {
        Intent intent = new Intent(context, PersonalHomeActivity.class);
        intent.putExtra("uid", userId);
        intent.putExtra("resId", resId);
        if (voice != null) {
            intent.putExtra("voice", voice);
        }
        return intent;
    }

    /**
     * Ids in Constants.blockedIds are ignored without feedback. A context that is not an Activity
     * has no task to start into, so FLAG_ACTIVITY_NEW_TASK is added in that case.
     */
    public static void start(Context context, int userId) {
        if (Constants.blockedIds.contains(userId)) {
            return;
        }
        Intent intent = createIntent(context, userId, 0, null);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public final boolean isSelf() {
        return userId == AccountManager.getInstance().getUserId();
    }

    public final boolean hasVoiceData() {
        return voice != null;
    }

    /**
     * A voice card is playable only when its sex field is not 1. This single check decides the
     * bottom like/dislike bar, the scroll lock and whether photos may replace the cover.
     */
    public final boolean isVoicePlayable() {
        return hasVoiceData() && voice.sex != 1;
    }

    /**
     * Reads the extras and finishes before any view lookup for id 0 or a blocked id. It then binds
     * the views and runs setupViews and onRefresh in that order; onRefresh needs scrollView and
     * refreshLayout, and the voice callbacks use voiceProgress, which setupViews creates.
     */
    @Override
    @SuppressLint({"SetJavaScriptEnabled", "WrongViewCast"})
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_home_page);

        StatusBarUtils.setTransparent(this, true);
        StatusBarUtils.setStatusBarColor(this, Color.BLACK);
        StatusBarUtils.setLightMode(this, false);

        Intent intent = getIntent();
        userId = intent.getIntExtra("uid", 0);
        placeholderResId = intent.getIntExtra("resId", 0);
        voice = intent.getParcelableExtra("voice");

        // The return after finish() keeps every view lookup and request from starting for an
        // invalid id.
        if (userId == 0 || Constants.blockedIds.contains(userId)) {
            finish();
            return;
        }

        contentView = findViewById(R.id.content);
        loadingOverlay = findViewById(R.id.loading);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.photos).setOnClickListener(this);
        refreshLayout = findViewById(R.id.refresh_layout);
        scrollView = findViewById(R.id.scrollView);
        photoPager = findViewById(R.id.photo_pager);
        indicatorLayout = findViewById(R.id.ll_indicator);
        statusText1 = findViewById(R.id.audit_button_1);
        emptyPhotoView = findViewById(R.id.empty_photo);
        avatarView = findViewById(R.id.icon);
        nameText = findViewById(R.id.name);
        emptyImage = findViewById(R.id.empty);
        locationText = findViewById(R.id.time);
        vipText = findViewById(R.id.vip);
        bioText = findViewById(R.id.bio);
        bioContainer = findViewById(R.id.item_bio);
        voiceSection = findViewById(R.id.voice_section);
        voiceListView = findViewById(R.id.voice_list);
        voiceEmptyText = findViewById(R.id.empty_voice);
        // Only three rows exist, so bindVoices shows at most three voices however many arrive.
        voiceItems = new ArrayList<>();
        voiceItems.add(new VoiceItemHolder(voiceListView.findViewById(R.id.voice_item_1)));
        voiceItems.add(new VoiceItemHolder(voiceListView.findViewById(R.id.voice_item_2)));
        voiceItems.add(new VoiceItemHolder(voiceListView.findViewById(R.id.voice_item_3)));
        coverImage = findViewById(R.id.cover);
        coverContainer = findViewById(R.id.cover_container);
        ImageView dislikeButton = findViewById(R.id.dislike_button);
        ImageView likeButton = findViewById(R.id.like_button);
        voiceHint = findViewById(R.id.voice_hint);
        bottomActions = findViewById(R.id.bottom_action);
        likeCountText = findViewById(R.id.like_text);
        canPlayVoice = findViewById(R.id.tv_can_play_voice);
        moreButton = findViewById(R.id.iv_more);
        wordCloudView = findViewById(R.id.word_cloud);
        WebSettings settings = wordCloudView.getSettings();
        // JavaScript is enabled for the local word cloud page that showWordCloud loads with a tags
        // query parameter.
        settings.setJavaScriptEnabled(true);
        WebView.setWebContentsDebuggingEnabled(false);
        hasVoice = findViewById(R.id.tv_has_voice);
        vipContainer = findViewById(R.id.vip_container);
        verifyButton = findViewById(R.id.verify_button);
        signatureText = findViewById(R.id.signature);
        cloudHeader = findViewById(R.id.word_cloud_header);
        bioLabel = findViewById(R.id.bio_label);
        voiceTitle = findViewById(R.id.voice_title);

        infoEmptyView = findViewById(R.id.info_empty_view);
        infoEmptyText = findViewById(R.id.info_empty_text);

        workIcon = findViewById(R.id.work_icon);
        workText = findViewById(R.id.work_text);

        hobbyIcon = findViewById(R.id.hobby_icon);
        hobbyLayout = findViewById(R.id.hobby);

        skillIcon = findViewById(R.id.skill_icon);
        skillLayout = findViewById(R.id.movie);

        tagIcon = findViewById(R.id.tag_icon);
        tagLayout = findViewById(R.id.animal);

        labelIcon = findViewById(R.id.sport_icon_1);
        labelLayout = findViewById(R.id.sport);
        qaSection = findViewById(R.id.qa_container);
        qaList = findViewById(R.id.user_type_list);
        evaluateButton = findViewById(R.id.evaluate_button);
        // Created once here and reused; playVoice resets it before each new data source.
        mediaPlayer = new MediaPlayer();
        refreshLayout.setOnRefreshListener(this);
        emptyImage.setOnClickListener(this);
        loadingOverlay.setOnClickListener(this);
        dislikeButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        setupViews();
        onRefresh();
    }

    /**
     * Picks one of three starting layouts. On the own profile it subscribes to hub message type
     * 1037, which onMessage reads as audit updates, and the loading overlay stays visible as the
     * editor entry. Another user's page with a voice card gets the cover, a header built from the
     * card and, if playable, the like bar. Any other case swaps the overlay for the empty image,
     * whose click opens the report menu.
     */
    public final void setupViews() {
        if (voice != null) {
            voiceProgress = new VoicePlayProgress(voice);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            coverImage.setTransitionName("share_background");
        }
        photoAdapter = new PhotoPagerAdapter();
        photoPager.setAdapter(photoAdapter);
        photoPager.addOnPageChangeListener(new PageChangeListenerAdapter() {
            @Override
            public void onPageSelected(int position) {
                setIndicator(position);
            }
        });
        if (isSelf()) {
            MessageHub.getInstance().addListener(this, 1037);
        } else if (hasVoiceData()) {
            loadingOverlay.setVisibility(View.GONE);
            coverContainer.setVisibility(View.VISIBLE);
            // Despite its name, this only reveals the play container when the card has a voice
            // URL; it does not query the player.
            voiceProgress.isPlaying();
            coverImage.setVisibility(View.VISIBLE);
            photoPager.setVisibility(View.INVISIBLE);
            indicatorLayout.setVisibility(View.INVISIBLE);
            // Count 0 keeps bindProfile from touching the like text, a null desc hides the
            // signature and "" hides the bio rows.
            bindProfile(0, voice.icon, voice.nickname, null, voice.sex, false, voice.born, "");
            if (!TextUtils.isEmpty(voice.photo)) {
                Glide.with(this)
                        .load(voice.photo)
                        .into(coverImage);
            } else if (placeholderResId != 0) {
                coverImage.setImageResource(placeholderResId);
            }
            if (isVoicePlayable()) {
                bottomActions.setVisibility(View.VISIBLE);
                coverContainer.setBackground(null);
            } else {
                // The non-playable card has no bottom bar; instead it gets 140dp of bottom
                // padding, converted to pixels for the screen density, and the card background.
                int bottom = DeviceUtils.dp2px(this, 140.0F);
                contentView.setPadding(0, 0, 0, bottom);
                voiceHint.setVisibility(View.GONE);
                coverContainer.setBackgroundResource(R.drawable.bg_card_view);
            }
        } else {
            loadingOverlay.setVisibility(View.GONE);
            emptyImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        MessageHub.getInstance().removeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playingVoice != null) {
            playVoice(playingVoice);
        }
    }

    @Override
    public void onRefresh() {
        pendingRequests = 0;
        hasLoadError = false;
        scrollView.setScrollable(true);
        refreshLayout.setEnabled(true);
        if (!refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(true);
        }
        pendingRequests++;
        AccountManager.getInstance().fetchUserSubInfo(userId, 0, add(this::onUserInfoLoaded));
        pendingRequests++;
        ApiRequests.UserApi.fetchUserVoices(userId,
                add(this::onVoicesLoaded));

        // Only other users' pages without a voice card observe live account data.
        if (!isSelf() && !hasVoiceData()) {
            pendingRequests++;
            UserInfoManager.getInstance().requestLiveData(userId, add(this::onStatusLoaded));
        }
    }

    @Override
    public void onChanged(AccountInfo info) {
        if (info != null) {
            accountInfo = info;
            bindProfile(info.likeCount, info.icon, info.nickname, info.signature, info.sex, info.isAuthenticated(),
                    info.born, info.bio);
            updateScrollLock();
        }
    }

    /**
     * Binds before checking the code, so a partial payload still fills what it can; both bind
     * methods ignore null. A non-zero code or null data triggers the one-time error handling.
     */
    private void onUserInfoLoaded(Integer code, UserSubInfo data) {
        if (isAlive()) {
            bindUserSubInfo(data);
            bindUserInfo(data);
            if (code != 0 || data == null) {
                showLoadError();
            }
            finishRequest();
        }
    }

    /**
     * bindVoices already shows the failure text in the voice section; showLoadError adds the toast
     * and the scroll lock.
     */
    private void onVoicesLoaded(Integer code, List<VoiceData> data) {
        if (isAlive()) {
            bindVoices(code, data);
            if (code != 0) {
                showLoadError();
            }
            finishRequest();
        }
    }

    /**
     * Observing with this activity as both owner and observer ties delivery to its lifecycle and
     * routes every value to onChanged.
     */
    private void onStatusLoaded(Integer code, LiveData<AccountInfo> data) {
        if (isAlive()) {
            if (data != null) {
                data.observe(this, this);
            }
            if (code != 0) {
                showLoadError();
            }
            finishRequest();
        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    @SensorsDataInstrumented
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                ActivityCompat.finishAfterTransition(this);
                break;
            case R.id.empty:
                onMenuClick(v);
                break;
            case R.id.dislike_button: {
                Intent intent = new Intent();
                intent.putExtra("action", "dislike");
                intent.putExtra("user_id", userId);
                setResult(Activity.RESULT_OK, intent);
                ActivityCompat.finishAfterTransition(this);
                break;
            }
            case R.id.loading:
                openEditor();
                break;
            case R.id.photos:
                startActivityForResult(new Intent(this, FindOldPhotosActivity.class), 111);
                break;
            case R.id.like_button: {
                Intent intent = new Intent();
                intent.putExtra("action", "like");
                intent.putExtra("user_id", userId);
                setResult(Activity.RESULT_OK, intent);
                ActivityCompat.finishAfterTransition(this);
                break;
            }
        }
        // Every click, whether or not a case matched, is reported to the analytics helper.
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Works as a toggle: null or the voice already playing stops everything, and any other voice
     * replaces the current one. Example: tapping row 2 while row 1 plays sets playingVoice to row
     * 2 and resets the player. It then prepares the new URL, and row 1's wave stops only when
     * onVoicePrepared calls updatePlaying.
     */
    public final void playVoice(VoiceData data) {
        if (data == null || playingVoice != null && playingVoice.vid == data.vid) {
            playingVoice = null;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            for (VoiceItemHolder item : voiceItems) {
                item.stopAnimation();
            }
            if (voiceProgress != null) {
                voiceProgress.stop();
            }
            return;
        }
        playingVoice = data;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.reset();
        // Looping keeps the voice repeating until it is stopped, matching the progress ring's
        // endlessly repeating ticker.
        mediaPlayer.setLooping(true);
        mediaPlayer.setOnPreparedListener(this::onVoicePrepared);
        mediaPlayer.setOnErrorListener(this::onVoiceError);
        // Exceptions from setDataSource or prepareAsync are caught and ignored here; failures
        // during asynchronous preparation reach onVoiceError.
        try {
            mediaPlayer.setDataSource(BaseApp.app, Uri.parse(playingVoice.voiceUrl));
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Starts playback, then lets each row and the progress ring compare vid against playingVoice:
     * the match lights up and the rest stop.
     */
    private void onVoicePrepared(MediaPlayer mp) {
        if (!isAlive()) {
            return;
        }
        mediaPlayer.start();
        for (VoiceItemHolder item : voiceItems) {
            item.updatePlaying(playingVoice);
        }
        if (voiceProgress != null) {
            voiceProgress.updateVoice(playingVoice);
        }
    }

    /**
     * Does the same cleanup as the stop branch of playVoice and adds a toast. Returning true marks
     * the error as handled, so MediaPlayer does not go on to call an OnCompletionListener.
     */
    private boolean onVoiceError(MediaPlayer mp, int what, int extra) {
        playingVoice = null;
        mediaPlayer.stop();
        mediaPlayer.reset();
        for (VoiceItemHolder item : voiceItems) {
            item.stopAnimation();
        }
        if (voiceProgress != null) {
            voiceProgress.stop();
        }
        DeviceUtils.showLongToast(BaseApp.app, R.string.play_voice_failed);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @androidx.annotation.Nullable Intent data) {
        // A RESULT_OK from request code 110, 111 or 112 (editor, photos, impressions) reloads the
        // whole page; other results go to the superclass.
        if ((requestCode == 110 && resultCode == Activity.RESULT_OK) ||
                (requestCode == 111 && resultCode == Activity.RESULT_OK) ||
                (requestCode == 112 && resultCode == Activity.RESULT_OK)
        ) {
            onRefresh();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Runs its body once per refresh: the flag silences later failures until onRefresh clears it.
     * Scrolling stays locked while the error stands.
     */
    public final void showLoadError() {
        if (!hasLoadError) {
            hasLoadError = true;
            scrollView.setScrollable(false);
            DeviceUtils.showLongToast(BaseApp.app,
                    R.string.load_person_info_failed);
        }
    }

    /**
     * Locks scrolling only after every request finished without error and the voice card is
     * playable; it never unlocks, which only onRefresh does.
     */
    public final void updateScrollLock() {
        if (pendingRequests == 0 && !hasLoadError && isVoicePlayable()) {
            scrollView.setScrollable(false);
        }
    }

    /**
     * Called once per request callback. At zero the spinner stops. After a clean load,
     * pull-to-refresh is also disabled, leaving the retry text and activity results as the ways to
     * reload.
     */
    public final void finishRequest() {
        pendingRequests--;
        if (pendingRequests == 0) {
            refreshLayout.setRefreshing(false);
            if (!hasLoadError) {
                refreshLayout.setEnabled(false);
                updateScrollLock();
            }
        }
    }

    /**
     * Only the profile owner can open the editor; others' clicks on the overlay do nothing.
     */
    public final void openEditor() {
        if (isSelf()) {
            startActivityForResult(new Intent(this, PersonEditActivity.class), 110);
        }
    }

    /**
     * Clears the old dot and selects the new one. Both are bounds-checked because buildIndicators
     * adds no dots for a single photo; then nothing is selected and selectedIndex keeps its old
     * value. Example: with three dots, moving to page 2 deselects dot 0 and selects dot 2.
     */
    public final void setIndicator(int position) {
        if (selectedIndex >= 0 && selectedIndex < indicatorLayout.getChildCount()) {
            indicatorLayout.getChildAt(selectedIndex).setSelected(false);
        }
        if (position >= 0 && position < indicatorLayout.getChildCount()) {
            indicatorLayout.getChildAt(position).setSelected(true);
            selectedIndex = position;
        }
    }

    /**
     * Shared by the voice card, the sub-info and live account data. Sex picks the avatar
     * placeholder, an empty desc hides the signature, an empty bio hides all three bio views and
     * vip toggles both vip views. A count of 0 leaves the like text unchanged, so a later zero
     * never clears an earlier count.
     */
    public final void bindProfile(int count, String icon, String name, String desc, int sex, boolean vip,
                                  String time, String bio) {
        Glide.with(this)
                .load(icon)
                .placeholder(CommonUtils.getIconForType(sex))
                .into(avatarView);
        nameText.setText(name);
        if (TextUtils.isEmpty(desc)) {
            signatureText.setVisibility(View.GONE);
        } else {
            signatureText.setVisibility(View.VISIBLE);
            signatureText.setText(desc);
        }
        CommonUtils.bindTimeView(locationText, sex, time);
        boolean emptyBio = TextUtils.isEmpty(bio);
        bioContainer.setVisibility(emptyBio ? View.GONE : View.VISIBLE);
        bioText.setVisibility(emptyBio ? View.GONE : View.VISIBLE);
        bioLabel.setVisibility(emptyBio ? View.GONE : View.VISIBLE);
        bioText.setText(bio);
        vipText.setVisibility(vip ? View.VISIBLE : View.GONE);
        vipContainer.setVisibility(vip ? View.VISIBLE : View.GONE);
        if (count != 0) {
            // Locale.ENGLISH keeps ASCII digits whatever the device locale.
            likeCountText.setText(String.format(Locale.ENGLISH, "%d", count));
        }
    }

    /**
     * Builds a one-item popup anchored below the tapped view. The PopupWindow does not exist yet
     * when the click lambda is created, so an AtomicReference is filled right after build and read
     * on click to dismiss it.
     */
    public final void onMenuClick(View anchor) {
        if (accountInfo == null) {
            return;
        }
        Application app = BaseApp.app;
        AtomicReference<PopupWindow> ref = new AtomicReference<>();
        PopupMenuWindow.MenuBuilder builder = new PopupMenuWindow.MenuBuilder(this);
        builder.setModel(PopupMenuWindow.Model.LIGHT);
        PopupMenuWindow.MenuItem.MenuItemBuilder notify = PopupMenuWindow.MenuItem.builder(1);
        notify.setTitle(app.getString(R.string.notify_data_wrong));
        notify.setTextColor(0xFF0AE3DF);
        builder.addItem(notify.build());
        PopupWindow window = builder.build((menuItem, position) -> onMenuItemClick(ref, menuItem, position));
        ref.set(window);
        window.showAsDropDown(anchor);
    }

    /**
     * Always dismisses the popup first; itemId 1, the only item onMenuClick adds, opens
     * TipsterActivity for this user.
     */
    private void onMenuItemClick(AtomicReference<PopupWindow> ref, PopupMenuWindow.MenuItem menuItem,
                                 int position) {
        ref.get().dismiss();
        if (menuItem.itemId == 1) {
            TipsterActivity.launch(this, userId, 0);
        }
    }

    /**
     * Photos replace the cover only when the voice card is not playable and at least one photo
     * exists; a null or empty list leaves the pager as it was. On the own profile hasAlbum toggles
     * emptyPhotoView.
     */
    public final void bindPhotos(List<Photo> photos, boolean hasAlbum) {
        if (!isVoicePlayable() && photos != null && photos.size() > 0) {
            coverImage.setVisibility(View.GONE);
            indicatorLayout.setVisibility(View.VISIBLE);
            photoPager.setVisibility(View.VISIBLE);
            // replacePhotos must come before buildIndicators and setIndicator(0) so the dots match
            // the new page count.
            photoAdapter.replacePhotos(photos);
            buildIndicators(photos.size());
            setIndicator(0);
        }
        if (isSelf()) {
            emptyPhotoView.setVisibility(hasAlbum ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Dialog shown when the audit label reads not-pass; sex 1 selects the _man string variants.
     * Only the positive button is visible, and onConfirmResult opens the editor when the dialog
     * reports button 1.
     */
    @SensorsDataInstrumented
    private void onStatusClick(int sex, View v) {
        SensorsTracker.getInstance().trackPhotoReviewFailWindow();
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setCreateListener(dialog -> {
            dialog.titleView.setText(sex == 1 ? R.string.not_pass_status_title_man :
                    R.string.not_pass_status_title);
            dialog.messageView.setText(sex == 1 ? R.string.not_pass_status_msg_man :
                    R.string.not_pass_status_msg);
            dialog.closeButton.setVisibility(View.INVISIBLE);
            dialog.negativeButton.setVisibility(View.GONE);
            dialog.positiveButton.setText(R.string.reset_now);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
        });
        builder.setClickListener(this::onConfirmResult);
        builder.build().show();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    private void onConfirmResult(MessageDialog dialog, Integer which) {
        dialog.dismiss();
        if (which == 1) {
            openEditor();
        }
    }

    /**
     * Audit 1 shows the verifying label; 3 shows the not-pass label, whose click opens the
     * explanation dialog. Any other value hides the label and drops its text and listener, so
     * nothing from an earlier status remains. The dialog's sex comes from AccountManager's account
     * live data, not from this profile, and defaults to 0.
     */
    public final void bindAuditStatus(int audit) {
        if (audit == 1) {
            statusText1.setVisibility(View.VISIBLE);
            statusText1.setText(R.string.status_verifying);
        } else if (audit == 3) {
            statusText1.setVisibility(View.VISIBLE);
            statusText1.setText(R.string.status_not_pass);
            AccountInfo account = AccountManager.getInstance().getAccountLiveData().getValue();
            int sex = account != null ? account.sex : 0;
            statusText1.setOnClickListener(v -> onStatusClick(sex, v));
        } else {
            statusText1.setVisibility(View.GONE);
            statusText1.setText("");
            statusText1.setOnClickListener(null);
        }
    }

    /**
     * Has three outcomes. Code 0 with voices fills the rows by index. Code 0 with none shows the
     * no-voice text without a click. Any other code shows a failure text that reloads the whole
     * page on tap. Example: two voices fill rows 0 and 1, and row 2 gets null, which hides it.
     */
    public final void bindVoices(int code, @Nullable List<VoiceData> data) {
        voiceSection.setVisibility(View.VISIBLE);
        voiceTitle.setVisibility(View.VISIBLE);
        if (code == 0) {
            if (data != null && data.size() > 0) {
                voiceListView.setVisibility(View.VISIBLE);
                voiceEmptyText.setVisibility(View.INVISIBLE);
                for (int i = 0; i < voiceItems.size(); i++) {
                    voiceItems.get(i).updateVoice(i < data.size() ? data.get(i) : null);
                }
            } else {
                voiceListView.setVisibility(View.INVISIBLE);
                voiceEmptyText.setVisibility(View.VISIBLE);
                voiceEmptyText.setText(R.string.no_voice);
                voiceEmptyText.setOnClickListener(null);
            }
        } else {
            voiceListView.setVisibility(View.INVISIBLE);
            voiceEmptyText.setVisibility(View.VISIBLE);
            voiceEmptyText.setText(R.string.load_voices_failed);
            voiceEmptyText.setOnClickListener(v -> onRetryClick(v));
        }
    }

    /**
     * Only type 1037 is handled, and only while the activity is alive. The payload's data field is
     * itself a JSON string, so it is parsed twice to reach audit; a malformed message is printed
     * and dropped.
     */
    @Override
    public void onMessage(int type, String msg) {
        if (type == 1037 && isAlive()) {
            try {
                int audit = new JSONObject(new JSONObject(msg).getString("data")).getInt("audit");
                bindAuditStatus(audit);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Evaluate button handler; tracks the click event, then takes the same path as the other
     * impression entries.
     */
    @SensorsDataInstrumented
    private void onEvaluateClick(boolean impressionEmpty, View v) {
        SensorsTracker.getInstance().trackEvent("click_evaluate", null);
        onImpressionAction(impressionEmpty);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);

    }

    /**
     * Consumes every touch, so the WebView itself never scrolls or receives taps. It acts only on
     * ACTION_UP, so one tap triggers one impression action.
     */
    @SuppressLint("ClickableViewAccessibility")
    private boolean onWordCloudTouch(boolean impressionEmpty, View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            onImpressionAction(impressionEmpty);
        }
        return true;
    }

    /**
     * Shows a list dialog with the three impression explanations and tracks the click.
     */
    @SensorsDataInstrumented
    private void onMoreClick(View v) {
        ListDialog.Builder builder = new ListDialog.Builder(R.string.more_impression);
        builder.addItem(R.string.impression_explain_1);
        builder.addItem(R.string.impression_explain_2);
        builder.addItem(R.string.impression_explain_3);
        builder.create(this).show();
        SensorsTracker instance = SensorsTracker.getInstance();
        instance.trackEmotionExplanationClick();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);

    }

    @SensorsDataInstrumented
    private void onImpressionClick(boolean impressionEmpty, View v) {
        onImpressionAction(impressionEmpty);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Does nothing until sub-info is loaded, and nothing on others' pages unless the login type is
     * 2. canTag 3 opens the impression screen with request code 112 and canTag 2 shows a toast.
     * Other values open nothing but are still tracked, and the tracked flag is the inverse of
     * impressionEmpty.
     */
    public final void onImpressionAction(boolean impressionEmpty) {
        int loginType = AccountManager.getInstance().getLoginType();
        if (userInfo == null || loginType != 2 && !isSelf()) {
            return;
        }

        if (userInfo.canTag == 3) {
            ImpressionActivity.start(this, userId, isSelf(), 112);
        } else if (userInfo.canTag == 2) {
            DeviceUtils.showLongToast(BaseApp.app, R.string.impression_cant_give);
        }

        SensorsTracker tracker = SensorsTracker.getInstance();
        tracker.trackEmotionClick(this.userId, !impressionEmpty, this.userInfo.canTag);

    }

    /**
     * Starts verification and closes this page instead of waiting for a result.
     */
    @SensorsDataInstrumented
    private void onVerifyClick(View v) {
        RealVerifyActivity.launchVerify(this);
        SensorsTracker.getInstance().trackClickRealHomePage();
        finish();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);

    }

    /**
     * Handler for the voice failure text; reloads every section, not only the voices.
     */
    @SensorsDataInstrumented
    private void onRetryClick(View v) {
        onRefresh();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);

    }

    /**
     * Wraps one of the three voice rows, holding the voice bound to it and driving its play icon
     * and GIF wave. It is an inner class so that clicks reach the activity's playVoice.
     */
    public class VoiceItemHolder {

        public final View itemView;
        public final GifDrawable wave;
        public final ImageView icon;
        public VoiceData voice;

        public VoiceItemHolder(View view) {
            itemView = view;
            icon = view.findViewById(R.id.play_icon_1);
            GifTextView gifTextView = view.findViewById(R.id.wave);
            // The wave GIF is the GifTextView's background; it is stopped at once so it animates
            // only while its voice plays.
            wave = (GifDrawable) gifTextView.getBackground();
            wave.stop();
            view.setOnClickListener(this::onItemClick);
        }

        @SensorsDataInstrumented
        private void onItemClick(View v) {
            // Rows without a voice ignore taps; a tap on the playing row stops it through the
            // toggle in playVoice.
            if (voice != null) {
                playVoice(voice);
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        }

        /**
         * Lights up the row whose vid matches data and stops the others; rows without a voice are
         * skipped.
         */
        public final void updatePlaying(VoiceData data) {
            if (voice != null) {
                if (data.vid == voice.vid) {
                    icon.setSelected(true);
                    wave.start();
                } else {
                    stopAnimation();
                }
            }
        }

        /**
         * Rows without a voice are left alone, since their wave was never started.
         */
        public final void stopAnimation() {
            if (voice != null) {
                icon.setSelected(false);
                wave.stop();
            }
        }

        /**
         * A null voice hides the row; a non-null one leaves its visibility as it is.
         */
        public final void updateVoice(@Nullable VoiceData data) {
            voice = data;
            if (data == null) {
                itemView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Fans one payload out to the header, photos, audit label and word cloud. The verify button
     * shows only on the own profile when it is not authenticated, with sex 1 selecting the
     * step_verify text.
     */
    public final void bindUserSubInfo(@Nullable UserSubInfo info) {
        if (info != null) {
            this.userInfo = info;
            bindProfile(info.likeCount, info.icon, info.nickname, info.signature, info.sex, info.isAuthenticated(),
                    info.born, info.bio);
            bindPhotos(info.photos, info.hasAlbum);
            bindAuditStatus(info.audit);
            showWordCloud(info.sex, info.impressTags);
            if (isSelf() && !info.isAuthenticated()) {
                verifyButton.setVisibility(View.VISIBLE);
                verifyButton.setText(info.sex == 1 ? R.string.step_verify : R.string.story_next);
                verifyButton.setOnClickListener(this::onVerifyClick);
            } else {
                verifyButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the work line and the four chip groups and decides on the empty placeholder. The empty
     * flag becomes true only when work is blank, and any non-empty group sets it back to false.
     * Example: no job but a music list gives false, so the placeholder hides.
     */
    public final void bindUserInfo(UserSubInfo info) {
        if (info != null) {
            String industry = null;
            if (info.jobs != null) {
                industry = info.jobs.get("industry");
            }
            String company = null;
            if (info.jobs != null) {
                company = info.jobs.get("company");
            }
            boolean empty = false;
            if ((industry == null || industry.trim().isEmpty()) &&
                    (company == null || company.trim().isEmpty())) {
                workText.setVisibility(View.GONE);
                workIcon.setVisibility(View.GONE);
                empty = true;
            } else {
                workText.setVisibility(View.VISIBLE);
                workIcon.setVisibility(View.VISIBLE);
                // Company is preferred, and industry is used when company is null or empty.
                // Example: industry "Design" with company "" shows "Design".
                workText.setText(company == null || company.isEmpty() ? industry : company);
            }

            if (info.music != null && !info.music.isEmpty()) {
                hobbyLayout.setSupportRtl(true);
                hobbyLayout.setVisibility(View.VISIBLE);
                hobbyIcon.setVisibility(View.VISIBLE);
                // Every group uses 6dp item and line spacing, with a chip color pair whose second
                // value is the same RGB at alpha 0x19, about 10 percent.
                hobbyLayout.setItemSpacing(DeviceUtils.dp2px(this, 6.0F));
                hobbyLayout.setLineSpacing(DeviceUtils.dp2px(this, 6.0F));
                hobbyLayout.setAdapter(new StringListAdapter(this, info.music,
                        0xFF7D7BF7, 0x197D7BF7));
                empty = false;
            } else {
                hobbyLayout.setVisibility(View.GONE);
                hobbyIcon.setVisibility(View.GONE);
            }

            if (info.movies != null && !info.movies.isEmpty()) {
                skillLayout.setSupportRtl(true);
                skillLayout.setVisibility(View.VISIBLE);
                skillIcon.setVisibility(View.VISIBLE);
                skillLayout.setItemSpacing(DeviceUtils.dp2px(this, 6.0F));
                skillLayout.setLineSpacing(DeviceUtils.dp2px(this, 6.0F));
                skillLayout.setAdapter(new StringListAdapter(this, info.movies,
                        0xFFFF65AA, 0x19FF65AA));
                empty = false;
            } else {
                skillLayout.setVisibility(View.GONE);
                skillIcon.setVisibility(View.GONE);
            }

            if (info.animals != null && !info.animals.isEmpty()) {
                tagLayout.setSupportRtl(true);
                tagLayout.setVisibility(View.VISIBLE);
                tagIcon.setVisibility(View.VISIBLE);
                tagLayout.setItemSpacing(DeviceUtils.dp2px(this, 6.0F));
                tagLayout.setLineSpacing(DeviceUtils.dp2px(this, 6.0F));
                tagLayout.setAdapter(new StringListAdapter(this, info.animals,
                        0xFFFCD45D, 0x19FCD45D));
                empty = false;
            } else {
                tagLayout.setVisibility(View.GONE);
                tagIcon.setVisibility(View.GONE);
            }

            if (info.sports != null && !info.sports.isEmpty()) {
                labelLayout.setSupportRtl(true);
                labelLayout.setVisibility(View.VISIBLE);
                labelIcon.setVisibility(View.VISIBLE);
                labelLayout.setItemSpacing(DeviceUtils.dp2px(this, 6.0F));
                labelLayout.setLineSpacing(DeviceUtils.dp2px(this, 6.0F));
                labelLayout.setAdapter(new StringListAdapter(this, info.sports,
                        0xFF0AE3DF, 0x190AE3DF));
                empty = false;
            } else {
                labelLayout.setVisibility(View.GONE);
                labelIcon.setVisibility(View.GONE);
            }

            infoEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
            if (empty) {
                if (isSelf()) {
                    infoEmptyText.setText(R.string.your_info_empty);
                } else {
                    infoEmptyText.setText(R.string.others_info_empty);
                }
            }

            // The answers list gets a fresh layout manager and adapter on every bind, replacing
            // whatever a previous refresh set.
            if (info.personalAnswers != null && !info.personalAnswers.isEmpty()) {
                qaSection.setVisibility(View.VISIBLE);
                qaList.setLayoutManager(new LinearLayoutManager(this));
                qaList.setAdapter(new UserQaAdapter(this, info.personalAnswers));
            } else {
                qaSection.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns at once for voice card pages, when sex is not 1, for an own profile with no tags,
     * and for others' pages when the login type is 1. Otherwise it reveals the cloud widgets and
     * wires every entry to onImpressionAction. With tags, it serializes them with Gson into a tags
     * query parameter of the bundled index.html. Without tags, it shows the prompt text instead.
     */
    public final void showWordCloud(int sex, List<ImpressTag> impressions) {
        int loginType = AccountManager.getInstance().getLoginType();
        boolean impressionEmpty = impressions == null || impressions.size() <= 0;
        if (hasVoiceData() ||
                sex != 1 ||
                (isSelf() && impressionEmpty)
                || (!isSelf() && loginType == 1)) {
            return;
        }
        canPlayVoice.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.VISIBLE);
        wordCloudView.setVisibility(View.VISIBLE);
        cloudHeader.setVisibility(View.VISIBLE);
        hasVoice.setVisibility(View.VISIBLE);
        moreButton.setOnClickListener(this::onMoreClick);
        // The owner sees the who-likes-you heading and visitors the play-with-me heading; only
        // visitors get the evaluate button.
        canPlayVoice.setText(isSelf() ? R.string.who_like_you : R.string.can_play_with_me);
        if (!isSelf()) {
            evaluateButton.setVisibility(View.VISIBLE);
            evaluateButton.setOnClickListener(v -> onEvaluateClick(impressionEmpty, v));
        }
        wordCloudView.setOnTouchListener((v, event) -> onWordCloudTouch(impressionEmpty, v, event));
        hasVoice.setOnClickListener(v -> onImpressionClick(impressionEmpty, v));
        if (impressionEmpty) {
            hasVoice.setText(R.string.click_know_impression);
        } else {
            hasVoice.setText("");
            final String path = "file:///android_asset/wordcloud/index.html";
            Map<String, String> params = Collections.singletonMap("tags",
                    new Gson().toJson(impressions));
            String url = CommonUtils.appendQueryParams(path, params);
            wordCloudView.loadUrl(url);
        }
    }

    /**
     * Clears the old dots and adds one 6dp dot per photo, but only for two or more photos.
     * Example: one photo leaves the layout empty, so setIndicator(0) selects nothing. Each dot has
     * a 6dp left margin and a 3dp right margin.
     */
    public final void buildIndicators(int count) {
        indicatorLayout.removeAllViews();
        if (count > 1) {
            int size = DeviceUtils.dp2px(BaseApp.app, 6.0F);
            for (int i = 0; i < count; i++) {
                ImageView imageView = new ImageView(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.setMargins(size, 0, size / 2, 0);
                imageView.setImageResource(R.drawable.bg_indicator);
                indicatorLayout.addView(imageView, params);
            }
        }
    }

    /**
     * Pager adapter that keeps its own photo list; each page is a full-size ImageView loaded
     * through Glide with the application context. getItemPosition returns POSITION_NONE so that
     * notifyDataSetChanged after replacePhotos recreates every page instead of keeping old images.
     */
    public static class PhotoPagerAdapter extends PagerAdapter {

        public final List<Photo> photos = new ArrayList<>();

        /**
         * Copies the new list rather than keeping the caller's reference; null or empty clears the
         * pager.
         */
        public final void replacePhotos(List<Photo> newPhotos) {
            photos.clear();
            if (newPhotos != null && newPhotos.size() > 0) {
                photos.addAll(newPhotos);
            }
            notifyDataSetChanged();
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Photo photo = photos.get(position);
            ImageView imageView = new ImageView(container.getContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            Glide.with(BaseApp.app)
                    .load(photo.url)
                    .into(imageView);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }

    /**
     * Drives the voice card's round play button and progress ring; it exists only when a voice
     * card was passed in.
     */
    public class VoicePlayProgress {

        public final View container;
        public final ImageView playButton;
        public final CircleProgress progressView;
        public final VoiceData voice;
        public ValueAnimator progressAnimator;

        public VoicePlayProgress(VoiceData voice) {
            this.voice = voice;
            container = findViewById(R.id.play_container);
            playButton = findViewById(R.id.play_button);
            progressView = findViewById(R.id.progress);
            // A max of 100 with the second progress full draws a faint full track under the white
            // played arc, which starts at 0.
            progressView.setMax(100);
            progressView.setSecondProgress(100);
            progressView.setProgress(0);
            progressView.setProgressColor(0xffffffff);
            progressView.setSecondProgressColor(0x55ffffff);
            progressView.setStrokeWidth(DeviceUtils.dp2px(BaseApp.app, 4.0F));
            playButton.setOnClickListener(this::onPlayClick);
        }

        @SensorsDataInstrumented
        private void onPlayClick(View v) {
            playVoice(voice);
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        }

        /**
         * Reacts only when the prepared voice is this card's own voice.
         */
        public final void updateVoice(VoiceData data) {
            if (voice.vid == data.vid) {
                playButton.setSelected(true);
                startProgressAnimation();
            }
        }

        public final void stop() {
            playButton.setSelected(false);
            stopProgressAnimation();
        }

        /**
         * Reveals the play container when the card has a non-empty voice URL; it never hides it
         * and does not touch the player.
         */
        public final void isPlaying() {
            if (voice != null && !TextUtils.isEmpty(voice.voiceUrl)) {
                container.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Sets the ring to the percentage of the captured duration reached by the player. Example:
         * 4500 ms of 9000 ms gives 50. Exceptions from getCurrentPosition are ignored, leaving the
         * ring where it was.
         */
        private void updateProgress(final int duration, ValueAnimator animation) {
            try {
                float percent = mediaPlayer.getCurrentPosition() * 100f / duration;
                progressView.setProgress((int) percent);
            } catch (Exception e) {
                // ignored
            }
        }

        /**
         * Creates the ticker only when none is running. Its 0..5 values are never read: the
         * animator is a repeating one-second clock whose every frame calls updateProgress. The
         * duration is read once here, with 1 used when it is not positive or the call throws, so
         * the division never uses zero.
         */
        public final void startProgressAnimation() {
            if (progressAnimator == null) {
                int duration;
                try {
                    duration = mediaPlayer.getDuration();
                    if (duration <= 0) {
                        duration = 1;
                    }
                } catch (Exception e) {
                    duration = 1;
                }
                progressAnimator = ValueAnimator.ofInt(0, 5);
                progressAnimator.setInterpolator(new LinearInterpolator());
                progressAnimator.setDuration(1000);
                progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
                int finalDuration = duration;
                progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation) {
                        updateProgress(finalDuration, animation);
                    }
                });
                progressAnimator.start();
            }
        }

        /**
         * Cancels and drops the ticker so the next startProgressAnimation builds a new one and
         * reads a fresh duration.
         */
        public final void stopProgressAnimation() {
            if (progressAnimator != null) {
                progressAnimator.removeAllListeners();
                progressAnimator.cancel();
                progressAnimator = null;
            }
        }
    }
}
