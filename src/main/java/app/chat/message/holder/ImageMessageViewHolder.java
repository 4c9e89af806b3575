/*
 * Renders a chat row that shows a picture: either a photo, sized into a landscape or portrait
 * frame from its width and height, or an emoji or gif image loaded from a URL into a fixed square
 * frame. bindContent starts a Glide load, and the load callbacks set the image view's tag to true
 * or false. onClick reads that tag to either reload after a failed load or open
 * PictureViewActivity. Upload progress arrives through the inherited transfer observer, and this
 * class shows it in its own progress overlay instead of the base progress bar. Load times of
 * received photos are reported as an analytics event.
 */
package app.chat.message.holder;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.fadfad.im.Direct;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.bean.AccountInfo;
import com.lorrelix.social.xjfad.ui.chat.PictureViewActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import app.im.api.Conversation2;
import app.im.api.ImageMessage2;
import app.im.api.ImMessage;
import app.im.api.MessageStatus;
import app.account.AccountManager;
import app.account.SensorsTracker;
import app.device.CommonUtils;
import app.device.DeviceUtils;
import chat.message.MessageTypes;

import java.io.File;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * The adapter creates this holder for the image, type13 and type31 view types, which are the only
 * types bindContent accepts.
 */
public class ImageMessageViewHolder extends MediaMessageViewHolder {
    public final ImageView imageView;
    public final View imageFrame;
    public final View progressLayout2;
    public TextView progressText2;
    /**
     * The last message passed to bindContent. It is null until the first bind, and until then a
     * click is only tracked.
     */
    public ImMessage currentMessage;
    public final ImageView lockIcon;


    /**
     * Makes the image group inside the shared item layout visible, then looks up every image view
     * inside that group rather than in the whole row.
     */
    public ImageMessageViewHolder(FragmentActivity activity, Conversation2 conversation, @NonNull View itemView) {
        super(activity, conversation, itemView);
        itemView.findViewById(2131362608).setVisibility(View.VISIBLE);
        View group = itemView.findViewById(2131362608);
        imageView = group.findViewById(com.lorrelix.social.xjfad.R.id.image);
        imageFrame = group.findViewById(2131362172);
        lockIcon = group.findViewById(2131362490);
        // Only the frame opens the viewer; onClick matches the clicked view against this same id.
        imageFrame.setOnClickListener(this);
        this.progressLayout2 = group.findViewById(2131362420);
        // The progress overlay is optional in the layout, so progressText2 stays null when the
        // overlay is absent.
        if (this.progressLayout2 != null) {
            this.progressText2 = this.progressLayout2.findViewById(2131362426);
        }
    }

