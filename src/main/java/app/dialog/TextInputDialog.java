/*
 * Shows a non-cancellable dialog for entering a short text, with a live counter of characters left
 * out of 50. The send button trims the input, substitutes a string resource when nothing remains,
 * invokes the callback and then dismisses. The cancel button only dismisses and logs an analytics
 * event with both user ids. The counter is refreshed from a TextWatcher and once during
 * construction, and the expand view toggles the explanation through ExplainToggleListener.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseApp;

import app.account.AccountManager;
import app.account.SensorsTracker;
import app.ui.lifecycle.LifecycleDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.Arrays;
import java.util.Locale;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public final class TextInputDialog extends LifecycleDialog {
    /**
     * Shows 50 minus the current text length, rewritten by onTextEdited.
     */
    public final TextView countView;
    public final EditText editText;

    public TextInputDialog(@NotNull Context context, final int anotherId, @NotNull final Function1<? super String, Unit> callback) {
        super(context);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        requestWindowFeature(1);
        setContentView(2131558496);
        View findViewById = findViewById(R.id.edit);
        this.editText = (EditText) findViewById;
        View findViewById2 = findViewById(R.id.count);
        this.countView = (TextView) findViewById2;
        this.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(@Nullable Editable s) {
                // Runs after every edit, including deletions and pastes, so the counter matches
                // the final text.
                TextInputDialog.this.onTextEdited();
            }

            @Override
            public void beforeTextChanged(@Nullable CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(@Nullable CharSequence charSequence, int i, int i1, int i2) {
            }
        });
        // Fills the counter before any typing; an empty field shows 50.
        onTextEdited();
        findViewById(2131361931).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public final void onClick(View view) {
                // Dismisses before logging, and the callback is never invoked on this path, so the
                // caller gets no result on cancel.
                TextInputDialog.this.dismiss();
                try {
                    JSONObject params = new JSONObject();
                    AccountManager accountManager = AccountManager.getInstance();
                    params.put("mine_id", accountManager.getUserId());
                    params.put("another_id", anotherId);
                    SensorsTracker.getInstance().trackEvent("private_application_cancel_button_click", params);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        findViewById(2131362462).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public final void onClick(View view) {
                String invokeText;
                Editable text = TextInputDialog.this.editText.getText();
                // Removes leading and trailing whitespace: for example "  hi " becomes "hi", while
                // "   " becomes empty and takes the fallback below.
                String trimmed = StringsKt.trim(text).toString();
                boolean isEmpty = false;
                if (trimmed.length() == 0) {
                    isEmpty = true;
                }
                if (isEmpty) {
                    // fall back to the default invite text
                    String hint = BaseApp.sApp.getString(2131886170);
                    invokeText = hint;
                } else {
                    invokeText = trimmed;
                }
                // The callback runs before dismiss and gets either the trimmed text or the
                // resource string, never the untrimmed input.
                callback.invoke(invokeText);
                TextInputDialog.this.dismiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        View expand = findViewById(2131362078);
        View explains = findViewById(2131362083);
        expand.setOnClickListener(new ExplainToggleListener(explains, expand));
        expand.setSelected(false);
    }

    // shows how many of the 50 characters are left
    public final void onTextEdited() {
        TextInputDialog $this$apply = this;
        TextView textView = $this$apply.countView;
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale; for example 12 typed
        // characters give "38". Length counts UTF-16 units, so an emoji made of two units uses
        // two.
        String format = String.format(Locale.ENGLISH, "%d", Arrays.copyOf(new Object[]{Integer.valueOf(50 - $this$apply.editText.getText().toString().length())}, 1));
        textView.setText(format);
    }
}
