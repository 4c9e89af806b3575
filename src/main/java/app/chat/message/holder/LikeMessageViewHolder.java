/*
 * Draws a profile card message: the receiver's name and age, a photo or a random default
 * background, a job line and a line of favorites parsed from the message's JSON "info_card", and
 * an optional voice clip. When the host is a ChatActivity, the holder watches the activity's
 * playing-media LiveData. onChanged lights the play button and fills the circular progress only
 * while the item playing is this card's pendingUri. Tapping the avatar opens the receiver's
 * profile, and tapping the voice button asks the activity to play pendingUri.
 */
package app.chat.message.holder;

import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.bean.AccountInfo;
import com.lorrelix.social.xjfad.ui.chat.ChatActivity;
import com.lorrelix.social.xjfad.ui.personal.PersonalHomeActivity;
import com.lorrelix.social.xjfad.widgets.CircleProgress;

import com.bumptech.glide.Glide;
import app.im.api.Conversation2;
import app.im.api.ImMessage;
import app.net.model.MediaItem;
import app.account.AccountManager;
import app.account.SensorsTracker;
import app.device.CommonUtils;
import app.device.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class LikeMessageViewHolder extends MediaMessageViewHolder implements Observer<MediaItem> {

    public final ImageView voiceButton;
    public final CircleProgress progressView;
    public final TextView nameText;
    public final TextView jobText;
    public final ImageView avatarView2;
    public final ImageView verifiedIcon;
    /**
     * Holds the parsed voice URL from the last bind that had one. onChanged compares against it,
     * and openChat plays it.
     */
    public Uri pendingUri;
    public final TextView tagText;

    public LikeMessageViewHolder(FragmentActivity activity, Conversation2 conversation, @NonNull View itemView) {
        super(activity, conversation, itemView);
        Log.d("LikeMessageViewHolder", "create view holder:" + hashCode());
        itemView.findViewById(R.id.card_message).setVisibility(View.VISIBLE);
        View infoView = itemView.findViewById(R.id.card_message);
        avatarView2 = infoView.findViewById(R.id.avatar2);
        voiceButton = infoView.findViewById(R.id.play_voice);
        progressView = infoView.findViewById(R.id.progress);
        verifiedIcon = infoView.findViewById(R.id.verified_icon);

        // The ring runs on a 0–100 scale with the second track fully drawn, so the white first
        // track fills over a faint white full ring as playback advances.
        progressView.setMax(100);
        progressView.setProgress(0);
        progressView.setSecondProgress(100);
        progressView.setProgressColor(0xFFFFFFFF);
        progressView.setSecondProgressColor(0x55FFFFFF);
        progressView.setStrokeWidth(DeviceUtils.dp2px(BaseApp.app, 4.0F));

        this.nameText = infoView.findViewById(R.id.name_age_text);
        this.jobText = infoView.findViewById(R.id.job);
        this.tagText = infoView.findViewById(R.id.tag);
    }

    @Override
    public void bindContent(@NotNull ImMessage message, @NotNull AccountInfo senderInfo, @NotNull AccountInfo receiverInfo) {
        super.bindContent(message, senderInfo, receiverInfo);
        // Age comes from CommonUtils.getAge on the receiver's birth value, and it is formatted
        // together with the nickname into one string resource.
        nameText.setText(BaseApp.app.getString(R.string._known_age, receiverInfo.nickname, CommonUtils.getAge(receiverInfo.born)));
        bindCardInfo(message.getString("info_card", null));
        // A value of 0 means no background has been chosen yet. The random drawable is written
        // back into the message so the same background comes back on every rebind instead of
        // changing as rows are recycled.
        int defaultRes = message.getInt("default_background_res_id", 0);
        if (defaultRes == 0) {
            defaultRes = CommonUtils.randomDrawableRes(receiverInfo.sex);
            message.putInt("default_background_res_id", defaultRes);
        }
        String voiceUrl = message.getString("top_voice_url", null);
        String uri = message.getString("photo", null);
        if (!TextUtils.isEmpty(uri)) {
            Glide.with(BaseApp.app)
                    .load(uri)
                    .placeholder(defaultRes)
                    .into(avatarView2);
        } else {
            avatarView2.setImageResource(defaultRes);
        }
        // The listener captures this bind's receiverInfo, so each rebind replaces it with the
        // current receiver.
        avatarView2.setOnClickListener(v -> openProfile(receiverInfo, v));
        boolean noVoice = TextUtils.isEmpty(voiceUrl);
        voiceButton.setVisibility(noVoice ? View.GONE : View.VISIBLE);
        progressView.setVisibility(noVoice ? View.GONE : View.VISIBLE);
        // With no voice URL the button and the ring are both GONE, and no observer or click
        // listener is set in this bind.
        if (!noVoice) {
            this.pendingUri = Uri.parse(voiceUrl);
            // The observer and the play click are only wired inside a ChatActivity. In any other
            // host the button shows but gets no listener from this bind.
            if (activity instanceof ChatActivity) {
                ((ChatActivity) activity).getPlayingData().observe(activity, this);
                voiceButton.setOnClickListener(v -> openChat((ChatActivity) activity, v));

            }
        }
        verifiedIcon.setVisibility(receiverInfo.isAuthenticated() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onChanged(MediaItem mediaItem) {
        if (mediaItem != null && mediaItem.uri.equals(this.pendingUri)) {
            voiceButton.setSelected(true);
            // The code treats height as the position and width as the length. For example, height
            // 3000 and width 10000 give 3000*100/10000.1, which is about 29.99 and truncates to
            // 29. The 0.1 stops a zero width from dividing by zero.
            int progress = (int) (mediaItem.height * 100.0F / (mediaItem.width + 0.1F));
            progressView.setProgress(progress);
        } else {
            voiceButton.setSelected(false);
            progressView.setProgress(0);
        }
    }

    /**
     * Exceptions steer the layout here. Any failure while reading the job hides the job line, and
     * any failure while reading favorites falls through and hides the tag line. Only the favorites
     * success path returns early, so every other path ends with the tag hidden.
     */
    public final void bindCardInfo(String cardInfo) {
        if (cardInfo != null) {
            JSONObject obj;
            try {
                obj = new JSONObject(cardInfo);
            } catch (Exception e) {
                // Malformed JSON becomes an empty object. The lookups below then throw, and both
                // lines end up hidden.
                obj = new JSONObject();
            }
            try {
                String jobTitle = obj.getString("job");
                if (TextUtils.isEmpty(jobTitle)) {
                    // An empty job string is treated the same as a missing one, so the line is
                    // hidden.
                    throw new IllegalArgumentException();
                }
                highlightKeyword(jobText, jobTitle);
                jobText.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                jobText.setVisibility(View.GONE);
            }
            try {
                JSONArray favorites = obj.getJSONArray("favorite");
                JSONObject item = favorites.getJSONObject(0);
                String favoriteType = item.getString("type");
                // The first favorite's type is saved per user and conversation before the checks
                // below. An empty type is therefore still stored even though the tag is then
                // hidden.
                CommonUtils.setPrefString(AccountManager.getInstance().getUserId() + "_save_favorite_type_" + conversation.getId(), favoriteType);
                JSONArray values = item.getJSONArray("values");
                int count = values.length();
                // A missing type or an empty values array gives up on the tag. Only the first
                // entry of "favorite" is ever read.
                if (TextUtils.isEmpty(favoriteType) || count <= 0) {
                    throw new IllegalStateException();
                }
                List<String> valueList = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    valueList.add(values.getString(i));
                }
                // bindFavorites throws for an unknown type. That exception lands in the catch
                // below, so the tag stays hidden.
                bindFavorites(tagText, favoriteType, valueList);
                tagText.setVisibility(View.VISIBLE);
                return;
            } catch (Exception e) {
                // ignore
            }
        } else {
            jobText.setVisibility(View.GONE);
        }
        tagText.setVisibility(View.GONE);
    }

    /**
     * Matches the type case-insensitively against four known categories, each with its own label
     * and color, and builds a sentence from at most the first three values. For example, "Music"
     * with five values uses the three-item string with values 0–2, and only the label is colored.
     */
    public final void bindFavorites(TextView v, String type, List<String> values) {
        String typeText = null;
        int typeColor = Color.TRANSPARENT;
        switch (type.toLowerCase()) {
            case "movie":
                typeText = BaseApp.app.getString(R.string.your_favorite_movie);
                typeColor = 0xFFFF65AA;
                break;
            case "music":
                typeText = BaseApp.app.getString(R.string.your_favorite_music);
                typeColor = 0xFF7D7BF7;
                break;
            case "animal":
                typeText = BaseApp.app.getString(R.string.your_favorite_animal);
                typeColor = 0xFFFCC55D;
                break;
            case "sport":
                typeText = BaseApp.app.getString(R.string.your_favorite_sport);
                typeColor = 0xFF0AE3DF;
                break;
        }
        if (typeText == null) {
            // An unknown type leaves typeText null. Throwing here tells bindCardInfo to hide the
            // tag line.
            throw new IllegalStateException();
        }
        String text;
        if (values.size() > 2) {
            text = BaseApp.app.getString(R.string.you_favorite_item_3, typeText, values.get(0), values.get(1), values.get(2));
        } else if (values.size() > 1) {
            text = BaseApp.app.getString(R.string.you_favorite_item_2_v2, typeText, values.get(0), values.get(1));
        } else {
            text = BaseApp.app.getString(R.string.you_favorite_item_1_v2, typeText, values.get(0));
        }

        SpannableString span = new SpannableString(text);
        // The colored range is found by searching the finished sentence for the label, so the
        // color lands on wherever the resource placed it.
        int index = text.indexOf(typeText);
        span.setSpan(new ForegroundColorSpan(typeColor), index, index + typeText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        v.setText(span);
    }

    /**
     * Colors the job title inside the localized sentence. If the title cannot be found in the
     * formatted result, start is -1 and the plain string is shown with no span.
     */
    public final void highlightKeyword(TextView textView, String jobTitle) {
        String result = BaseApp.app.getString(R.string._you_have_a_job, jobTitle);
        final int start = result.indexOf(jobTitle);
        final int end = start + jobTitle.length();
        if (start != -1) {
            SpannableString span = new SpannableString(result);
            span.setSpan(new ForegroundColorSpan(0xFF54A4F8), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            textView.setText(span);
        } else {
            textView.setText(result);
        }
    }

    @SensorsDataInstrumented
    private void openChat(ChatActivity activity, View v) {
        // Playback passes null for the message, so no message is attached to this request.
        activity.playVoice(pendingUri, null);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @SensorsDataInstrumented
    private void openProfile(AccountInfo user, View v) {
        // The click is reported to analytics before the profile screen opens for the receiver's
        // uid.
        SensorsTracker.getInstance().trackSelfIntroductionClick(user.getUid());
        PersonalHomeActivity.start(activity, user.getUid());
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }
}
