/*
 * Non-cancelable text-input dialog built from a Builder that supplies title, message, initial
 * text, button labels, line and length limits, and two DialogInterface listeners. The constructor
 * fills the views, applies the limits, then keeps the button state in step with the text through
 * updateButtons, called once at the start and after every edit. Each button either calls its
 * listener, which then decides whether to dismiss, or dismisses when no listener is set. The
 * keyboard is requested as soon as the dialog is built, and getInputText returns the current text.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.R;

import app.listener.SimpleTextWatcher;
import app.ui.lifecycle.LifecycleDialog;

public class InputDialog extends LifecycleDialog {
    public EditText editText;

    public InputDialog(Builder builder) {
        super(Builder.getContext(builder));

        Window window = getWindow();

        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // Placed before setContentView, because window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(2131558488);

        editText = findViewById(R.id.edit);
        TextView title = findViewById(R.id.title);
        TextView ok = findViewById(R.id.btn_ok);
        TextView cancel = findViewById(R.id.btn_cancel);
        TextView btnTv = findViewById(R.id.switch_text);
        TextView message = findViewById(R.id.message);

        // A null title or message hides its view, while an empty string still shows it blank; the
        // initial text and the two button labels below are applied only when non-empty, leaving
        // the layout's text otherwise.
        if (Builder.getTitle(builder) == null) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(Builder.getTitle(builder));
        }

        if (Builder.getMessageText(builder) == null) {
            message.setVisibility(View.GONE);
        } else {
            message.setText(Builder.getMessageText(builder));
        }

        if (!TextUtils.isEmpty(Builder.getInputText(builder))) {
            editText.setText(Builder.getInputText(builder));
        }

        // inputHint becomes the label of the ok button, not the EditText hint.
        if (!TextUtils.isEmpty(Builder.getInputHint(builder))) {
            ok.setText(Builder.getInputHint(builder));
        }

        // message becomes the label of the cancel button; the message view shows messageText
        // instead.
        if (!TextUtils.isEmpty(Builder.getMessage(builder))) {
            cancel.setText(Builder.getMessage(builder));
        }

        // A nonzero maxLines fixes the field to exactly that many lines with an end ellipsis; the
        // builder default is 1, and 0 leaves the layout's line settings.
        if (Builder.getMaxLines(builder) != 0) {
            editText.setEllipsize(TextUtils.TruncateAt.END);
            editText.setLines(Builder.getMaxLines(builder));
        }

        if (Builder.getMaxLength(builder) != 0) {
            // Replaces any filters from the layout with a single length limit; the default is 100,
            // and 0 skips this so no limit is added here.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Builder.getMaxLength(builder))});
        }

        // Called once before the watcher is added so the starting state, including preset input
        // text, shows at once.
        updateButtons(builder, btnTv, ok);

        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateButtons(builder, btnTv, ok);
            }
        });

        ok.setOnClickListener((view) -> onPositiveClick(builder, view));
        cancel.setOnClickListener((view) -> onNegativeClick(builder, view));

        InputMethodManager manager = (InputMethodManager) Builder.getContext(builder).getSystemService(Context.INPUT_METHOD_SERVICE);

        if (manager != null) {
            // Focus comes first so showSoftInput has a focused field to attach the keyboard to.
            editText.requestFocus();
            manager.showSoftInput(editText, 0);
        }
    }

    @SensorsDataInstrumented
    private void onPositiveClick(Builder builder, View view) {
        // With a listener the dialog stays open unless the listener dismisses it; the which
        // argument is 1 here and 0 for the cancel button.
        if (Builder.getPositiveListener(builder) != null) {
            Builder.getPositiveListener(builder).onClick(this, 1);
        } else {
            dismiss();
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @SensorsDataInstrumented
    private void onNegativeClick(Builder builder, View view) {
        if (Builder.getNegativeListener(builder) != null) {
            Builder.getNegativeListener(builder).onClick(this, 0);
        } else {
            dismiss();
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }


    public String getInputText() {
        return editText.getText().toString();
    }

    /**
     * With disableWhenEmpty set, the switch_text view is hidden and the ok button's enabled state
     * is never changed. Otherwise the ok button is enabled only for non-empty input, and if
     * buttonText is set it shows while the input is empty and is cleared once something is typed.
     */
    public final void updateButtons(Builder builder, TextView tv, TextView btn) {
        if (Builder.isDisableWhenEmpty(builder)) {
            tv.setVisibility(View.GONE);
        } else {
            boolean empty = TextUtils.isEmpty(editText.getText().toString());
            if (!TextUtils.isEmpty(Builder.getButtonText(builder))) {
                // e.g. buttonText "Required": empty input shows "Required" and a disabled button,
                // and typing "a" clears the text and enables the button.
                tv.setText(empty ? Builder.getButtonText(builder) : "");
            }
            btn.setEnabled(!empty);
        }
    }

    public static class Builder {
        public Context context;
        public String inputHint;
        public String inputText;
        public DialogInterface.OnClickListener positiveListener;
        public DialogInterface.OnClickListener negativeListener;
        public String message;
        public String buttonText;
        public String messageText;
        public boolean disableWhenEmpty;
        public int maxLines;
        public int maxLength;
        public String title;

        public static Context getContext(Builder builder) {
            return builder.context;
        }

        public static String getTitle(Builder builder) {
            return builder.title;
        }

        public static String getButtonText(Builder builder) {
            return builder.buttonText;
        }

        public static DialogInterface.OnClickListener getNegativeListener(Builder builder) {
            return builder.negativeListener;
        }

        public static DialogInterface.OnClickListener getPositiveListener(Builder builder) {
            return builder.positiveListener;
        }

        public static String getMessageText(Builder builder) {
            return builder.messageText;
        }

        public static String getInputText(Builder builder) {
            return builder.inputText;
        }

        public static String getInputHint(Builder builder) {
            return builder.inputHint;
        }

        public static String getMessage(Builder builder) {
            return builder.message;
        }

        public static int getMaxLines(Builder builder) {
            return builder.maxLines;
        }

        public static int getMaxLength(Builder builder) {
            return builder.maxLength;
        }

        public static boolean isDisableWhenEmpty(Builder builder) {
            return builder.disableWhenEmpty;
        }

        /**
         * Defaults are one line and 100 characters; no cancel flags are kept here because the
         * dialog always sets both to false.
         */
        public Builder(Context context) {
            this.context = context;
            maxLines = 1;
            maxLength = 100;
        }

        public InputDialog create() {
            return new InputDialog(this);
        }

        public Builder setDisableWhenEmpty(boolean b) {
            disableWhenEmpty = b;
            return this;
        }

        public Builder setPositiveListener(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        /**
         * Resolves the string resource through the builder's context right away, so the text is
         * fixed at this call; setTitleRes works the same way.
         */
        public Builder setButtonText(int button) {
            setButtonTextValue(context.getString(button));
            return this;
        }

        public Builder setButtonTextValue(String buttonText) {
            this.buttonText = buttonText;
            return this;
        }

        public Builder setMessageText(String messageText) {
            this.messageText = messageText;
            return this;
        }

        public Builder setInputText(String inputText) {
            this.inputText = inputText;
            return this;
        }

        public Builder setMaxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public Builder setMaxLines(int maxLines) {
            this.maxLines = maxLines;
            return this;
        }

        public Builder setTitleRes(int title) {
            setTitle(context.getString(title));
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }
    }
}
