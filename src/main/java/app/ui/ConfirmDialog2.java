/*
 * Non-cancelable dialog with a title, text input, message and two buttons, configured entirely
 * through callbacks held by its Builder. The create callback runs once right after the views are
 * looked up, so it can fill in texts. The text callback runs on every edit of the input, and the
 * choice callback receives the dialog and a flag telling which button was pressed. Nothing here
 * dismisses the dialog, so closing it is left to those callbacks or the caller.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.R;

import app.listener.SimpleTextWatcher;
import app.ui.lifecycle.LifecycleDialog;
import app.ui.lifecycle.WeakBiConsumer;
import app.ui.lifecycle.WeakConsumer;

public class ConfirmDialog2 extends LifecycleDialog {

    public TextView titleView;
    public EditText input;
    public TextView messageView;
    public TextView cancelButton;
    public ImageView chooseButton;

    public ConfirmDialog2(Builder builder) {
        // The Builder's static accessors return raw types, so the accept calls below are
        // unchecked.
        super(Builder.getContext(builder));

        Window window = getWindow();

        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            // Asks for the soft keyboard to be shown when the window gets focus, since the dialog
            // is built around an input.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        // With these two settings neither the back key nor a touch outside closes the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Must come before setContentView, because requesting a window feature after content has
        // been added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(2131558491);

        titleView = findViewById(R.id.title);
        input = findViewById(R.id.edit);
        TextView inputTextView = findViewById(R.id.letter);
        messageView = findViewById(R.id.switch_text);
        cancelButton = findViewById(R.id.btn_ok);
        chooseButton = findViewById(R.id.btn_choose);

        // Runs after every view field is assigned, so the callback can use titleView, input,
        // messageView and both buttons.
        if (Builder.getCreateCallback(builder) != null) {
            Builder.getCreateCallback(builder).accept(this);
        }

        if (Builder.getTextCallback(builder) != null) {
            // Registered only when a text callback exists; the callback gets the whole dialog, not
            // the changed text, so it reads input itself.
            input.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Builder.getTextCallback(builder).accept(ConfirmDialog2.this);
                }
            });
        }

        // Without a choice callback neither button gets a click listener.
        if (Builder.getChoiceCallback(builder) != null) {
            chooseButton.setOnClickListener((view) -> onConfirmClick(builder, view));
            cancelButton.setOnClickListener((view) -> onCancelClick(builder, view));
        }
    }

    @SensorsDataInstrumented
    private void onConfirmClick(Builder builder, View view) {
        // The choose button reports false.
        Builder.getChoiceCallback(builder).accept(this, false);
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @SensorsDataInstrumented
    private void onCancelClick(Builder builder, View view) {
        // The button held in cancelButton, found by btn_ok, reports true.
        Builder.getChoiceCallback(builder).accept(this, true);
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    /**
     * All callbacks default to null and each is optional; create builds a new dialog from the
     * current settings each time it is called.
     */
    public static class Builder {
        public Context context;
        public WeakConsumer<ConfirmDialog2> createCallback;
        public WeakConsumer<ConfirmDialog2> textCallback;
        public WeakBiConsumer<ConfirmDialog2, Boolean> choiceCallback;

        public static WeakConsumer getCreateCallback(Builder builder) {
            return builder.createCallback;
        }

        public static WeakConsumer getTextCallback(Builder builder) {
            return builder.textCallback;
        }

        public static Context getContext(Builder builder) {
            return builder.context;
        }

        public static WeakBiConsumer getChoiceCallback(Builder builder) {
            return builder.choiceCallback;
        }

        public Builder(Context context) {
            this.context = context;
        }

        public ConfirmDialog2 create() {
            return new ConfirmDialog2(this);
        }

        public Builder setCreateCallback(WeakConsumer<ConfirmDialog2> callback) {
            createCallback = callback;
            return this;
        }

        public Builder setTextCallback(WeakConsumer<ConfirmDialog2> callback) {
            textCallback = callback;
            return this;
        }

        public Builder setChoiceCallback(WeakBiConsumer<ConfirmDialog2, Boolean> callback) {
            choiceCallback = callback;
            return this;
        }


    }
}
