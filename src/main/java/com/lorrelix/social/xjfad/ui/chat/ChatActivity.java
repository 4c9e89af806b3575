/*
 * Runs a one-to-one chat screen for the peer whose uid arrives in the "extra_user_uid" extra.
 * onInit wires the views and panels, then starts three loads in parallel: the ChatPermission state
 * (privateState), the peer profile (accountInfo) and the Conversation2, which may only appear
 * later through a dispatcher listener. Received and sent messages reach messageAdapter through
 * store listeners keyed by userId. Every send path first asks checkSendPermission, which reads
 * privateState and accountInfo, and then goes through sendMessageAndRefresh. The inner
 * VoiceRecorder handles press-and-hold recording, while playVoice and ProgressUpdater report voice
 * playback through playbackData.
 */
package com.lorrelix.social.xjfad.ui.chat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.vanniktech.emoji.emoji.Emoji;
import com.lorrelix.fadfad.im.Direct;
import com.lorrelix.social.xjfad.Constants;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseActivity;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.bean.AccountInfo;
import com.lorrelix.social.xjfad.im.ConversationDispatcher;
import com.lorrelix.social.xjfad.im.IM;
import com.lorrelix.social.xjfad.manager.CvUserManager;
import com.lorrelix.social.xjfad.manager.call.PhoneCallManager;
import com.lorrelix.social.xjfad.ui.chat.call.CallingActivity;
import com.lorrelix.social.xjfad.ui.chat.message.viewholders.RequestSafeModeViewHolder;
import com.lorrelix.social.xjfad.ui.feedback.FeedbackActivity;
import com.lorrelix.social.xjfad.ui.main.MainActivity;
import com.lorrelix.social.xjfad.ui.personal.PersonEditActivity;
import com.lorrelix.social.xjfad.ui.personal.PersonalHomeActivity;
import com.lorrelix.social.xjfad.ui.real.RealVerifyActivity;
import com.lorrelix.social.xjfad.ui.square.RecordActivity;
import com.lorrelix.social.xjfad.ui.web.WebViewActivity;
import com.lorrelix.social.xjfad.utils.StatusBarUtils;
import com.lorrelix.social.xjfad.widgets.PopupMenuWindow;
import com.lorrelix.social.xjfad.widgets.ViewTooltip;

import androidx.lifecycle.MutableLiveData;

import com.bumptech.glide.Glide;

import kotlin.Unit;

import app.im.api.Conversation2;
import app.im.api.ImMessage;
import app.im.api.ImStatus;
import app.listener.ActivityLifecycleAdapter;
import app.listener.ImageEngineFactory;
import app.listener.SimpleTextWatcher;
import app.downtime.ApiRequests;
import app.ui.lifecycle.WeakConsumer;
import app.net.model.ChatPermission;
import app.net.model.MediaItem;
import chat.message.MessageDispatcher;
import chat.message.MessageTypes;
import chat.message.adapter.MessageListAdapter;
import app.account.AccountManager;
import app.account.RecentEmojiManager;
import app.account.FloatWindowManager;
import app.account.SensorsTracker;
import app.account.UserInfoManager;
import app.call.window.ConfirmPopup;
import app.call.window.CallConfirmPopup;
import app.emoji.picker.EmojiPanelAdapter;
import app.emoji.picker.EmojiSelectListener;
import app.dialog.TextInputDialog;
import app.device.CommonUtils;
import app.device.Clock;
import app.device.DeviceUtils;
import app.ui.LoadingDialog;
import app.ui.PermissionUtils;
import app.ui.MessageDialog;
import app.ui.ConfirmDialog;
import app.ui.ConfirmDialog2;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * The activity is its own listener for four roles: onClick dispatches by view id, onTouch closes
 * input panels when the message list is touched, onGlobalLayout measures the keyboard height, and
 * onEmojiSelected receives picks from the emoji pager.
 */
