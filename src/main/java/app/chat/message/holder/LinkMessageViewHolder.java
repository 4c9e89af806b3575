package app.chat.message.holder;

import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.bean.AccountInfo;
import com.lorrelix.social.xjfad.ui.web.WebViewActivity;

import app.im.api.Conversation2;
import app.im.api.ImMessage;
import chat.message.MessageTypes;
import app.account.SensorsTracker;
import app.device.CommonUtils;

import org.jetbrains.annotations.NotNull;

public class LinkMessageViewHolder extends MediaMessageViewHolder {

    public final TextView titleText;
    public final TextView subtitleText;
    public final View linkContainer;

    public LinkMessageViewHolder(FragmentActivity activity, Conversation2 conversation, @NonNull View itemView) {
        super(activity, conversation, itemView);
        itemView.findViewById(R.id.link_message).setVisibility(View.VISIBLE);
        View linkView = itemView.findViewById(R.id.link_message);
        titleText = linkView.findViewById(R.id.title);
        subtitleText = linkView.findViewById(R.id.link);
        linkContainer = linkView;
        // setFlags replaces every paint flag with the underline flag alone, rather than adding it
        // to the ones already set.
        subtitleText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    public void bindContent(@NotNull ImMessage message, @NotNull AccountInfo senderInfo, @NotNull AccountInfo receiverInfo) {
        super.bindContent(message, senderInfo, receiverInfo);
        int msgType = MessageTypes.getNormalType(message);
        // Clearing first stops a recycled row from keeping the previous message's click target
        // when this message has no usable link.
        linkContainer.setOnClickListener(null);
        if (MessageTypes.isLinkMessage(msgType)) {
            // 普通链接
            String title = message.getString("link_title", "");
            String link = message.getString("link", "");
            titleText.setText(title);
            subtitleText.setText(link);
            if (!TextUtils.isEmpty(link)) {
                linkContainer.setOnClickListener(v -> openLink(link, title, v));
            }
            // The link is reported to analytics on every bind, even when it is empty, and not only
            // when it is tapped.
            SensorsTracker.getInstance().trackClickSawaMessage(link);
        } else if (MessageTypes.isType27(msgType)) {
            titleText.setText(message.getText());
            String content = message.getString("url_title", "");
            String link = message.getString("url", "");
            subtitleText.setText(content);
            // The listener is set even for an empty URL, and openUrl then does nothing but record
            // the tap.
            linkContainer.setOnClickListener(v -> openUrl(link, content, v));
        }
    }

    @SensorsDataInstrumented
    private void openLink(String link, String title, View view) {
        WebViewActivity.launch(activity, link, title);
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @SensorsDataInstrumented
    private void openUrl(String link, String title, View v) {
        if (!TextUtils.isEmpty(link)) {
            SensorsTracker.getInstance().trackClickSawaMessage(link);
            // Scheme links are dispatched inside the app, and any exception from handling them is
            // swallowed so a bad URI cannot crash the chat screen.
            if (link != null && link.startsWith("sawa://open")) {
                try {
                    SensorsTracker.getInstance().trackClickOfficialMessage(title);
                    CommonUtils.handleSchemeUri(activity, link);
                } catch (Exception e) {
                    //ignore
                }
            } else {
                WebViewActivity.launch(activity, link, title);
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }
}
