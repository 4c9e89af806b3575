/*
 * Builds the account ("mine") screen: avatar, nickname and id, plus links to password change,
 * verification, feedback, customer service, a personal page, an attraction page and logout.
 * Account data arrives through AccountManager's LiveData, and each update refills the views and
 * rechecks the customer-service badge. initViews registers a conversation listener and a message
 * listener for one fixed customer-service conversation, both feeding refreshMessageBadge, and
 * onDestroyView removes them. For accounts whose sex is not 1 it also shows the attraction entry,
 * with a red dot kept in preferences, and a rank prompt once the level fetch reports a zero count.
 */
package app.ui.mine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.bean.AccountInfo;
import com.lorrelix.social.xjfad.im.ConversationDispatcher;
import com.lorrelix.social.xjfad.im.IM;
import com.lorrelix.social.xjfad.ui.custom.CustomChatActivity;
import com.lorrelix.social.xjfad.ui.feedback.FeedbackActivity;
import com.lorrelix.social.xjfad.ui.level.UserAttractionActivity;
import com.lorrelix.social.xjfad.ui.login.LoginActivity;
import com.lorrelix.social.xjfad.ui.login.ModifyPasswordActivity;
import com.lorrelix.social.xjfad.ui.personal.PersonalHomeActivity;
import com.lorrelix.social.xjfad.ui.real.RealVerifyActivity;

import app.account.AccountManager;
import app.account.SensorsTracker;
import app.device.CommonUtils;
import app.downtime.ApiRequests;
import app.im.api.Conversation2;
import app.im.api.ImMessage;
import app.net.model.UserLevelInfo;
import app.ui.lifecycle.LifecycleFragment;
import app.ui.lifecycle.WeakBiConsumer;
import chat.message.MessageDispatcher;

import com.bumptech.glide.Glide;

import java.util.Locale;

/**
 * "我的" 页面
 */
public class MinePageFragment extends LifecycleFragment implements View.OnClickListener {

    public ImageView avatarImage;
    public TextView nicknameText;
    public TextView userIdText;
    /**
     * Last non-null account bound; onClick reads it to open the personal page.
     */
    public AccountInfo accountInfo;

    public ImageView mineRedDot;
    public TextView promptText;
    public ImageView messageRedDot;
    public TextView messageBadge;

    public TextView customerServiceText;

    /**
     * One fixed conversation id used for the badge, the message listener, opening the chat and
     * marking it read.
     */
    private static final int CUSTOMER_SERVICE_CONV_ID = 6387228;
    public ConversationDispatcher.ListenerAdapter conversationListener;
    public MessageDispatcher.MessageCallback messageListener;

    public static MinePageFragment newInstance() {
        return new MinePageFragment();
    }