@SuppressLint("ClickableViewAccessibility")
public class ChatActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
        ViewTreeObserver.OnGlobalLayoutListener, EmojiSelectListener {

    /**
     * Pixel height measured in onGlobalLayout; onKeyboardStateChanged counts the keyboard as
     * visible above 50, and showPanel reuses the value to size the emoji/media panel.
     */
    public int keyboardHeight;
    public EditText messageInput;
    public View actionBarView;
    public View mediaPanel;
    public ImageView emojiButton;
    public ImageView privateModeButton;
    public ImageView mediaButton;
    public TextView nameView;
    public RecyclerView messageList;
    public Conversation2 conversation;
    public int userId;
    public VoiceRecorder voiceRecorder;
    /**
     * Written by onKeyboardStateChanged from the measured height and also set at once by
     * toggleKeyboard, before the layout pass confirms the change, so the two can briefly disagree.
     */
    public boolean keyboardVisible;
    public ViewGroup panelContainer;
    public ViewPager panelPager;
    public MediaPlayer player;
    public ImageView verifiedIcon;
    public ImageView avatarView;
    public View rootView;
    public ImageView callIcon;
    public View blockedNotice;
    public View replyTipsView;
    public View replyTipsExtra;
    public View privateModeBanner;
    /**
     * Stays null until the loadPrivateState callback runs. Several handlers change canChat,
     * canGreet and safeModeLevel on this shared object locally, so the UI updates without a
     * refetch.
     */
    public ChatPermission privateState;
    public View inputContainer;
    public TextView lastActiveText;
    public TextView lastActiveHint;
    public View emojiPanel;
    /**
     * Kept in fields so unregisterListeners can remove the same lambda instances that
     * registerImListeners added.
     */
    public MessageDispatcher.MessageCallback messageListener;
    public MessageDispatcher.MessageCallback updateListener;
    public ConversationDispatcher.Listener conversationListener;
    public PhoneCallManager.CallListener callListener;
    /**
     * Set only when a received message is appended, so finish and onDestroy mark the conversation
     * read again on exit.
     */
    public boolean needsRefresh;
    public View voiceButton;
    public AccountInfo accountInfo;
    public MessageListAdapter messageAdapter;
    /**
     * Holds the voice item now playing, or null. playVoice compares its uri to decide between
     * stopping and starting, and ProgressUpdater writes the playback position into it every
     * second.
     */
    public final MutableLiveData<MediaItem> playbackData = new MutableLiveData<>();

    @Override
    public void onInit(Bundle savedInstanceState) {
        StatusBarUtils.setLightStatusBar(this, true);
        StatusBarUtils.setStatusBarTransparent(this, true);
        setContentView(2131558433);
        // A missing extra gives 0, which finishes the activity before any view or listener is set
        // up.
        userId = getIntent().getIntExtra("extra_user_uid", 0);
        if (userId == 0) {
            finish();
            return;
        }
        // The order matters: initView creates voiceRecorder and the panel views that setupPanels
        // and the later loaders use.
        initView();
        setupPanels();
        loadPrivateState();
        registerImListeners();
        loadPeer();
        setSoftInputMode2(true);
        // If the dispatcher already knows the conversation, the message list loads at once.
        // Otherwise a one-shot listener waits.
        final ConversationDispatcher dispatcher = IM.getInstance(this).getDispatcher();
        Conversation2 conversation = dispatcher.getConversation(userId);
        if (conversation == null) {
            conversationListener = new ConversationDispatcher.ListenerAdapter() {
                @Override
                public void onConversationChanged(SparseArray<Conversation2> changedConversations,
                                                  Conversation2 change,
                                                  ConversationDispatcher.ChangeType type) {
                    // Each change batch is checked for this chat's uid. On the first match the
                    // listener removes itself before loading, so setConversationAndLoad runs once.
                    Conversation2 conversation = changedConversations.get(userId);
                    if (conversation != null) {
                        dispatcher.removeListener(this);
                        setConversationAndLoad(conversation);
                    }
                }
            };
            dispatcher.addListener(conversationListener);
        } else {
            setConversationAndLoad(conversation);
        }
    }



    /**
     * Handles messages from the receive listener: it appends the message to the list, updates
     * private state from special message types, and may close the screen.
     */
    private void onImMessage(ImMessage message) {
        int type = MessageTypes.getNormalType(message);
        if (messageAdapter != null) {
            messageAdapter.appendIfNotLast(message);
            scrollToBottom();
            // Only received messages set this flag; onImUpdate, which handles sends, leaves it
            // alone.
            needsRefresh = true;
        }
        // When chatting is not yet allowed, an incoming media-type message opens chatting locally.
        // The hint is refreshed either way, so the input area switches back to the default look.
        if (privateState != null && !privateState.canChat) {
            if (MessageTypes.isMediaType(type)) {
                privateState.canChat = true;
            }
            refreshInputHint();
        }
        // A message whose normal type passes isType1000 shows a toast and closes the chat.
        if (MessageTypes.isType1000(type)) {
            DeviceUtils.showLongToast(BaseApp.instance, 2131886868);
            finish();
        }
        if (MessageTypes.isType28(type)) {
            if (privateState != null) {
                // Reads the new level from the "safe_mode" field and keeps the current level if
                // the field is absent. The dialog appears only when the new level is not safe
                // mode, "need_popup" is true and the login type is not 0.
                privateState.safeModeLevel = message.getInt("safe_mode", privateState.safeModeLevel);
                if (!privateState.isSafeMode() && message.getBoolean("need_popup", false) && AccountManager.getInstance().getLoginType() != 0) {
                    showSafeModeDialog();
                }
                updatePrivateModeIcon();
            }
        }
        // Counted only for displayable messages without a special payload that arrive while
        // isSafeMode() is true.
        if (privateState != null && privateState.isSafeMode()
                && MessageTypes.isDisplayable(message)
                && !MessageTypes.isSpecialPayload(message)
        ) {
            SensorsTracker.getInstance().trackNormalModeReceivePrivateMessage(userId);
        }
    }

    /**
     * Handles the send listener: it shows outgoing messages in the list and does not touch
     * needsRefresh or the private state.
     */
    private void onImUpdate(ImMessage message) {
        if (messageAdapter != null) {
            messageAdapter.appendIfNotLast(message);
            scrollToBottom();
        }
    }

    @SensorsDataInstrumented
    private void onAvatarClick(AccountInfo peer, View v) {

        PhoneCallManager callManager = PhoneCallManager.getInstance();
        PhoneCallManager.State state = callManager.getState();
        int uid = callManager.getPeerUid();
        // Tapping the avatar during a connected call with this same peer returns to
        // CallingActivity. In every other state it opens the peer's profile.
        if (state == PhoneCallManager.State.CONNECTED
                && uid == peer.getUid()) {
            startActivity(new Intent(ChatActivity.this, CallingActivity.class));
            SensorsTracker.getInstance().trackVoiceCallReturn("user_icon");
        } else {
            PersonalHomeActivity.start(ChatActivity.this, peer.getUid());
        }

        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Item ids are the ones built in showMoreMenu. An id with no case here does nothing beyond
     * closing the menu.
     */
    private void onMenuItemClick(AccountInfo peer, PopupMenuWindow.MenuItem item, int position) {
        dismissPopup(PopupMenuWindow.class);
        switch (item.itemId) {
            case 1: {
                PersonalHomeActivity.start(this, peer.getUid());
                overridePendingTransition(2130772000, 2130772025);
                break;
            }
            case 2: {
                showRemarkDialog();
                break;
            }
            case 3: {
                SensorsTracker.getInstance().trackClickNote(userId);
                NoteBookActivity.start(this, userId);
                break;
            }
            case 7: {
                // Writes the opposite of the star field that the peer object had when the menu was
                // built. The label then refreshes when the LiveData emits again.
                UserInfoManager.getInstance().setAccountFlag(peer.getUid(), !peer.isStar);
                break;
            }
            case 6: {
                showReportDialog();
                break;
            }
            case 8: {
                // The loading dialog stays up until onBlockUserResult dismisses it. A result of 0
                // closes the chat.
                LoadingDialog.showForActivity(this);
                CvUserManager.INSTANCE.deleteRemoteContact(userId, add(r -> onBlockUserResult(r)));
                break;
            }
        }
    }

    /**
     * Does nothing until the peer profile has loaded, because the star label and the callbacks
     * need it.
     */
    public final void showMoreMenu(View anchor) {
        final AccountInfo peer = accountInfo;
        if (peer == null) {
            return;
        }
        PopupMenuWindow.MenuBuilder builder = new PopupMenuWindow.MenuBuilder(this);
        String profileMenu = getString(2131886870);
        builder.addItem(new PopupMenuWindow.MenuItem(1, profileMenu));
        String remarkMenu = getString(2131886750);
        builder.addItem(new PopupMenuWindow.MenuItem(2, remarkMenu));
        String notesMenu = getString(2131886511);
        builder.addItem(new PopupMenuWindow.MenuItem(3, notesMenu));
        String addBlockMenu = getString(2131886173);
        builder.addItem(new PopupMenuWindow.MenuItem(8, addBlockMenu));
        String starMenu = BaseApp.instance.getString(2131886601);
        String cancelStar = BaseApp.instance.getString(2131886187);
        // One slot acts as a toggle: its label depends on isStar() when the menu is built, and the
        // handler for id 7 flips the flag.
        builder.addItem(new PopupMenuWindow.MenuItem(7, peer.isStar() ? cancelStar : starMenu));
        String reportMenu = getString(2131886825);
        builder.addItem(new PopupMenuWindow.MenuItem(6, reportMenu, 0, Color.RED));
        builder.setModel(PopupMenuWindow.Model.LIGHT);
        // Any open menu is dismissed first, and the new one is registered with addPopup, so
        // dismissPopup(PopupMenuWindow.class) can close it later.
        dismissPopup(PopupMenuWindow.class);
        PopupWindow popupWindow = builder.build(
                (item, position) -> onMenuItemClick(peer, item, position)
        );
        addPopup(popupWindow);
        popupWindow.showAsDropDown(anchor, 0, 0, 0);
    }

    private void onBlockUserResult(Integer r) {
        // The loading dialog is dismissed only while the activity is alive. The result still
        // decides whether to finish.
        if (CommonUtils.isActivityAlive(this)) {
            LoadingDialog.dismissForActivity(this);
        }
        if (r == 0) {
            finish();
        }
    }

    public final void showReportDialog() {
        ConfirmDialog dialog = new ConfirmDialog(this, (d, w) -> onReportConfirm(d, w));
        dialog.show();
    }

    @SensorsDataInstrumented
    private void onReportConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Only the positive button submits a report; its fixed arguments include the reason string
        // "[1]". Every other button just closes the dialog.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ApiRequests.ReportApi.submitReport(userId, "[1]", null, null, 0, 0, 0, add(this::onReportResult));
        }
        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
    }

    /**
     * Shows the real-person verification reminder.
     *
     * @param key keyword for showing.
     * @param day the number of this day in a week.
     */
    private void showVerifyReminder(String key, int day) {
        if (!isAlive()) {
            return;
        }
        SensorsTracker.getInstance().trackRealManVerificationWindow();
        Dialog dialog = new MessageDialog.Builder(this)
                .setCreateListener(d -> {
                    Window window = d.getWindow();
                    if (window != null) {
                        WindowManager.LayoutParams params = window.getAttributes();
                        // Swaps the window animation style before the dialog is shown.
                        params.windowAnimations = 2131951882;
                    }
                    d.titleView.setText(2131886830);
                    d.messageView.setVisibility(View.GONE);
                    d.negativeButton.setVisibility(View.GONE);
                    d.closeButton.setVisibility(View.INVISIBLE);
                    d.positiveButton.setText(2131886315);
                    d.setCanceledOnTouchOutside(true);
                    d.setCancelable(true);
                })
                .setClickListener((d, which) -> onRealVerifyResult(d, which))
                .build();
        dialog.show();
        // Saves the weekday the reminder was shown. checkVerifyReminder compares only DAY_OF_WEEK
        // values, so after a showing on weekday 3 the reminder stays off for every day whose value
        // is 3.
        CommonUtils.setPrefInt(key, day);
    }

    private void onRealVerifyResult(MessageDialog d, Integer which) {
        d.dismiss();
        // Button value 1 starts real-person verification and leaves the chat; any other value only
        // closes the dialog.
        if (which == 1) {
            RealVerifyActivity.launchVerify(ChatActivity.this);
            finish();
        }
    }

    public final void refreshInputHint() {
        // The default look applies when the peer is unknown, the peer's sex is 1, the permission
        // state is unknown, or canChat is true. Only a loaded peer that cannot chat yet gets the
        // banner and the coloured input area.
        if (accountInfo == null || accountInfo.sex == 1 || privateState == null || privateState.canChat) {
            // show default input hint.
            privateModeBanner.setVisibility(View.GONE);
            inputContainer.setBackgroundColor(Color.WHITE);
            messageInput.setHint(2131886790);
        } else {
            // show private-mode input hint.
            privateModeBanner.setVisibility(View.VISIBLE);
            inputContainer.setBackgroundColor(0xFF7D7BF7);
            messageInput.setHint(2131886838);
        }
        // The banner changes the height of the input area, so the list scrolls again to keep the
        // newest message in view.
        scrollToBottom();
    }

    /**
     * Runs for the cached profile and for every LiveData emission. registerCallListener only does
     * work on the first call, so repeated binds add no duplicate call listeners.
     */
    public final void bindPeerInfo(AccountInfo peer) {
        if (peer == null) {
            return;
        }
        accountInfo = peer;
        refreshInputHint();
        registerCallListener();
        nameView.setText(peer.getDisplayName());
        Glide.with(BaseApp.instance).load(peer.icon).into(avatarView);
        avatarView.setOnClickListener(v -> onAvatarClick(peer, v));
        verifiedIcon.setVisibility(peer.isStar() ? View.VISIBLE : View.GONE);
        int lastTs = peer.lastTs;
        // Example: with lastTs 1000 and Clock.now() 1030 the difference is 30, which is under 60,
        // so the fixed status text and the hint icon show. At a difference of 60 or more, the
        // formatted relative time shows instead.
        if (Math.abs(Clock.now() - lastTs) < 60) {
            lastActiveText.setVisibility(View.VISIBLE);
            lastActiveText.setText(2131886594);
            lastActiveHint.setVisibility(View.VISIBLE);
        } else {
            lastActiveText.setText(CommonUtils.formatRelativeTime(this, peer.lastTs));
            lastActiveText.setVisibility(View.VISIBLE);
            lastActiveHint.setVisibility(View.GONE);
        }
        // For uids in specialUids the status line and the input area are hidden and a notice is
        // shown in their place. Any other uid restores the input area.
        if (Constants.specialUids.contains(userId)) {
            lastActiveText.setVisibility(View.GONE);
            lastActiveHint.setVisibility(View.GONE);
            inputContainer.setVisibility(View.GONE);
            blockedNotice.setVisibility(View.VISIBLE);
        } else {
            inputContainer.setVisibility(View.VISIBLE);
            blockedNotice.setVisibility(View.GONE);
        }
    }

    public final void startCallWithPermission(AccountInfo peer) {
        // Both call popups are closed before the float-window permission flow. Once that flow
        // completes, CallingActivity opens and this chat finishes.
        dismissPopup(ConfirmPopup.class);
        dismissPopup(CallConfirmPopup.class);
        FloatWindowManager.getInstance().showPermissionDialog(this, () -> startCallingActivity());
    }

    private void showCallDialog(PhoneCallManager callManager) {
        Dialog dialog = new MessageDialog.Builder(this)
                .setCreateListener(d -> {
                    d.titleView.setText(2131886204);
                    d.messageView.setVisibility(View.GONE);
                    d.positiveButton.setText(2131886196);
                    d.negativeButton.setText(2131886172);
                })
                .setClickListener((d, which) -> onCallDialogResult(callManager, d, which))
                .build();
        // The close button is looked up after build() and hidden before show(), so the dialog
        // offers only its two text buttons.
        View viewById = dialog.findViewById(R.id.close_button);
        viewById.setVisibility(View.INVISIBLE);
        dialog.show();
    }

    private void onCallDialogResult(PhoneCallManager callManager, MessageDialog d, Integer which) {
        d.dismiss();
        // Button value 1 places the call to the loaded peer. Other values only dismiss.
        if (which == 1) {
            callManager.sendCall(accountInfo.getUid());
        }
    }

    private void startCallingActivity() {
        Intent intent = new Intent(this, CallingActivity.class);
        startActivity(intent);
        finish();
    }

    public final void updateCallIcon() {
        PhoneCallManager callManager = PhoneCallManager.getInstance();
        int uid = callManager.getPeerUid();
        boolean isBusy = callManager.getState() == PhoneCallManager.State.CONNECTED;
        // The call icon shows only when a call is CONNECTED and its peer uid is this chat's
        // userId.
        boolean shouldShowCallIcon = userId == uid && isBusy;
        callIcon.setVisibility(shouldShowCallIcon ? View.VISIBLE : View.GONE);
    }

    /**
     * The result code is not read. A non-null LiveData is observed for this activity's lifecycle,
     * so every later profile change goes through bindPeerInfo. A null LiveData closes the chat
     * with a toast.
     */
    private void onPeerLoaded(Integer r, LiveData<AccountInfo> peer) {
        if (isAlive()) {
            if (peer != null) {
                peer.observe(this, this::bindPeerInfo);
            } else {
                finish();
                DeviceUtils.showLongToast(BaseApp.instance, 2131886562);
            }
        }
    }

    @SensorsDataInstrumented
    private void onPrivateModeClick(View v) {
        togglePrivateMode();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @SensorsDataInstrumented
    private void onTipsClick(View v) {
        hideReplyTips(true);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Runs 200 ms after togglePanel asks for the keyboard over a visible panel. It restores resize
     * mode and then removes the panel.
     */
    private void hidePanelAndResetInput() {
        setSoftInputMode2(true);
        hidePanel();
    }

    public final void initView() {
        rootView = findViewById(R.id.root_view);
        nameView = findViewById(R.id.nick_name);
        actionBarView = findViewById(R.id.action_bar);
        ImageView backButton = findViewById(R.id.back_button);
        voiceButton = findViewById(R.id.voice_button);
        // Must come after voiceButton is assigned, because the VoiceRecorder constructor attaches
        // its touch handler to that button.
        voiceRecorder = new VoiceRecorder();
        messageInput = findViewById(R.id.message_input);
        messageList = findViewById(R.id.message_list);
        emojiButton = findViewById(R.id.emoji_button);
        panelContainer = findViewById(R.id.panel_container);
        panelPager = findViewById(R.id.panel_pager);
        inputContainer = findViewById(R.id.input_container);
        ImageView moreButton = findViewById(R.id.more_button);
        lastActiveText = findViewById(R.id.last_active_text);
        lastActiveHint = findViewById(R.id.last_active_icon);
        emojiPanel = findViewById(R.id.emoji_panel);
        mediaPanel = findViewById(R.id.media_panel);
        verifiedIcon = findViewById(R.id.verified_icon);
        avatarView = findViewById(R.id.icon);
        callIcon = findViewById(R.id.call_icon);
        blockedNotice = findViewById(R.id.blocked_notice);
        findViewById(R.id.idReport).setOnClickListener(this);
        findViewById(R.id.lawView).setOnClickListener(this);
        privateModeBanner = findViewById(R.id.private_mode_banner);
        replyTipsView = findViewById(R.id.reply_tips);
        View replyTipsClose = replyTipsView.findViewById(R.id.close_button);
        replyTipsExtra = findViewById(R.id.reply_tips_extra);
        // Every layout pass of the window calls onGlobalLayout, which is how keyboard height
        // changes are detected.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        nameView.setOnClickListener(this);
        backButton.setOnClickListener(this);
        messageInput.setOnClickListener(this);
        // Touching the list closes the keyboard or panel (see onTouch).
        messageList.setOnTouchListener(this);
        emojiButton.setOnClickListener(this);
        mediaButton = findViewById(R.id.image);
        mediaButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        findViewById(R.id.call_button).setOnClickListener(this);
        findViewById(R.id.take_photo).setOnClickListener(this);
        findViewById(R.id.pick_photo).setOnClickListener(this);
        privateModeButton = findViewById(R.id.private_mode_button);
        TextView input_hint_twitch = findViewById(R.id.input_hint_twitch);
        bindImStatus();
        // The reply tips show only when the login type is not 1, the peer is not a special uid,
        // and this account has not switched them off. The preference key includes the own user id,
        // so each account keeps its own setting.
        if (AccountManager.getInstance().getLoginType() != 1
                && !Constants.specialUids.contains(userId)
                && !CommonUtils.getPrefBoolean("female_tips_is_disable_"
                + AccountManager.getInstance().getUserId(), false)
        ) {
            replyTipsView.setVisibility(View.VISIBLE);
            replyTipsExtra.setVisibility(View.VISIBLE);
            SensorsTracker.getInstance().trackEvent("reply_bumble", null);
            replyTipsClose.setOnClickListener(this::onTipsClick);
        }
        // Special accounts get no profile menu.
        List<Integer> uids = Constants.specialUids;
        if (uids.contains(userId)) {
            moreButton.setVisibility(View.GONE);
        }
        // While no recording runs, the voice button's selected state follows whether the trimmed
        // text is non-empty. onVoiceTouch uses the same trimmed text to choose between sending and
        // recording.
        messageInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (voiceRecorder == null || !voiceRecorder.isRecording()) {
                    String text = messageInput.getText().toString().trim();
                    voiceButton.setSelected(text.length() > 0);
                }
            }
        });
        // Gaining or losing focus runs performClick, which reaches onClick for message_input and
        // then togglePanel.
        messageInput.setOnFocusChangeListener(this::onInputFocusChanged);
        // For special uids the private-mode button and its hint are hidden and get no click
        // handler.
        if (uids.contains(userId)) {
            privateModeButton.setVisibility(View.GONE);
            input_hint_twitch.setVisibility(View.GONE);
        } else {
            privateModeButton.setOnClickListener(this::onPrivateModeClick);
        }
    }

    private void onInputFocusChanged(View v, boolean hasFocus) {
        messageInput.performClick();
    }

    public final void showRemarkDialog() {
        SensorsTracker.getInstance().trackClickNoteName(userId);
        if (isAlive()) {
            // The three callbacks set up the dialog, update the character counter on each edit,
            // and send the remark on confirm.
            ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(this)
                    .setCreateCallback(d -> setupNoteDialog(d))
                    .setTextCallback(d -> updateNoteCount(d))
                    .setChoiceCallback((d, ok) -> onNoteDialogConfirm(d, ok));
            builder.create().show();
        }
    }

    private void setupNoteDialog(ConfirmDialog2 dialog) {
        dialog.titleView.setText(2131886516);
        // The length filter and the counter both use 20, so the counter cannot go above its
        // maximum.
        dialog.input.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(20),
        });
        dialog.cancelButton.setText(2131886196);
        // The counter starts as (0, 20). For example, after seven characters updateNoteCount
        // formats (7, 20).
        dialog.messageView.setText(getString(2131886302, 0, 20));
    }

    private void updateNoteCount(ConfirmDialog2 dialog) {
        String text = dialog.input.getText().toString();
        int length = text.length();
        dialog.messageView.setText(getString(2131886302, length, 20));
    }

    private void onNoteDialogConfirm(ConfirmDialog2 dialog, Boolean ok) {
        dialog.dismiss();
        // The text is sent as typed, including empty or all-space input. A loading dialog covers
        // the request until onAddRemarkResult.
        if (ok) {
            String text = dialog.input.getText().toString();
            LoadingDialog.showForActivity(this);
            CvUserManager.INSTANCE.removeRemark(userId, text, add(r -> onAddRemarkResult(r)));
        }
    }

    private void onAddRemarkResult(Integer r) {
        if (isAlive()) {
            LoadingDialog.dismissForActivity(this);
            // A result of 0 chooses one toast and any other code chooses the other. Nothing runs
            // if the activity is gone.
            DeviceUtils.showLongToast(this, r == 0 ? 2131886779 : 2131886778);
        }
    }

    public final void hideReplyTips(Boolean manual) {
        String key = "female_tips_is_disable_" + AccountManager.getInstance().getUserId();
        // The setting is saved only if the tips are showing. sendMessageAndRefresh calls this with
        // false, so the first sent message also turns the tips off for good and logs the
        // "disappear" event.
        if (replyTipsView.getVisibility() == View.VISIBLE) {
            CommonUtils.setPrefBoolean(key, true);
            replyTipsView.setVisibility(View.GONE);
            replyTipsExtra.setVisibility(View.GONE);
            String name = manual ? "close_reply_bumble" : "reply_bumble_disappear";
            SensorsTracker.getInstance().trackEvent(name, null);
        }
    }

    @Override
    public void onBackPressed() {
        // While the keyboard or a panel is open, back only closes it; a second back leaves the
        // screen.
        if (isKeyboardShown() || isPanelVisible()) {
            closeInputPanels();
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    @SensorsDataInstrumented

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                onBackPressed();
                break;
            case R.id.take_photo:
                takePhoto();
                break;
            case R.id.more_button:
                showMoreMenu(v);
                break;
            case R.id.message_input:
                togglePanel();
                break;
            case R.id.image:
                // The media button closes the panel when the media panel is already showing.
                // Otherwise it opens the panel only if a PHOTO send is allowed. The emoji button
                // below has no such check.
                if (isMediaPanelShown()) {
                    togglePanel();
                } else if (checkSendPermission(MsgType.PHOTO)) {
                    switchPanel(Resources.MEDIA);
                }
                break;
            case R.id.call_button:
                startVoiceCall();
                break;
            case R.id.emoji_button: {
                if (isEmojiPanelShown()) {
                    togglePanel();
                } else {
                    switchPanel(Resources.EMOJI);
                }
                break;
            }
            case R.id.idReport:
                startActivity(new Intent(this, FeedbackActivity.class));
                break;
            case R.id.pick_photo:
                pickPhoto();
                break;
            case R.id.lawView:
                // The page address is read from the system property "app.convention.url", falling
                // back to a built-in default, and the convention path is appended.
                WebViewActivity.launch(this, System.getProperty("app.convention.url", "http://203.0.113.10:8889") + "/html/fadfad_xj_act_convention/",
                        getString(2131886806));
                SensorsTracker.getInstance().trackPageViewSawaLaw();
                break;
            default:
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Cleanup starts as soon as finish is called instead of waiting for onDestroy. onDestroy
     * repeats the listener removal, player release, emoji save and mark-read steps.
     */
    @Override
    public void finish() {
        super.finish();
        releasePlayer();
        unregisterListeners();
        RecentEmojiManager.getInstance(this).save();
        if (needsRefresh) {
            IM.getInstance(this).markConversationRead(userId);
        }
        // The exit guide is armed here and shows later, on the main page (see showFirstExitGuide).
        showFirstExitGuide(userId);
        if (privateState != null) {
            SensorsTracker.getInstance().trackExitDialog(userId, privateState.isSafeMode());
        }
    }

    /**
     * Once per account, shows a guide dialog on the main page after the first exit from a chat.
     */
    public static void showFirstExitGuide(int uid) {
        // Applies only when the peer is not a special uid and the own account has sex other than
        // 1, is not banned from chat, and has audit 0.
        if (!Constants.specialUids.contains(uid)) {
            AccountInfo me = AccountManager.getInstance().getAccountLiveData().getValue();
            if (me != null && me.sex != 1 && !me.isBanChat && me.audit == 0) {
                String key = me.getUid() + "_female_use_first_exit_chat_page";
                // The flag is saved before the callback is registered, so the guide is armed at
                // most once per account even if the main page never resumes.
                if (!CommonUtils.getPrefBoolean(key, false)) {
                    CommonUtils.setPrefBoolean(key, true);
                    BaseApp.instance.registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
                        @Override
                        public void onActivityResumed(@NotNull Activity activity) {
                            if (activity instanceof MainActivity) {
                                // The callback ignores every other activity and stays registered
                                // until the first MainActivity resume, then removes itself before
                                // building the dialog.
                                BaseApp.instance.unregisterActivityLifecycleCallbacks(this);
                                Dialog dialog = new MessageDialog.Builder(activity)
                                        .setCreateListener(d -> {
                                            d.titleView.setText(2131886309);
                                            d.messageView.setText(2131886310);
                                            d.positiveButton.setText(2131886313);
                                            d.negativeButton.setVisibility(View.GONE);
                                            d.closeButton.setVisibility(View.INVISIBLE);
                                            d.setCancelable(true);
                                            d.setCanceledOnTouchOutside(true);
                                        })
                                        .setClickListener((d, which) -> {
                                            d.dismiss();
                                            // Only button value 1 opens the record screen, started
                                            // from the main activity.
                                            if (which == 1) {
                                                activity.startActivity(RecordActivity.createIntent(activity));
                                            }
                                        })
                                        .build();
                                dialog.show();
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterListeners();
        releasePlayer();
        RecentEmojiManager.getInstance(this).save();
        // Stops the recorder and cancels the recording timer, so no more ticks reach the views
        // after destruction.
        if (voiceRecorder != null) {
            voiceRecorder.releaseRecorder();
        }
        if (needsRefresh) {
            IM.getInstance(this).markConversationRead(userId);
        }
    }

    @Override
    public void onGlobalLayout() {
        final Rect r = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        View rootView = this.rootView.getRootView();
        int rootViewHeight = rootView.getHeight();
        // Example: a root height of 2400 and a visible frame of 1500, minus a status bar of 80 and
        // no navigation bar, gives 820. With the keyboard hidden the visible frame is 2320, which
        // gives 0.
        int newKeyboardHeight = rootViewHeight - (r.bottom - r.top) - StatusBarUtils.getStatusBarHeight(this) - CommonUtils.getNavBarHeightIfVisible(this);
        // Reacts only when the value changes, because layout passes happen far more often than
        // keyboard changes.
        if (keyboardHeight != newKeyboardHeight) {
            keyboardHeight = newKeyboardHeight;
            onKeyboardStateChanged();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int uid = intent.getIntExtra("extra_user_uid", 0);
        // A different non-zero uid reopens this screen for that peer and finishes the current one.
        // The same uid, or a missing extra, keeps the current chat.
        if (uid != 0 && uid != userId) {
            startActivity(createChatIntent(this, uid));
            overridePendingTransition(2130772025, 2130772025);
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MediaItem playing = playbackData.getValue();
        // Calling playVoice with the uri already playing takes its stop branch, so leaving the
        // screen stops playback.
        if (playing != null) {
            playVoice(playing.uri, null);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns true to consume the touch that closes the panels, so that tap does not also
        // scroll the list. Otherwise it returns false and the list handles the touch as usual.
        if (v.getId() == R.id.message_list && (isKeyboardShown() || isPanelVisible())) {
            closeInputPanels();
            return true;
        }
        return false;
    }

    @Override
    public boolean onEmojiSelected(Emoji emoji) {
        boolean result;
        if (emoji != null) {
            // The emoji is inserted at the selection start and no selected text is replaced. A
            // null emoji is reported as not handled.
            int start = messageInput.getSelectionStart();
            messageInput.getText().insert(start, emoji.getUnicode());
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public boolean isOtherUser(int uid) {
        AccountInfo peer = accountInfo;
        // Returns true while the peer profile is not yet loaded, as well as for any uid other than
        // the peer's.
        return peer == null || peer.getUid() != uid;
    }

    @SensorsDataInstrumented
    private void onImStatusClick(View v) {
        IM im = IM.getInstance(BaseApp.instance);
        // Tries to log in again with the current account value, which may be null if the account
        // LiveData has no value.
        im.login(AccountManager.getInstance().getAccountLiveData().getValue());
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Updates the private mode button and the secure window flag.
     */
    public final void updatePrivateModeIcon() {
        if (privateState != null) {
            privateModeButton.setSelected(privateState.isSafeMode());
            Window window = getWindow();
            if (window != null) {
                if (privateState.isSafeMode()) {
                    // FLAG_SECURE keeps the window out of screenshots and non-secure displays
                    // while isSafeMode() is true. Leaving the mode clears it again.
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            }
        } else {
            privateModeButton.setSelected(false);
        }
    }


    public final void loadPrivateState() {
        // The request is wrapped with add so its callback goes through the activity's own request
        // handling.
        ApiRequests.NoteApi.fetchAccount(userId, add(this::onPrivateStateLoaded));
    }

    private void onPrivateStateLoaded(Integer result, ChatPermission privateState) {
        // A null state ends the chat with a toast. If the activity is no longer alive, finish is
        // called again without a toast.
        if (isAlive()) {
            this.privateState = privateState;
            if (privateState == null) {
                finish();
                DeviceUtils.showLongToast(BaseApp.instance, 2131886562);
            } else {
                // Only a state that arrives while the activity is alive is logged, drawn on the
                // button and used for the input hint.
                SensorsTracker.getInstance().trackEnterDialog(userId, privateState.isSafeMode());
                updatePrivateModeIcon();
                refreshInputHint();
            }
        } else {
            finish();
        }
    }

    /**
     * Try to toggle private mode.
     */
    public final void togglePrivateMode() {
        if (privateState != null) {
            // When the mode is off, login type 1 can only ask the peer through a text request,
            // while any other type confirms and turns it on directly. When the mode is on, any
            // type turns it off with toggleFollow(false).
            if (!privateState.isSafeMode()) {
                if (AccountManager.getInstance().getLoginType() != 1) {
                    showPrivateModeDialog();
                } else {
                    showPrivateModeRequest();
                }
            } else {
                CvUserManager.INSTANCE.toggleFollow(userId, false, add(this::onPrivateModeDisabled));
            }
        }
    }

    public final void showPrivateModeRequest() {
        // Building the analytics JSON cannot stop the dialog from opening, because any exception
        // here is ignored.
        try {
            JSONObject info = new JSONObject();
            info.put("another_id", userId);
            SensorsTracker.getInstance().trackEvent("private_mode_application_click", info);
        } catch (Exception ignore) {
        }
        TextInputDialog dialog = new TextInputDialog(this, userId, text -> sendPrivateModeRequest(text));
        dialog.show();
    }

    public final void registerImListeners() {
        messageListener = (message) -> onImMessage(message);
        // Both listeners are registered for this userId only, so messages from other conversations
        // never reach this screen.
        IM.getInstance(this).getMessageStore().addReceiveListener(userId, messageListener);
        updateListener = (message) -> onImUpdate(message);
        IM.getInstance(this).getMessageStore().addSendListener(userId, updateListener);
    }


    /**
     * Returns Unit because it is used as a Kotlin function callback. A new UUID is sent to the
     * server, and on success the same UUID goes into the local message, so both refer to the same
     * request.
     */
    private Unit sendPrivateModeRequest(String text) {
        LoadingDialog.showForActivity(this);
        String uuid = UUID.randomUUID().toString();
        ApiRequests.NoteApi.updateText(userId, uuid, add(r -> onPrivateModeRequestResult(text, uuid, r)));
        return Unit.INSTANCE;
    }

    private void onPrivateModeRequestResult(String text, String uuid, Integer r) {
        if (isAlive()) {
            try {
                JSONObject info = new JSONObject();
                info.put("fail_reason", "" + r);
                info.put("another_id", userId);
                SensorsTracker.getInstance().trackEvent("private_mode_application_send", info);
            } catch (Exception e) {
            }

            LoadingDialog.dismissForActivity(this);
            // On success a text message is built, its type set to 1001 and its status to
            // REQUESTING, and then sent. These fields are changed after createTextMessage and
            // before sendMessage.
            if (r == 0) {
                IM im = IM.getInstance(BaseApp.instance);
                ImMessage message = im.createTextMessage(text, false, userId);
                message.putInt("type", 1001);
                message.putString("uuid", uuid);
                message.putInt("status", RequestSafeModeViewHolder.Status.REQUESTING.id);
                im.sendMessage(message);
            } else {
                // Codes 20133 and 20134 each get their own toast. Every other failure code gets
                // the general failure toast.
                if (r == 20133) {
                    DeviceUtils.showLongToast(BaseApp.instance, 2131886174);
                } else if (r == 20134) {
                    DeviceUtils.showLongToast(BaseApp.instance, 2131886762);
                } else {
                    DeviceUtils.showLongToast(BaseApp.instance, 2131886756);
                }
            }
        }
    }

    public final void showPrivateModeDialog() {
        try {
            JSONObject info = new JSONObject();
            info.put("another_id", userId);
            SensorsTracker.getInstance().trackEvent("private_mode_click_by_female", info);
        } catch (Exception ignore) {
        }

        // Uses the app.dialog ConfirmDialog, not the one imported for reports; its callback gets a
        // Boolean confirm.
        app.dialog.ConfirmDialog dialog = new app.dialog.ConfirmDialog(this, 2131886599,
                2131886597,
                confirm -> onPrivateModeToggle(confirm));
        dialog.show();
    }

    /**
     * Returns Unit for the Kotlin callback. A cancel leaves the state as it is.
     */
    private Unit onPrivateModeToggle(Boolean confirm) {
        if (confirm) {
            CvUserManager.INSTANCE.toggleFollow(userId, true, add(r -> onPrivateModeOpenResult(r)));
        }
        return Unit.INSTANCE;
    }

    private void onPrivateModeOpenResult(Integer r) {
        // Level 2 is set on success, and the event is logged only then, so its fail_reason is
        // always "0".
        if (r == 0) {
            privateState.safeModeLevel = 2;
            updatePrivateModeIcon();

            try {
                JSONObject info = new JSONObject();
                info.put("fail_reason", "" + r);
                info.put("another_id", userId);
                SensorsTracker.getInstance().trackEvent("private_mode_open_by_female", info);
            } catch (Exception ignore) {
            }
        }
    }

    private void onReportResult(Integer r) {
        if (r == 0) {
            DeviceUtils.showLongToast(BaseApp.instance, 2131886828);
            // On a successful report, the event that is logged depends on whether isSafeMode() was
            // true when the result arrived.
            if (privateState != null && privateState.isSafeMode()) {
                SensorsTracker.getInstance().trackPrivateModeReport(userId);
            } else {
                SensorsTracker.getInstance().trackNormalModeReport(userId);
            }
        } else {
            DeviceUtils.showLongToast(BaseApp.instance, 2131886826);
        }
    }

    private void onPrivateModeDisabled(Integer r) {
        // The level is reset only on success, but the icon is always redrawn. The event name
        // depends on the login type, and its fail_reason records the result code.
        if (r == 0) {
            privateState.safeModeLevel = 0;
        }
        updatePrivateModeIcon();
        try {
            JSONObject info = new JSONObject();
            info.put("fail_reason", "" + r);
            info.put("another_id", userId);
            String event;
            if (AccountManager.getInstance().getLoginType() == 1) {
                event = "private_mode_close_by_male_check";
            } else {
                event = "private_mode_close_by_female_click";
            }
            SensorsTracker.getInstance().trackEvent(event, info);
        } catch (Exception ignore) {
        }
    }

    private void onVoicePrepared(Uri mediaUri, ImMessage message, MediaPlayer mp) {
        mp.start();
        // Playback position starts at 0 with the full duration. The first progress update runs one
        // second later on the activity's handler.
        playbackData.postValue(new MediaItem(mediaUri, mp.getDuration(), 0));
        handler.postDelayed(new ProgressUpdater(this, mp), 1000L);
        // The play event is logged only for received messages. Outgoing voice messages play
        // without tracking.
        if (message != null && message.getDirection() == Direct.RECEIVE) {
            try {
                JSONObject params = new JSONObject();
                params.put("im_send_id", message.getId());
                params.put("im_receive_id", AccountManager.getInstance().getUserId());
                params.put("im_msg_id", message.getUuid());
                params.put("im_channel", message.getChannel().name());
                params.put("im_network", CommonUtils.getNetworkType2(BaseApp.instance));
                params.put("im_end_ts", System.currentTimeMillis());
                params.put("im_play_result", true);
                SensorsTracker.getInstance().trackEvent("im_voice_message_play", params);
            } catch (Exception ignore) {
            }
        }
    }

    private void onPhotoUploaded(String path, IM im, Integer ret, String url) {
        // The local file is deleted as soon as the upload finishes, whether or not the upload
        // worked or the activity is alive.
        CommonUtils.deleteFilePath(path);
        if (isAlive()) {
            LoadingDialog.dismissForActivity(this);
            if (ret == 0 && !TextUtils.isEmpty(url)) {
                // The image message points at the returned remote url with zero width and height
                // and true for the flag that handlePickedMedia sets to false.
                ImMessage message = im.createImageMessage(Uri.parse(url), 0, 0, true, userId);
                sendMessageAndRefresh(message);
                SensorsTracker.getInstance().trackPrivateModePhotoSend(userId);
                SensorsTracker.getInstance().trackPhotoSend(userId);
            } else {
                SensorsTracker.getInstance().trackUploadPhotoFailed("chat", "upload failed", "path:" + path + ",ret:" + ret + ",url:" + url);
                DeviceUtils.showLongToast(BaseApp.instance, 2131886788);
            }
        }
    }

    private void onVoiceCompleted(MediaPlayer mp) {
        // Clearing the value lets observers reset the voice bubble once playback ends.
        playbackData.postValue(null);
    }

    public LiveData<MediaItem> getPlayingData() {
        return playbackData;
    }

    public void requestSafeMode(String remark, WeakConsumer<Integer> finish) {
        // Nothing happens while the permission state is unknown; in that case the finish consumer
        // is never called.
        if (privateState != null) {
            LoadingDialog.showForActivity(this);
            CvUserManager.INSTANCE.requestContact(userId, remark, add(r -> onSafeModeResult(finish, r)));
        }
    }

    private void onSafeModeResult(WeakConsumer<Integer> finish, Integer r) {
        if (isAlive()) {
            LoadingDialog.dismissForActivity(this);
            // The caller's consumer gets the raw result first. On 0 the level then becomes 1 and
            // the icon is redrawn.
            finish.accept(r);
            if (r == 0) {
                privateState.safeModeLevel = 1;
                updatePrivateModeIcon();
            }
        }
    }

    /**
     * Passed to checkSendPermission. Only TEXT passes when greeting is allowed and the own account
     * is a person.
     */
    public enum MsgType {
        TEXT, PHOTO, VOICE
    }

    /**
     * Chooses the panel that showPanel makes visible. Inside this class the simple name Resources
     * means this enum, while getResources() still returns the platform type.
     */
    public enum Resources {
        EMOJI, MEDIA
    }


    /**
     * Inner class that uses the activity's input and voice button. One MediaRecorder is reset and
     * set up again for each take, and one Timer runs a refresh task every 500 ms while recording.
     */
    public class VoiceRecorder implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
        public final MediaRecorder mediaRecorder;
        public long startTime;
        public long stopTime;
        public final TextView timeText;
        public final TextView slideHintText;
        public final ImageView micIcon;
        public final View recordView;
        /**
         * True from a successful start until resetRecordState. onInfo stops the recorder without
         * clearing it, so the later ACTION_UP still sends the clip.
         */
        public boolean recording;
        public TimerTask timerTask;
        public float touchStartX;
        /**
         * The last touch action seen on the voice button. The delayed long-press start and the
         * permission callback read it to learn whether the finger has been lifted in the meantime.
         */
        public int pressAction;
        public File outputFile;
        public final Timer timer;

        public VoiceRecorder() {
            recordView = findViewById(R.id.press_record_layout);
            timeText = recordView.findViewById(R.id.time);
            micIcon = recordView.findViewById(R.id.mic);
            slideHintText = recordView.findViewById(R.id.slide_hint);
            timer = new Timer();
            mediaRecorder = new MediaRecorder();
            // The overlay's click listener only reports the click for tracking.
            recordView.setOnClickListener(v -> {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            });
            voiceButton.setOnTouchListener((v, event) -> onVoiceTouch(v, event));
        }

        private void onLongPressStart(View v) {
            // Runs 300 ms after ACTION_DOWN. Recording starts only if the last action was not
            // ACTION_UP, nothing is recording, and the input is still empty.
            int action = pressAction;
            String text = messageInput.getText().toString().trim();
            if ((action != MotionEvent.ACTION_UP)
                    && !isRecording()
                    && text.isEmpty()) {
                startVoiceRecord();
                voiceButton.setScaleX(1.2f);
                voiceButton.setScaleY(1.2f);
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }
        }

        public final void configureRecorder() {
            try {
                // Resetting first lets the same recorder run again after a take. MediaRecorder
                // requires the source before the format, and the format before the encoder and the
                // output file.
                mediaRecorder.reset();
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mediaRecorder.setAudioSamplingRate(8000);
                mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
                // A take of 60000 ms raises MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, which onInfo
                // handles.
                mediaRecorder.setMaxDuration(60000);
                mediaRecorder.setAudioChannels(2);
                mediaRecorder.setOnErrorListener(this);
                mediaRecorder.setOnInfoListener(this);
            } catch (Exception e) {
                // ignore
            }
        }

        public final void releaseRecorder() {
            try {
                mediaRecorder.stop();
                mediaRecorder.release();
            } catch (Exception e) {
                // ignore.
            }
            // The timer is cancelled outside the try, so it stops even when stop() throws.
            timer.cancel();
        }

        public final void finishRecording(boolean cancel) {
            stopRecording();
            // Whole seconds, rounded down. Example: a 1900 ms take gives 1 and is sent, while a
            // 900 ms take gives 0, deletes the file and shows a too-short toast.
            int duration = (int) ((stopTime - startTime) / DateUtils.SECOND_IN_MILLIS);
            if (cancel) {
                SensorsTracker.getInstance().trackVoiceMessageCancel(userId, duration);
            }
            // The file is deleted on cancel, or when sending is no longer allowed.
            // resetRecordState runs on every path.
            if (!cancel && checkSendPermission(MsgType.VOICE)) {
                if (duration < 1) {
                    CommonUtils.deleteFileQuietly(outputFile);
                    DeviceUtils.showLongToast(BaseApp.instance, 2131886837);
                } else {
                    IM im = IM.getInstance(BaseApp.instance);
                    ImMessage message = im.createVoiceMessage(outputFile.getPath(), privateState.isSafeMode(), duration, userId);
                    sendMessageAndRefresh(message);
                    if (privateState != null && privateState.isSafeMode()) {
                        SensorsTracker.getInstance().trackPrivateModeVoiceSend(userId);
                    } else {
                        SensorsTracker.getInstance().trackNormalModeVoiceSend(userId);
                    }
                    SensorsTracker.getInstance().trackSendVoiceMessage(userId, duration);
                }
            } else {
                CommonUtils.deleteFileQuietly(outputFile);
            }
            resetRecordState();
        }

        public final boolean isRecording() {
            return recording;
        }

        private void onVoicePermissionResult(String[] permissions, Activity activity, int requestCode, String[] permissions1, int[] grantResults) {
            if (PermissionUtils.hasPermissions(activity, permissions)) {
                // Once permission is granted, any playing voice is stopped by passing its own uri
                // back to playVoice. Recording is refused during a connected call and starts only
                // if the finger is still down.
                if (playbackData.getValue() != null) {
                    playVoice(playbackData.getValue().uri, null);
                }
                if (PhoneCallManager.getInstance().getState() == PhoneCallManager.State.CONNECTED) {
                    DeviceUtils.showLongToast(BaseApp.instance, 2131886164);
                } else if (pressAction != MotionEvent.ACTION_UP) {
                    startRecording();
                }
            } else {
                // A refusal opens a dialog that points the user to the app settings.
                CommonUtils.showSettingsDialog(activity, getString(2131886798));
            }
        }

        @Override
        public void onError(MediaRecorder mediaRecoder, int what, int extra) {
            // Any recorder error cancels the take, deleting its file, and shows a toast.
            finishRecording(true);
            DeviceUtils.showLongToast(BaseApp.instance, 2131886730);
        }

        @Override
        public void onInfo(MediaRecorder mediaRecoder, int what, int extra) {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                // At the limit the recorder stops but stays flagged as recording. Releasing the
                // finger then sends the capped clip with stopTime already set.
                stopRecording();
                DeviceUtils.showLongToast(BaseApp.instance, 2131886731);
            }
        }

        public final boolean onVoiceTouch(View v, MotionEvent event) {
            int action = event.getAction();
            boolean showCancel;
            float x = event.getRawX();
            final int[] location = new int[2];
            slideHintText.getLocationOnScreen(location);
            // Cancel is chosen when the raw touch x is at or beyond the slide hint's left edge on
            // screen. Example: with the hint starting at 300 px, lifting at 320 cancels and
            // lifting at 250 sends.
            showCancel = x >= location[0];
            pressAction = action;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    touchStartX = x;
                    String text = messageInput.getText().toString().trim();
                    if (!isRecording() && text.isEmpty()) {
                        // The delay separates a tap from a press-and-hold. onLongPressStart checks
                        // pressAction to see whether the finger was lifted during those 300 ms.
                        v.postDelayed(() -> onLongPressStart(v), 300L);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isRecording()) {
                        slideHintText.setText(showCancel ? 2131886749 : 2131886781);
                        float dx = x - touchStartX;
                        // The button follows the finger only after it moves more than its own
                        // width plus 12 dp. At that point the mic icon is selected and stops
                        // blinking.
                        boolean showLockIcon = dx > voiceButton.getWidth() + DeviceUtils.dp2px(v.getContext(), 12.0F);
                        voiceButton.setTranslationX(showLockIcon ? dx : 0);
                        micIcon.setSelected(showLockIcon);
                    }
                    break;
                case MotionEvent.ACTION_UP: {
                    voiceButton.setScaleX(1.0f);
                    voiceButton.setScaleY(1.0f);
                    if (isRecording()) {
                        // Releasing the finger while recording finishes the take, cancelled or
                        // sent depending on where the finger was lifted.
                        finishRecording(showCancel);
                    } else {
                        String text2 = messageInput.getText().toString().trim();
                        // A tap with empty input only shows a tooltip for 3 seconds. With text,
                        // the same tap sends the text.
                        if (text2.isEmpty()) {
                            ViewTooltip.make(ChatActivity.this, v)
                                    .setClickToHide(true)
                                    .setShadow(false)
                                    .setAlign(ViewTooltip.ALIGN.CENTER)
                                    .setPosition(ViewTooltip.Position.TOP)
                                    .setText(2131886799)
                                    .setAutoHide(true, 3000L)
                                    .setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F)
                                    .setTextColor(getResources().getColor(2131099995))
                                    .setBackgroundColor(getResources().getColor(2131099711))
                                    .setPaddingLeft(DeviceUtils.dp2px(v.getContext(), 8.0F))
                                    .setPaddingRight(DeviceUtils.dp2px(v.getContext(), 8.0F))
                                    .setPaddingTop(DeviceUtils.dp2px(v.getContext(), 8.0F))
                                    .setDistance(0)
                                    .show();
                        } else {
                            // A message counts as a greeting when chatting is not allowed yet but
                            // greeting is. This must be read before sending, because
                            // sendMessageAndRefresh clears canGreet.
                            boolean isHello = privateState != null && !privateState.canChat && privateState.canGreet;
                            boolean result = sendTextMessage(text2);
                            if (isHello) {
                                SensorsTracker.getInstance().trackSayHello(userId, 0, result);
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // Always consumes the event, so the button keeps getting MOVE and UP for the whole
            // gesture.
            return true;
        }

        public final void stopRecording() {
            try {
                // The first stop time is kept, so a second call, for example after onInfo, does
                // not stretch the measured duration.
                if (stopTime == 0) {
                    stopTime = SystemClock.elapsedRealtime();
                }
                mediaRecorder.stop();
                mediaRecorder.reset();
            } catch (Exception e) {
                // ignore.
            }
            if (timerTask != null) {
                timerTask.cancel();
            }
        }

        public final void updateRecordingTimer() {
            int duration = (int) ((SystemClock.elapsedRealtime() - startTime) / DateUtils.SECOND_IN_MILLIS);
            // Formats minutes and seconds. Example: 75 seconds becomes "01:15".
            timeText.setText(String.format(Locale.ENGLISH, "%02d:%02d", duration / 60, duration % 60));
            int visibility = micIcon.getVisibility();
            // On each 500 ms tick the mic icon switches between visible and invisible, except
            // while selected, when it stays visible.
            if (micIcon.isSelected()) {
                micIcon.setVisibility(View.VISIBLE);
            } else {
                micIcon.setVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        }

        public final void resetRecordState() {
            stopTime = 0;
            startTime = 0;
            touchStartX = 0;
            recording = false;
            // Also clears the message input and puts the slide hint and button back to their
            // resting state.
            messageInput.setText("");
            voiceButton.setTranslationX(0);
            micIcon.setSelected(false);
            slideHintText.setText(2131886781);
            recordView.setVisibility(View.GONE);
        }

        public final void startVoiceRecord() {
            if (checkSendPermission(MsgType.VOICE)) {
                final String[] permissions = {Manifest.permission.RECORD_AUDIO};
                // Request code 128 is only a tag for this request; the lambda handles the result.
                PermissionUtils.requestPermissions(ChatActivity.this, permissions, 128, (activity, requestCode, permissions1, grantResults)
                        -> onVoicePermissionResult(permissions, activity, requestCode, permissions1, grantResults));
            }
        }

        public final void startRecording() {
            IM im = IM.getInstance(BaseApp.instance);
            // The output path comes from getVoiceFile(userId). If there is none or it cannot be
            // created, a toast is shown and nothing starts.
            outputFile = im.getVoiceFile(userId);
            if (outputFile == null || !CommonUtils.createFileIfMissing(outputFile)) {
                DeviceUtils.showLongToast(BaseApp.instance, 2131886814);
                return;
            }
            try {
                configureRecorder();
                mediaRecorder.prepare();
                mediaRecorder.start();
                recording = true;
                stopTime = 0;
                startTime = SystemClock.elapsedRealtime();
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the Timer's own thread, so the UI update is posted to
                        // the view's thread.
                        recordView.post(() -> refresh());
                    }

                    private void refresh() {
                        updateRecordingTimer();
                    }
                };
                timer.schedule(timerTask, 0, 500);
                recordView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                stopRecording();
                resetRecordState();
                DeviceUtils.showLongToast(BaseApp.instance, 2131886812);
            }
        }
    }

    public final void bindImStatus() {
        View statusHint = findViewById(R.id.status_hint);
        TextView statusText = statusHint.findViewById(R.id.status_text);
        ImageView statusIcon = statusHint.findViewById(R.id.status_icon);
        IM im = IM.getInstance(BaseApp.instance);
        // Two observers share one hint view, so whichever emits last decides whether it shows.
        // Only a login failure makes the icon a retry button.
        im.getLoginStateLive().observe(this, state -> {
            if (state == IM.LoginState.FAILED) {
                statusHint.setVisibility(View.VISIBLE);
                statusText.setText(2131886476);
                statusIcon.setImageResource(2131231261);
                statusIcon.setOnClickListener(this::onImStatusClick);
            } else {
                statusHint.setVisibility(View.GONE);
            }
        });
        im.getConnectionState().observe(this, status -> {
            if (status instanceof ImStatus.Failure) {
                statusHint.setVisibility(View.VISIBLE);
                statusText.setText(2131886208);
                statusIcon.setImageResource(2131231232);
                // A connection failure clears the click handler that a login failure may have set.
                statusIcon.setOnClickListener(null);
            } else {
                statusHint.setVisibility(View.GONE);
            }
        });
    }

    private void onRecordPermissionResult(String[] permissions, Activity activity, int requestCode, String[] permissions1, int[] grantResults) {
        // Once the permission is granted the call flow starts again from the top; a refusal opens
        // a settings dialog.
        if (PermissionUtils.hasPermissions(this, permissions)) {
            startVoiceCall();
        } else {
            CommonUtils.showSettingsDialog(activity, BaseApp.instance.getString(2131886146));
        }
    }

    public final void startVoiceCall() {
        AccountInfo peer = accountInfo;
        if (peer == null) {
            DeviceUtils.showLongToast(BaseApp.instance, 2131886474);
            return;
        }
        final String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
        if (!PermissionUtils.hasPermissions(this, permissions)) {
            PermissionUtils.requestPermissions(this, permissions, 199, (activity, requestCode, permissions1, grantResults)
                    -> onRecordPermissionResult(permissions, activity, requestCode, permissions1, grantResults));
            return;
        }
        PhoneCallManager callManager = PhoneCallManager.getInstance();
        PhoneCallManager.State state = callManager.getState();
        // Outside DEFAULT a call is already in progress, and its peer uid must be non-zero or this
        // throws. The toast depends on whether that call is with this peer.
        if (state != PhoneCallManager.State.DEFAULT) {
            int peedUid = callManager.getPeerUid();
            if (peedUid == 0) {
                throw new IllegalStateException("user should not be null when state is not default");
            }
            if (peedUid == peer.getUid()) {
                DeviceUtils.showLongToast(BaseApp.instance, 2131886165);
            } else {
                DeviceUtils.showLongToast(BaseApp.instance, 2131886167);
            }
        } else {
            FloatWindowManager floatWindowManager = FloatWindowManager.getInstance();
            // From DEFAULT, the float-window permission flow comes first, then a confirm dialog
            // before the call is sent.
            floatWindowManager.showPermissionDialog(this, () -> showCallDialog(callManager));
        }
    }

    public final void unregisterListeners() {
        IM.getInstance(this).getMessageStore().removeListener(messageListener);
        IM.getInstance(this).getMessageStore().removeListener(updateListener);
        IM.getInstance(this).getDispatcher().removeListener(conversationListener);
        PhoneCallManager.getInstance().removeListener(callListener);
    }

    public final void sendMessageAndRefresh(ImMessage message) {
        IM.getInstance(BaseApp.instance).sendMessage(message);
        checkVerifyReminder();
        // Clearing canGreet here limits a greeting to one message. After it, checkSendPermission
        // blocks sending until canChat becomes true, for example when a media message arrives in
        // onImMessage.
        if (privateState != null) {
            privateState.canGreet = false;
        }
        hideReplyTips(false);
    }

    public final void takePhoto() {
        if (checkSendPermission(MsgType.PHOTO)) {
            IM im = IM.getInstance(this);
            // Both photo actions use request code 188, so onActivityResult handles camera and
            // gallery results the same way.
            String filePath = im.getPhotoFile(userId).getAbsolutePath();
            PictureSelector.create(this)
                    .openCamera(PictureMimeType.ofImage())
                    .setOutputCameraPath(filePath)
                    .minimumCompressSize(0)
                    .imageEngine(ImageEngineFactory.createEngine())
                    .isCompress(true)
                    .compressFocusAlpha(false)
                    .compressQuality(50)
                    .synOrAsy(true)
                    .forResult(188);
        }
    }

    public final void pickPhoto() {
        if (checkSendPermission(MsgType.PHOTO)) {
            final IM im = IM.getInstance(this);
            String savePath = im.getPhotoFile(userId).getAbsolutePath();
            PictureSelector.create(this)
                    .openGallery(PictureMimeType.ofImage())
                    .imageEngine(ImageEngineFactory.createEngine())
                    .selectionMode(PictureConfig.SINGLE)
                    .compressSavePath(savePath)
                    .isCamera(false)
                    .isCompress(true)
                    .minimumCompressSize(0)
                    .compressFocusAlpha(false)
                    .compressQuality(50)
                    .synOrAsy(true)
                    .forResult(188);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only a successful result with code 188 is handled here. Everything else goes to the
        // superclass.
        if (resultCode == RESULT_OK && requestCode == 188) {
            handlePickedMedia(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public final void handlePickedMedia(Intent data) {
        try {
            final IM im = IM.getInstance(this);
            List<LocalMedia> list = PictureSelector.obtainMultipleResult(data);
            for (LocalMedia media : list) {
                String path = CommonUtils.getMediaPath(media);
                // A media item with no path gets a toast and a tracking event and is skipped,
                // while the loop goes on to the others.
                if (TextUtils.isEmpty(path)) {
                    DeviceUtils.showLongToast(BaseApp.instance, 2131886583);
                    SensorsTracker.getInstance().trackUploadPhotoFailed("chat", "path empty", CommonUtils.mediaToString(media));
                    continue;
                } else {
                    CommonUtils.doNothing(path);
                }
                // In safe mode the file is uploaded first and the remote url is sent (see
                // onPhotoUploaded). Otherwise the local file uri is sent at once with its width
                // and height.
                if (privateState.isSafeMode()) {
                    sendPrivatePhoto(path);
                } else {
                    Uri uri = Uri.fromFile(new File(path));
                    int width = media.getWidth();
                    int height = media.getHeight();
                    ImMessage message = im.createImageMessage(uri, width, height, false, userId);
                    sendMessageAndRefresh(message);
                    SensorsTracker.getInstance().trackNormalModePhotoSend(userId);
                }
            }
        } catch (Exception e) {
            SensorsTracker.getInstance().trackUploadPhotoFailed("chat", "handle_error", e.getMessage());
            DeviceUtils.showLongToast(BaseApp.instance, 2131886583);
        }
    }

    public final void sendPrivatePhoto(String file) {
        IM im = IM.getInstance(this);
        LoadingDialog.showForActivity(this);
        ApiRequests.NoteApi.uploadImage(file, add((r, url) -> onPhotoUploaded(file, im, r, url)));
    }

    /**
     * Returns true only when the message was handed to sendMessageAndRefresh and the input
     * cleared. The permission check runs first, so a blocked send can show its toast even for
     * empty text.
     */
    public final boolean sendTextMessage(String text) {
        boolean result = false;
        if (checkSendPermission(MsgType.TEXT)
                && !TextUtils.isEmpty(text)
                && userId != 0) {
            IM im = IM.getInstance(this);
            ImMessage imMessage;
            imMessage = im.createTextMessage(text, privateState.isSafeMode(), userId);
            sendMessageAndRefresh(imMessage);
            messageInput.setText("");
            result = true;
        }
        return result;
    }

    public final boolean checkSendPermission(MsgType type) {
        AccountInfo self = AccountManager.getInstance().getAccountLiveData().getValue();
        AccountInfo peer = accountInfo;
        int toastMsg;
        // Missing peer, permission state or own account gives the generic toast and false.
        if (peer == null
                || privateState == null
                || self == null) {
            toastMsg = 2131886887;
        } else {
            // Checked in this order: a peer with sex 1 allows anything, then canChat allows
            // anything. Otherwise canGreet with a person account allows only TEXT, canGreet with a
            // non-person account opens the profile dialog, and no greeting gives a toast.
            if (peer.sex == 1) {
                return true;
            }
            boolean canChat = privateState.canChat;
            boolean canGreet = privateState.canGreet;
            boolean isPerson = self.isPerson;
            if (canChat) {
                return true;
            }
            if (canGreet) {
                if (isPerson) {
                    if (type != MsgType.TEXT) {
                        toastMsg = 2131886321;
                    } else {
                        return true;
                    }
                } else {
                    // show need edit profile dialog.
                    showCompleteProfileDialog();
                    return false;
                }
            } else {
                toastMsg = 2131886285;
            }
        }
        DeviceUtils.showLongToast(BaseApp.instance, toastMsg);
        return false;
    }

    public final void showCompleteProfileDialog() {
        Dialog dialog = new MessageDialog.Builder(this)
                .setCreateListener(d -> {
                    d.setCanceledOnTouchOutside(true);
                    d.setCancelable(true);
                    d.titleView.setText(2131886831);
                    d.messageView.setVisibility(View.GONE);
                    d.negativeButton.setVisibility(View.GONE);
                    d.closeButton.setVisibility(View.INVISIBLE);
                    d.positiveButton.setText(2131886314);
                })
                .setClickListener(((d, which) -> onEditProfileDialogResult(d, which)))
                .build();
        dialog.show();
    }

    private void onEditProfileDialogResult(MessageDialog d, Integer which) {
        d.dismiss();
        // Button value 1 opens profile editing and closes the chat.
        if (which == 1) {
            startActivity(new Intent(this, PersonEditActivity.class));
            finish();
        }
    }

    public final void switchPanel(Resources res) {
        // Soft input is set to adjust nothing before the keyboard hides, so the window does not
        // resize in between and the panel takes the keyboard's place.
        if (isKeyboardShown()) {
            setSoftInputMode2(false);
            toggleKeyboard(false);
        }
        showPanel(res);
        scrollToBottom();
    }

    public final void setupPanels() {
        EmojiPanelAdapter adapter = new EmojiPanelAdapter(this, this);
        panelPager.setAdapter(adapter);
        // Keeping every page offscreen keeps all pages alive. The pager starts on the last page.
        panelPager.setOffscreenPageLimit(adapter.getCount());
        panelPager.setCurrentItem(adapter.getCount() - 1);
        panelPager.addOnPageChangeListener(adapter);
    }

    public final void showPanel(Resources res) {
        ViewGroup.LayoutParams layoutParams = panelContainer.getLayoutParams();
        int defaultHeight = DeviceUtils.dp2px(BaseApp.instance, 200.0F);
        int lastHeight = CommonUtils.getPrefInt("keyboard_height", 0);
        int keyboardHeight2 = keyboardHeight;
        // Example at 3x density, where 200 dp is 600 px: a keyboard measured at 850 px gives the
        // panel 850, while a hidden keyboard (0) falls back to the saved height, or to 600 if none
        // is saved.
        if (keyboardHeight2 < defaultHeight) {
            keyboardHeight2 = lastHeight == 0 ? defaultHeight : lastHeight;
        }
        layoutParams.height = keyboardHeight2;
        // The chosen height is saved, so a later opening without a measured keyboard reuses it.
        CommonUtils.setPrefInt("keyboard_height", keyboardHeight2);
        panelContainer.setLayoutParams(layoutParams);
        panelContainer.setVisibility(View.VISIBLE);
        emojiPanel.setVisibility(res == Resources.EMOJI ? View.VISIBLE : View.GONE);
        mediaPanel.setVisibility(res == Resources.MEDIA ? View.VISIBLE : View.GONE);
        updatePanelSelection();
    }

    public final void setSoftInputMode2(boolean set) {
        // true makes the window resize for the keyboard; false turns resizing off while panels
        // swap.
        int mode = set ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
        getWindow().setSoftInputMode(mode);
    }

    public final void onKeyboardStateChanged() {
        // The 50 px threshold ignores small gaps in the height formula when no keyboard is shown.
        keyboardVisible = keyboardHeight > 50;
        updatePanelSelection();
        scrollToBottom();
    }

    public final void hidePanel() {
        if (isPanelVisible()) {
            panelContainer.setVisibility(View.GONE);
            updatePanelSelection();
        }
    }

    public final void updatePanelSelection() {
        emojiButton.setSelected(isEmojiPanelShown());
        mediaButton.setSelected(isMediaPanelShown());
    }

    public final boolean isPanelVisible() {
        return panelContainer.getVisibility() == View.VISIBLE;
    }

    public final boolean isEmojiPanelShown() {
        return isPanelVisible() && emojiPanel.getVisibility() == View.VISIBLE;
    }

    public final boolean isMediaPanelShown() {
        return isPanelVisible() && mediaPanel.getVisibility() == View.VISIBLE;
    }

    public final boolean isKeyboardShown() {
        return keyboardVisible;
    }

    public final void togglePanel() {
        // Does nothing while the keyboard is up except scroll.
        if (!isKeyboardShown()) {
            if (isPanelVisible()) {
                // Over an open panel the keyboard is shown first, with resizing off. Removing the
                // panel 200 ms later keeps the list from jumping while the keyboard animates in.
                setSoftInputMode2(false);
                toggleKeyboard(true);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(
                        () -> hidePanelAndResetInput(),
                        200L);
            } else {
                setSoftInputMode2(true);
                toggleKeyboard(true);
            }
        }
        scrollToBottom();
    }

    public final void closeInputPanels() {
        toggleKeyboard(false);
        hidePanel();
        setSoftInputMode2(true);
        scrollToBottom();
    }

    public final void toggleKeyboard(boolean enable) {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (manager != null) {
            if (enable) {
                // The flag is checked and set at once, before the layout confirms the change, so
                // repeated calls in a row do not call the input manager twice.
                if (isKeyboardShown()) {
                    return;
                }
                messageInput.requestFocus();
                manager.showSoftInput(messageInput, 0);
                keyboardVisible = true;
            } else {
                if (!isKeyboardShown()) {
                    return;
                }
                keyboardVisible = false;
                manager.hideSoftInputFromWindow(messageInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    public static Intent createChatIntent(Context context, int someUid) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("extra_user_uid", someUid);
        return intent;
    }

    public final void setupMessageList() {
        Conversation2 conversation = this.conversation;
        if (conversation == null) {
            return;
        }
        MessageListAdapter adapter = new MessageListAdapter(this, userId, conversation);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        messageList.setLayoutManager(layoutManager);
        messageList.setAdapter(adapter);
        messageAdapter = adapter;
        // loadCachedMessages returns whether to jump to the newest message.
        boolean scrollToEnd = adapter.loadCachedMessages();
        if (scrollToEnd) {
            scrollToBottom();
        }
        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // When scrolling stops with the first item visible, older history is requested.
                // This repeats each time the list comes to rest at the top.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager.findFirstVisibleItemPosition() == 0) {
                    // scrolled to the oldest loaded message
                    adapter.fetchRemoteHistory();
                }
            }
        });
    }


    public final void setConversationAndLoad(@NonNull Conversation2 conversation) {
        this.conversation = conversation;
        // Marks the conversation read as soon as it is known, before the list is built.
        IM.getInstance(this).markConversationRead(userId);
        setupMessageList();
    }

    public final void scrollToBottom() {
        // Does nothing before the adapter exists or while it is empty.
        if (messageAdapter != null && messageList != null) {
            int count = messageAdapter.getItemCount();
            if (count > 0) {
                messageList.scrollToPosition(count - 1);
            }
        }
    }

    public boolean playVoice(Uri mediaUri, ImMessage message) {
        if (player == null) {
            player = new MediaPlayer();
        }
        MediaItem playing = playbackData.getValue();
        // Passing the uri that is already playing works as a stop request: it stops, clears
        // playbackData and returns true.
        if (playing != null && playing.uri.equals(mediaUri)) {
            player.stop();
            playbackData.postValue(null);
            return true;
        }
        // A connected call or an active recording blocks playback with a toast and false.
        if (PhoneCallManager.getInstance().getState() == PhoneCallManager.State.CONNECTED) {
            DeviceUtils.showLongToast(BaseApp.instance, 2131886163);
            return false;
        }
        if (voiceRecorder != null && voiceRecorder.isRecording()) {
            DeviceUtils.showLongToast(BaseApp.instance, 2131886735);
            return false;
        }
        try {
            player.reset();
            player.setDataSource(BaseApp.instance, mediaUri);
            player.setOnPreparedListener(mediaPlayer -> onVoicePrepared(mediaUri, message, mediaPlayer));
            player.setOnErrorListener((mediaPlayer, what, extra) -> {
                DeviceUtils.showLongToast(BaseApp.instance, 2131886686);
                if (message != null && message.getDirection() == Direct.RECEIVE) {
                    try {
                        JSONObject params = new JSONObject();
                        params.put("im_send_id", message.getId());
                        params.put("im_receive_id", AccountManager.getInstance().getUserId());
                        params.put("im_msg_id", message.getUuid());
                        params.put("im_network", CommonUtils.getNetworkType2(BaseApp.instance));
                        params.put("im_end_ts", System.currentTimeMillis());
                        params.put("im_play_voice_what", what);
                        params.put("im_channel", message.getChannel().name());
                        params.put("im_play_voice_extra", extra);
                        params.put("im_play_result", false);
                        SensorsTracker.getInstance().trackEvent("im_voice_message_play", params);
                    } catch (Exception ignore) {
                    }
                }
                // Returning false makes MediaPlayer also call the completion listener, which
                // clears playbackData after an error.
                return false;
            });
            player.setOnCompletionListener(mp -> onVoiceCompleted(mp));
            player.prepareAsync();
        } catch (Exception e) {
            DeviceUtils.showLongToast(BaseApp.instance, 2131886686);
            return false;
        }
        // true means async preparation has started; actual playback begins in onVoicePrepared.
        return true;
    }

    public final void releasePlayer() {
        if (playbackData != null) {
            playbackData.postValue(null);
        }
        if (player != null) {
            // The player is set to null, so the next playVoice creates a new one.
            player.stop();
            player.release();
            player = null;
        }
    }

    public final void registerCallListener() {
        // Registers at most once, on the first bindPeerInfo. Each callback compares the event's
        // uid with the loaded peer's uid.
        if (callListener == null) {
            callListener = new PhoneCallManager.CallListenerAdapter() {
                @Override
                public void onCallIncoming(PhoneCallManager.CallSession call) {
                    if (call.uid == accountInfo.getUid()) {
                        showIncomingCallPopup(call, accountInfo);
                    }
                }

                @Override
                public void onCallConnecting(PhoneCallManager.Role role, int uid) {
                    if (uid == accountInfo.getUid()) {
                        showCallRolePopup(role, accountInfo);
                    }
                }

                @Override
                public void onCallConnected(PhoneCallManager.Role role, int uid) {
                    if (uid == accountInfo.getUid()) {
                        startCallWithPermission(accountInfo);
                        updateCallIcon();
                    }
                }

                @Override
                public void onCallSending(int uid) {
                    if (uid == accountInfo.getUid()) {
                        showCallPopup(accountInfo);
                    }
                }

                @Override
                public void onCallRejected(int uid) {
                    if (uid == accountInfo.getUid()) {
                        closeCallPopups(accountInfo);
                    }
                }

                @Override
                public void onCallHungUp(int uid) {
                    if (uid == accountInfo.getUid()) {
                        updateCallIcon();
                    }
                }
            };
            PhoneCallManager callManager = PhoneCallManager.getInstance();
            callManager.addListener(callListener);
            PhoneCallManager.State state = callManager.getState();
            // A listener added mid-call would miss earlier events, so the current state is
            // replayed: CONNECTING with this peer shows the outgoing popup, and DEFAULT with a
            // pending session shows the incoming one. CONNECTING requires a non-zero uid or this
            // throws.
            if (state == PhoneCallManager.State.CONNECTING) {
                int uid = callManager.getPeerUid();
                if (uid == 0) {
                    throw new IllegalStateException("uid Should not be 0");
                }
                if (uid == accountInfo.getUid()) {
                    // Posted so the popup is shown on a later turn of the UI thread, after the
                    // current bind; the popup offset reads actionBarView.getWidth().
                    rootView.post(() -> showCallPopupForPeer());
                }
            } else if (state == PhoneCallManager.State.DEFAULT) {
                PhoneCallManager.CallSession call = callManager.getSession(accountInfo.getUid());
                if (call != null) {
                    rootView.post(() -> onIncomingCallState(call));
                }
            } else {
                Log.d("ChatPageTag", "phone calling");
            }
            updateCallIcon();
        }
    }

    public final void showCallRolePopup(PhoneCallManager.Role role, AccountInfo peer) {
        // When connecting, the sender closes its outgoing popup and the receiver closes its
        // incoming one.
        if (role == PhoneCallManager.Role.SENDER) {
            dismissPopup(ConfirmPopup.class);
        }
        if (role == PhoneCallManager.Role.RECEIVER) {
            dismissPopup(CallConfirmPopup.class);
        }
    }

    public final void showCallPopup(AccountInfo peer) {
        if (!isAlive()) {
            return;
        }
        int offsetY = DeviceUtils.dp2px(BaseApp.instance, 16.0F);
        // Centers a 224 dp popup under the action bar. Example at 3x density: (1080 − 672) / 2
        // gives an offset of 204 px.
        int offsetX = (actionBarView.getWidth() - DeviceUtils.dp2px(BaseApp.instance, 224.0F)) / 2;
        dismissPopup(ConfirmPopup.class);
        // The popup's button cancels the outgoing call to this peer.
        ConfirmPopup popup = new ConfirmPopup(this, peer.nickname, v -> {
            PhoneCallManager callManager = PhoneCallManager.getInstance();
            callManager.cancelCall(peer.getUid());
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
        addPopup(popup);
        popup.showAsDropDown(actionBarView, offsetX, offsetY, 0);
    }

    public final void showIncomingCallPopup(PhoneCallManager.CallSession call, AccountInfo peer) {
        // Timed-out sessions and a finished activity get no popup.
        if (call.isTimeout() || !isAlive()) {
            return;
        }
        int offsetY = DeviceUtils.dp2px(BaseApp.instance, 16.0F);
        int offsetX = (actionBarView.getWidth() - DeviceUtils.dp2px(BaseApp.instance, 224.0F)) / 2;
        dismissPopup(CallConfirmPopup.class);
        CallConfirmPopup popup = new CallConfirmPopup(this, call, peer.nickname);
        addPopup(popup);
        popup.showAsDropDown(actionBarView, offsetX, offsetY, 0);
    }


    public final void closeCallPopups(AccountInfo peer) {
        // Only the incoming-call popup is closed; the peer argument is not used.
        dismissPopup(CallConfirmPopup.class);
    }

    private void onIncomingCallState(PhoneCallManager.CallSession call) {
        showIncomingCallPopup(call, accountInfo);
    }

    private void showCallPopupForPeer() {
        showCallPopup(accountInfo);
    }

    public final void loadPeer() {
        // A cached profile is bound at once so the header fills without waiting. The LiveData
        // request then keeps it up to date.
        AccountInfo cachedPeer = UserInfoManager.getInstance().getAccountInfo(userId);
        if (cachedPeer != null) {
            bindPeerInfo(cachedPeer);
        }
        UserInfoManager.getInstance().requestLiveData(userId, add((result, data) -> onPeerLoaded(result, data)));
    }

    public final void checkVerifyReminder() {
        String key = "last_show_chat_verify_reminder_day_" + AccountManager.getInstance().getUserId();
        int lastDay = CommonUtils.getPrefInt(key, -1);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        AccountInfo me = AccountManager.getInstance().getAccountLiveData().getValue();
        // Shown at most once per weekday value, and only when all of these hold: the peer's sex is
        // not 1 and it can only be greeted, and the own account has sex 1, is a person, and is not
        // real-verified. It appears one second after the send.
        if (lastDay != today
                && accountInfo != null && accountInfo.sex != 1
                && privateState != null && !privateState.canChat && privateState.canGreet
                && me != null && me.sex == 1 && me.isPerson && !me.isReal) {
            handler.postDelayed(() -> showVerifyReminder(key, today), 1000L);
        }
    }


    @SuppressLint("RtlHardcoded")
    public final void showSafeModeDialog() {
        if (!isAlive()) {
            return;
        }
        Dialog dialog = new MessageDialog.Builder(this)
                .setCreateListener(d -> {
                    d.setCanceledOnTouchOutside(true);
                    d.setCancelable(true);
                    d.titleView.setText(2131886773);
                    d.closeButton.setVisibility(View.INVISIBLE);
                    d.positiveButton.setText(2131886203);
                    d.negativeButton.setVisibility(View.GONE);
                    d.messageView.setText(2131886238);
                    // The message text is aligned to the right edge.
                    d.messageView.setGravity(Gravity.RIGHT);
                })
                .setClickListener((d, result) -> d.dismiss())
                .build();
        dialog.show();
    }

    /**
     * Publishes the current playback position of the playing voice message once a second.
     */
    private static class ProgressUpdater implements Runnable {
        private final ChatActivity activity;
        private final MediaPlayer player;

        /**
         * Static, with an explicit activity reference, so each reposted runnable carries its own
         * player and activity.
         */
        private ProgressUpdater(ChatActivity a, MediaPlayer p) {
            activity = a;
            player = p;
        }

        @Override
        public void run() {
            // Stops rescheduling once the player is no longer playing or playbackData was cleared.
            // Otherwise it writes the position in milliseconds into the item's height field and
            // posts the same object again.
            if (player.isPlaying()) {
                MediaItem item = activity.playbackData.getValue();
                if (item != null) {
                    item.height = player.getCurrentPosition();
                    activity.playbackData.postValue(item);
                    activity.handler.postDelayed(this, 1000L);
                }
            }

        }
    }

}
