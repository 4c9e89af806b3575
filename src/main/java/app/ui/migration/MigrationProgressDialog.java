/*
 * Shows a dialog that cannot be cancelled while the IM manager connects and migrates between
 * channels, with a progress page and a failed page offering retry and cancel. The constructor
 * starts the migration at once when one is needed, otherwise it dismisses. The connect callback
 * drives the progress bar and label, dismisses on success and switches to the failed page on
 * failure, where retry reruns the same flow. Each step logs an analytics event whose name depends
 * on which channel is current.
 */
package app.ui.migration;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrelix.fadfad.im.Channel;
import com.lorrelix.social.xjfad.R;

import app.im.api.ConnectCallback;
import app.im.api.ImManager;
import app.account.SensorsTracker;
import app.ui.lifecycle.LifecycleDialog;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public final class MigrationProgressDialog extends LifecycleDialog {

    private final View failedPage;
    private final View progressPage;
    private final ProgressBar progressBar;
    private final TextView label;
    private final TextView retryButton;
    private final TextView cancelButton;

    public MigrationProgressDialog(@NotNull Activity activity) {
        super(activity);
        // Neither back press nor an outside touch closes the dialog, so it leaves through the
        // connect callbacks and the failed-page buttons.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            // A transparent background lets the layout draw its own shape instead of the default
            // dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_migration_progress);
        failedPage = findViewById(R.id.failed_page);
        progressPage = findViewById(R.id.progress_page);
        progressBar = findViewById(R.id.progressBar);
        label = findViewById(R.id.label);
        retryButton = findViewById(R.id.retry);
        cancelButton = findViewById(R.id.cancel);

        // The connect call starts from the constructor, as soon as the dialog is built, whether or
        // not it has been shown yet.
        if (ImManager.INSTANCE.needsMigration()) {
            startMigration();
        } else {
            dismiss();
        }
    }

    private void startMigration() {
        failedPage.setVisibility(View.INVISIBLE);
        progressPage.setVisibility(View.VISIBLE);
        // Clearing both listeners keeps taps on the hidden failed page from restarting or closing
        // while a connect is running.
        retryButton.setOnClickListener(null);
        cancelButton.setOnClickListener(null);
        // The bar counts down: it starts full and is later set to 100 minus the percent done, so
        // at 30% done the bar sits at 70 while the label reads 30%.
        progressBar.setProgress(100);
        label.setText(String.format(Locale.ENGLISH, "%d%%", 0));
        trackEvent(ImManager.INSTANCE.getChannel() == Channel.RONG ? "huanxin_to_rongyun_start" : "rongyun_to_huanxin_start", null);

        ImManager.INSTANCE.connect(new ConnectCallback() {
            @Override
            public void onProgress(int total, int progress) {
                // total is ignored; progress is used directly as a percentage.
                progressBar.setProgress(100 - progress);
                label.setText(String.format(Locale.ENGLISH, "%d%%", progress));
            }

            @Override
            public void onSuccess() {
                dismiss();
                trackEvent(ImManager.INSTANCE.getChannel() == Channel.RONG ? "huanxin_to_rongyun_succ" : "rongyun_to_huanxin_succ", null);
            }

            @Override
            public void onFailure(@NotNull Channel channel, int code, @Nullable String reason) {
                showFailedState();
                trackEvent(ImManager.INSTANCE.getChannel() == Channel.RONG ? "huanxin_to_rongyun_fail" : "rongyun_to_huanxin_fail", "ret: " + code + ", msg: " + reason);
            }

            // A disconnect is only logged; the dialog keeps whichever page it is showing.
            @Override
            public void onDisconnected(@NotNull Channel channel, int count, @Nullable String reason) {
                trackEvent(ImManager.INSTANCE.getChannel() == Channel.RONG ? "huanxin_to_rongyun_migrate_fail" : "rongyun_to_huanxin_migrate_fail", "count: " + count + ", msg: " + reason);
            }
        });
    }

    private void showFailedState() {
        failedPage.setVisibility(View.VISIBLE);
        progressPage.setVisibility(View.INVISIBLE);
        // Retry calls startMigration again, which hides this page, clears these listeners and
        // connects with a new callback.
        retryButton.setOnClickListener(v -> {
            startMigration();
            trackEvent(ImManager.INSTANCE.getChannel() == Channel.RONG ? "huanxin_to_rongyun_retry" : "rongyun_to_huanxin_retry", null);
        });
        cancelButton.setOnClickListener(v -> {
            dismiss();
            trackEvent(ImManager.INSTANCE.getChannel() == Channel.RONG ? "huanxin_to_rongyun_quit" : "rongyun_to_huanxin_quit", null);
        });
    }

    /**
     * A null reason sends the event with no properties; otherwise the reason is sent under
     * fail_reason. put with a fixed key and a string value does not fail in practice, so the
     * checked exception is only rethrown unchecked.
     */
    private void trackEvent(@NotNull String event, @Nullable String reason) {
        if (reason == null) {
            SensorsTracker.getInstance().trackEvent(event, null);
        } else {
            JSONObject properties = new JSONObject();
            try {
                properties.put("fail_reason", reason);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            SensorsTracker.getInstance().trackEvent(event, properties);
        }
    }
}
