/*
 * Builds a non-cancelable, untitled message dialog on a transparent window through its Builder,
 * which carries the activity and two optional weak listeners. The create listener runs at the end
 * of construction, once the title, subtitle, message and button views are found, so it can set
 * them up. The click listener then gets a numeric code for each tap on the close, positive or
 * negative view. The dialog never dismisses itself on a click.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.R;

import app.ui.lifecycle.LifecycleDialog;
import app.ui.lifecycle.WeakBiConsumer;
import app.ui.lifecycle.WeakConsumer;

public class MessageDialog extends LifecycleDialog implements View.OnClickListener {

    public TextView titleView;
    public TextView subtitleView;
    public ImageView closeButton;
    public TextView messageView;
    public TextView positiveButton;
    public TextView negativeButton;
    /**
     * Set after the create listener has run; when it is null, taps are only tracked.
     */
    public final WeakBiConsumer<MessageDialog, Integer> clickListener;

    public MessageDialog(@NonNull Context context, Builder builder) {
        super(context);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window win = getWindow();
        if (win != null) {
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Requested before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(2131558486);
        titleView = findViewById(R.id.title);
        closeButton = findViewById(R.id.close);
        messageView = findViewById(R.id.message);
        positiveButton = findViewById(R.id.positive_button);
        negativeButton = findViewById(R.id.negative_button);
        ProgressBar progressBar = findViewById(2131362422);
        subtitleView = findViewById(R.id.hint);
        closeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        // Runs while the constructor is still going, so it sees the views but clickListener is
        // still unset.
        WeakConsumer<MessageDialog> createListener = Builder.getCreateListener(builder);
        if (createListener != null) {
            createListener.accept(this);
        }
        clickListener = Builder.getClickListener(builder);
    }

    /**
     * Clicks from any other view reaching this listener get no callback but are still tracked.
     */
    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // 回调的按钮编号：1 确定，2 取消，3 关闭
        switch (v.getId()) {
            case R.id.close:
                if (clickListener != null) {
                    clickListener.accept(this, 3);
                }
                break;
            case R.id.positive_button:
                if (clickListener != null) {
                    clickListener.accept(this, 1);
                }
                break;
            case R.id.negative_button:
                if (clickListener != null) {
                    clickListener.accept(this, 2);
                }
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Collects the activity and listeners; build() passes the builder itself to the constructor,
     * which reads the listeners through the static getters.
     */
    public static class Builder {

        public Activity activity;
        public WeakBiConsumer<MessageDialog, Integer> clickListener;
        public WeakConsumer<MessageDialog> createListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public static WeakConsumer getCreateListener(Builder builder) {
            return builder.createListener;
        }

        public static WeakBiConsumer getClickListener(Builder builder) {
            return builder.clickListener;
        }

        public Builder setCreateListener(WeakConsumer<MessageDialog> createListener) {
            this.createListener = createListener;
            return this;
        }

        /**
         * Each call makes a new dialog, so one builder can produce several dialogs that share the
         * same listeners.
         */
        public MessageDialog build() {
            return new MessageDialog(activity, this);
        }

        public Builder setClickListener(WeakBiConsumer<MessageDialog, Integer> clickListener) {
            this.clickListener = clickListener;
            return this;
        }
    }
}