    @Override
    public void bindContent(@NotNull ImMessage message, @NotNull AccountInfo sender, @NotNull AccountInfo receiver) {
        super.bindContent(message, sender, receiver);
        this.currentMessage = message;

        // The adapter uses the same normalized value as the view type and picks this holder from
        // it, so for holders the adapter creates, the type check here matches.
        int displayType = MessageTypes.getNormalType(message);
        if (MessageTypes.isImageType(displayType)
                || MessageTypes.isType13(displayType)
                || MessageTypes.isType31(displayType)) {
            Context context = itemView.getContext();
            // Clears the load-result tag. Null means the load has not finished, and a click then
            // opens the viewer instead of reloading.
            this.imageView.setTag(null);
            if (MessageTypes.isImageType(displayType)) { // image
                ImageMessage2 imageMessage = (ImageMessage2) message;
                // Width and height stored on the message take precedence; the ImageMessage2
                // getters are only the fallback.
                int width = message.getInt("width", imageMessage.getWidth());
                int height = message.getInt("height", imageMessage.getHeight());
                final int limitSize = 64;
                final int maxSize = 114;
                // The long side of the frame gets 114dp and the short side 64dp. An 800x600 image
                // gives a frame 114dp wide and 64dp tall, while 600x800 or a square 500x500 gives
                // 64dp wide and 114dp tall, because ties are treated as portrait.
                int vSize = DeviceUtils.dp2px(context, width > height ? maxSize : limitSize);
                int hSize = DeviceUtils.dp2px(context, width <= height ? maxSize : limitSize);
                setImageSize(vSize, hSize);

                // Removes the background and padding that the gif branch sets, so a photo fills
                // the frame edge to edge.
                this.imageView.setBackgroundResource(0);
                this.imageView.setPadding(0, 0, 0, 0);
                Uri originalUri = imageMessage.getOriginalUri();
                if (originalUri == Uri.EMPTY) {
                    originalUri = imageMessage.getOriginalUri();
                }
                // Start time of the load event; the end time is read inside logLoadEvent when a
                // Glide callback fires.
                long startTime = System.currentTimeMillis();
                // The error placeholder uses the same orientation test as the frame size. Each
                // callback calls super first so Glide still sets the drawable, then records the
                // outcome.
                Glide.with(context).load(originalUri)
                        .error(width > height ? 2131231269 : 2131231270)
                        .into(new DrawableImageViewTarget(this.imageView) {
                            @Override
                            public void onLoadFailed(@Nullable Drawable resource) {
                                super.onLoadFailed(resource);
                                // A failure is reported as result -1 with an error text, and a
                                // success as 0 with null. A false tag makes the next tap on the
                                // frame reload the image.
                                reportLoadResult(ImageMessageViewHolder.this, message, startTime, -1, "load failed");
                                getImageView(ImageMessageViewHolder.this).setTag(false);
                            }

                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> glideAnimation) {
                                super.onResourceReady(resource, glideAnimation);
                                reportLoadResult(ImageMessageViewHolder.this, message, startTime, 0, null);
                                getImageView(ImageMessageViewHolder.this).setTag(true);
                            }
                        });

            } else if (MessageTypes.isType13(displayType) || MessageTypes.isType31(displayType)) { // gif

                // Gif and emoji messages use a square frame sized from a dimension resource, with
                // 8dp of padding inside a background drawable.
                int size = (int) BaseApp.context.getResources().getDimension(2131165344);
                setImageSize(size, size);

                this.imageView.setBackgroundResource(2131230946);
                int padding = DeviceUtils.dp2px(BaseApp.context, 8);
                this.imageView.setPadding(padding, padding, padding, padding);

                String emojiUrl = MessageTypes.getEmojiUrl(message);
                // Uri.parse throws on null, so getEmojiUrl has to return a string for these types.
                Uri uri = Uri.parse(emojiUrl);
                Glide.with(context).load(uri)
                        .error(2131231246)
                        .into(new DrawableImageViewTarget(this.imageView) {
                            @Override
                            public void onLoadFailed(@Nullable Drawable resource) {
                                super.onLoadFailed(resource);
                                // Gif loads only set the tag; they are not reported as load
                                // events.
                                getImageView(ImageMessageViewHolder.this).setTag(false);
                            }

                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> glideAnimation) {
                                super.onResourceReady(resource, glideAnimation);
                                getImageView(ImageMessageViewHolder.this).setTag(true);
                            }
                        });
                // The lock icon is shown for special-payload messages, the same messages for which
                // the adapter's bind sets FLAG_SECURE on the window.
                this.lockIcon.setVisibility(MessageTypes.isSpecialPayload(message) ? View.VISIBLE : View.GONE);
            }
        } else {
            throw new IllegalStateException("ImageMessageViewHolder can't use non image or (safe mode)gif type msg");
        }
    }

    /**
     * Static accessor that the anonymous Glide targets use to reach this holder's image view.
     */
    public static ImageView getImageView(ImageMessageViewHolder imageMessageViewHolder) {
        return imageMessageViewHolder.imageView;
    }

    /**
     * super.onClick handles avatar taps first. The rest of the method acts only on the image
     * frame, and each return path calls trackViewOnClick before it leaves.
     */
    @Override
    @SensorsDataInstrumented
    public void onClick(View view) {
        super.onClick(view);
        ImMessage currentMessage = this.currentMessage;
        if (currentMessage == null) {
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
            return;
        }
        int signedType = MessageTypes.getNormalType(currentMessage);
        // Photos open their preview URI. Every other type opens the emoji URL, parsed the same way
        // as in bindContent.
        Uri uri = MessageTypes.isImageType(signedType)
                ? ((ImageMessage2) currentMessage).getPreviewUri() : Uri.parse(MessageTypes.getEmojiUrl(currentMessage));
        if (view.getId() == 2131362172 && null != uri) {
            // A local file that no longer exists shows a toast instead of opening the viewer. A
            // null path skips this check, and file URIs never reach the tag check below.
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                final String path = uri.getPath();
                if (path != null && !(new File(path).exists())) {
                    DeviceUtils.showLongToast(BaseApp.context, 2131886620);
                    SensorsDataAutoTrackHelper.trackViewOnClick(view);
                    return;
                }
            } else if (this.imageView.getTag() instanceof Boolean) {
                Boolean targetTag = (Boolean) this.imageView.getTag();
                if (!targetTag) {
                    // 加载失败时点击重新加载
                    bindContent(currentMessage, this.senderInfo, this.receiverInfo);
                    SensorsDataAutoTrackHelper.trackViewOnClick(view);
                    return;
                }
            }

            // Passes the viewer the direction flag, message id, channel name, uuid and the chosen
            // URI as a string.
            PictureViewActivity.start(this.activity, false, true,
                    currentMessage.getDirection() == Direct.RECEIVE,
                    currentMessage.getId(), currentMessage.getChannel().name(),
                    currentMessage.getUuid(), uri.toString());

            // The photo click is tracked with the other party's uid and the value 1, and only when
            // receiverInfo is already set.
            if (receiverInfo != null)
                SensorsTracker.getInstance().trackPhotoClick(receiverInfo.getUid(), 1);

        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    /**
     * Overridden so the base bar and text stay hidden; this layout shows progress in
     * progressLayout2 instead.
     */
    @Override
    public void showProgress(ProgressBar progressBar, TextView progressText1, int percent) {
        progressBar.setVisibility(View.GONE);
        progressText1.setVisibility(View.GONE);
    }

    /**
     * super runs first: for Progress it makes the base container visible and calls the
     * showProgress override above, which hides the base views. The overlay then shows the
     * percentage, for example 42 as "42%"; Locale.ENGLISH keeps the digits ASCII. Any other status
     * hides the overlay.
     */
    @Override
    public void onTransferStateChanged(MessageStatus status) {
        super.onTransferStateChanged(status);
        if (status instanceof MessageStatus.Progress) {
            this.progressLayout2.setVisibility(View.VISIBLE);
            int percent = ((MessageStatus.Progress) status).getProgress();
            this.progressText2.setText(String.format(Locale.ENGLISH, "%d%%", percent));
        } else {
            this.progressLayout2.setVisibility(View.GONE);
        }
    }

    /**
     * Static bridge that lets the anonymous Glide targets call logLoadEvent.
     */
    public static void reportLoadResult(ImageMessageViewHolder holder, ImMessage msg, long startTime, int result, String error) {
        holder.logLoadEvent(msg, startTime, result, error);
    }

    /**
     * Only received messages are reported. start is taken when the load begins and the end time
     * when the callback fires, so their difference is the load duration; result is 0 or -1. Any
     * exception while building or sending the event is swallowed, so a failed report does not
     * disturb binding.
     */
    public final void logLoadEvent(ImMessage msg, long start, int result, String error) {
        if (msg.getDirection() == Direct.RECEIVE) {
            try {
                JSONObject properties = new JSONObject();
                properties.put("im_send_id2", msg.getId());
                properties.put("im_receive_id", AccountManager.getInstance().getUserId());
                properties.put("im_msg_type", msg.getMsgType().name());
                properties.put("im_msg_id", msg.getUuid());
                properties.put("im_network", CommonUtils.getNetworkType2(BaseApp.context));
                properties.put("im_start_ts", start);
                properties.put("im_end_ts", System.currentTimeMillis());
                properties.put("im_result", result);
                properties.put("im_channel", msg.getChannel().name());
                // org.json removes a key when put receives null, so success events have no
                // im_error field.
                properties.put("im_error", error);

                SensorsTracker.getInstance().trackEvent("load_thumb_consume", properties);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Values are pixels. The cast requires imageFrame's parent to be a ConstraintLayout and throws
     * otherwise.
     */
    public final void setImageSize(int width, int height) {
        ViewGroup.MarginLayoutParams lps = (ConstraintLayout.LayoutParams) imageFrame.getLayoutParams();
        lps.width = width;
        lps.height = height;
        imageFrame.setLayoutParams(lps);
    }
}