    /**
     * 获取红点的Key
     */
    public final String getRedDotKey() {
        // The key includes the user id, so each account on the device keeps its own "already
        // clicked" flag.
        return AccountManager.getInstance().getUserId() + "_mine_page_attr_red_key";
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine_page, container, false);
        initViews(view);
        //绑定数据
        AccountManager.getInstance().getAccountLiveData().observe(getViewLifecycleOwner(), this::bindAccountInfo);
        return view;
    }

    public final void initViews(View root) {
        TextView modifyPwdText = root.findViewById(R.id.txt_modify_pwd);//修改密码
        avatarImage = root.findViewById(R.id.icon);//头像
        nicknameText = root.findViewById(R.id.txt_nickname);//昵称
        userIdText = root.findViewById(R.id.txt_user_id);//用户Id
        View userAttractionText = root.findViewById(R.id.txt_user_attraction_layout);
        mineRedDot = root.findViewById(R.id.iv_mine_reddot);
        promptText = root.findViewById(R.id.tv_prompt_text);
        //性别不为1时才显示"User Attraction" item
        AccountInfo accountInfo = AccountManager.getInstance().getAccountLiveData().getValue();
        // Reads the account only once, at view creation: if it is null then, the attraction entry
        // gets no click listener and its red dot is not updated, even if an account arrives later.
        if (accountInfo != null && accountInfo.sex != 1) {
            userAttractionText.setOnClickListener(this);
            userAttractionText.setVisibility(View.VISIBLE);
            //更新红点
            updateRedDot();
        }

        View goPersonalHomePage = root.findViewById(R.id.txt_go_personal_home_page);
        goPersonalHomePage.setOnClickListener(this);

        View realVerify = root.findViewById(R.id.txt_real_verify);//实名认证
        customerServiceText = root.findViewById(R.id.txt_customer_service);//客户联系
        messageRedDot = root.findViewById(R.id.message_reddot);
        messageBadge = root.findViewById(R.id.message_badge);
        TextView feedback = root.findViewById(R.id.txt_feeback);//建议反馈
        TextView logout = root.findViewById(R.id.txt_logout);//退出登录
        realVerify.setOnClickListener(this);
        modifyPwdText.setOnClickListener(this);
        customerServiceText.setOnClickListener(this);
        feedback.setOnClickListener(this);
        logout.setOnClickListener(this);
        // Only onItemUpdated is overridden, so other conversation events leave the badge as it is.
        conversationListener = new ConversationDispatcher.ListenerAdapter() {
            @Override
            public void onItemUpdated(int index, @NonNull Conversation2 conv) {
                MinePageFragment.this.onConversationChanged();
            }
        };
        // Both listeners registered here are removed in onDestroyView, keeping one registration
        // per created view.
        IM.getInstance(BaseApp.context).getDispatcher().addListener(conversationListener);
        messageListener = this::onMessageChanged;
        IM.getInstance(BaseApp.context).getMessageStore()
                .addReceiveListener(CUSTOMER_SERVICE_CONV_ID, messageListener);
    }

    private void onConversationChanged() {
        refreshMessageBadge();
    }

    private void onMessageChanged(ImMessage msg) {
        refreshMessageBadge();
    }

    public final void refreshMessageBadge() {
        AccountInfo info = AccountManager.getInstance().getAccountLiveData().getValue();
        Conversation2 conv = IM.getInstance(BaseApp.context).getDispatcher()
                .getConversation(CUSTOMER_SERVICE_CONV_ID);
        // Both badge views show only when the account has VIP, the customer-service conversation
        // exists and its unread count is above zero; otherwise both are hidden.
        boolean show = info != null && info.hasVip && conv != null
                && IM.getInstance(BaseApp.context).getUnreadCount(conv.getId()) > 0;
        messageRedDot.setVisibility(show ? View.VISIBLE : View.GONE);
        messageBadge.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Puts the rank into the rank_desc_text string and colours the first place its digits occur.
     * With rank 12 the text is searched for "12", and those two characters turn main_red.
     */
    public final void setUnreadText(int rank) {
        String shownTxt = getString(R.string.rank_desc_text, rank);
        // Formatted with the default locale so its digits are meant to match the number written
        // into shownTxt.
        String localQueueKey = String.format(Locale.getDefault(), "%d", rank);
        // indexOf finds the first match, so digits that also occur earlier in the string get the
        // colour instead of the rank.
        int startIndex = shownTxt.indexOf(localQueueKey);
        int endIndex = startIndex + localQueueKey.length();
        // When the digits are not found, the text is shown with no colour.
        if (startIndex != -1) {
            SpannableString spannableString = new SpannableString(shownTxt);
            int colorCode = ContextCompat.getColor(BaseApp.context, R.color.main_red);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(colorCode);
            spannableString.setSpan(colorSpan, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            promptText.setText(spannableString);
        } else {
            promptText.setText(shownTxt);
        }
        promptText.setVisibility(View.VISIBLE);
    }

    /**
     * 将账户信息填充至UI控件
     */
    public final void bindAccountInfo(AccountInfo accountInfo) {
        // A null account is ignored, so the screen and the stored accountInfo keep their previous
        // values.
        if (accountInfo == null) {
            return;
        }
        this.accountInfo = accountInfo;
        //填充数据
        nicknameText.setText(accountInfo.nickname);
        // Locale.ENGLISH keeps the id in ASCII digits whatever the device language.
        userIdText.setText(String.format(Locale.ENGLISH, "%d", accountInfo.displayUid));
        Glide.with(BaseApp.context)
                .load(accountInfo.icon)
                .placeholder(CommonUtils.getDefaultIconRes())
                .into(avatarImage);
        observeUnread(accountInfo);
        // The customer-service entry is shown only for VIP accounts, matching the badge rule.
        customerServiceText.setVisibility(accountInfo.hasVip ? View.VISIBLE : View.GONE);
        refreshMessageBadge();
    }

    public final void observeUnread(AccountInfo info) {
        if (info.sex != 1) {
            // The fetch reports back through a WeakBiConsumer with an Integer count and a
            // UserLevelInfo.
            ApiRequests.UserApi.fetchUserDetail(add((WeakBiConsumer<Integer, UserLevelInfo>) (obj, levelInfo) -> {
                this.onUnreadCountChanged(obj, levelInfo);
            }));
        }
    }

    private void onUnreadCountChanged(Integer unCount, UserLevelInfo lvInfo) {
        // Returns early when isAlive() is false, so late results touch no views.
        if (!isAlive()) {
            return;
        }
        // Unboxing the Integer throws if the count arrives as null.
        int unRedCount = unCount;
        // The rank prompt is set only when the count is exactly 0 and level info is present;
        // otherwise the prompt is left as it was.
        if (unRedCount == 0 && lvInfo != null) {
            setUnreadText(lvInfo.rank);
        }
    }

    /**
     * 更新红点
     */
    public final void updateRedDot() {
        // Login type 1 always hides the dot; other types show it until the attraction entry has
        // been clicked once.
        if (AccountManager.getInstance().getLoginType() != 1) {
            //是否点击过
            boolean clicked = CommonUtils.getPrefBoolean(getRedDotKey(), false);
            mineRedDot.setVisibility(clicked ? View.GONE : View.VISIBLE);
        } else {
            mineRedDot.setVisibility(View.GONE);
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        int viewId = v.getId();
        Activity activity = getActivity();
        // Every branch checks activity for null, since getActivity returns null while the fragment
        // is detached.
        switch (viewId) {
            case R.id.txt_modify_pwd://修改密码
                if (activity != null) {
                    Intent intent = new Intent(activity, ModifyPasswordActivity.class);
                    activity.startActivity(intent);
                }
                break;
            case R.id.txt_customer_service://用户服务
                if (activity != null) {
                    CustomChatActivity.start(activity, CUSTOMER_SERVICE_CONV_ID);
                    // The conversation is marked read as soon as the chat is opened, clearing the
                    // unread count the badge depends on.
                    IM.getInstance(BaseApp.context).markConversationRead(CUSTOMER_SERVICE_CONV_ID);
                }
                break;
            case R.id.txt_feeback://建议反馈
                if (activity != null) {
                    Intent intent = new Intent(activity, FeedbackActivity.class);
                    activity.startActivity(intent);
                }
                break;
            case R.id.txt_real_verify://用户认证
                if (activity != null) {
                    RealVerifyActivity.launchVerify(activity);
                }
                break;
            case R.id.txt_logout://退出登录
                // Navigation happens only when logout() returns true: then the login screen opens
                // with a transition and the host activity finishes.
                if (activity != null && AccountManager.getInstance().logout()) {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.anim_subpage_start_transition,
                            R.anim.anim_subpage_end_transition);
                    activity.finish();
                }
                break;
            case R.id.txt_user_attraction_layout: //用户魅力
                if (activity != null) {
                    //跑埋点
                    SensorsTracker.getInstance().trackCharmPage();
                    Intent intent = new Intent(activity, UserAttractionActivity.class);
                    // After opening the page the clicked flag is saved and the dot refreshed, so
                    // it stays hidden on later visits.
                    startActivity(intent);
                    CommonUtils.setPrefBoolean(getRedDotKey(), true);
                    updateRedDot();
                }
                break;
            case R.id.txt_go_personal_home_page://个人主页
                if (activity != null && accountInfo != null) {
                    PersonalHomeActivity.start(activity, accountInfo.getUid());
                }
                break;
            default:
                break;
        }
        // The analytics click report runs for every click, including ids handled by no case.
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here matches the registration in initViews, so these listeners stop
        // calling into this fragment's views once they are gone.
        IM.getInstance(BaseApp.context).getDispatcher().removeListener(conversationListener);
        IM.getInstance(BaseApp.context).getMessageStore().removeListener(messageListener);
    }
}
