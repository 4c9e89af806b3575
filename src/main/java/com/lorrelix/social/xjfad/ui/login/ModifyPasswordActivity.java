/*
 * Lets a signed-in user change the password by entering the current one and a new one, with a
 * toggle that shows or masks only the new password field. submitNewPassword checks the new
 * password locally, then sends both to ApiRequests.UserApi.updateUserInfo under a loading dialog
 * and handles the result in onResetPasswordResult. The forgot-password link hands over to
 * ResetPasswordActivity and closes this screen.
 */
package com.lorrelix.social.xjfad.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseActivity;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.utils.StatusBarUtils;

import app.device.DeviceUtils;
import app.downtime.ApiRequests;
import app.ui.LoadingDialog;
import app.ui.lifecycle.WeakConsumer;

public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {

    public EditText originalPasswordInput;
    public EditText newPasswordInput;
    public ImageView passwordToggle;

    @Override
    public void onInitView(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_change_password);
        StatusBarUtils.setFitsSystemWindows(this, true);
        StatusBarUtils.setLightStatusBar(this, true);
        originalPasswordInput = (EditText) findViewById(R.id.password_old);
        newPasswordInput = (EditText) findViewById(R.id.password_new);
        TextView confirmButton = (TextView) findViewById(R.id.confirm);
        TextView forgotPasswordButton = (TextView) findViewById(R.id.forget_password);
        findViewById(R.id.back).setOnClickListener(this);
        passwordToggle = (ImageView) findViewById(R.id.password_new_toggle);

        confirmButton.setOnClickListener(this);
        forgotPasswordButton.setOnClickListener(this);
        passwordToggle.setOnClickListener(this);
        // Applies the masking that matches the toggle's initial selected state before any click.
        togglePasswordVisibility();
    }

    /**
     * A selected toggle shows the new password in plain text; an unselected one masks it. The
     * toggle state is the only input, so callers change it first and then call this.
     */
    public final void togglePasswordVisibility() {
        newPasswordInput.setTransformationMethod(passwordToggle.isSelected() ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.password_new_toggle:
                passwordToggle.setSelected(!passwordToggle.isSelected());
                togglePasswordVisibility();
                break;
            case R.id.confirm:
                submitNewPassword();
                break;
            case R.id.forget_password:
                Intent intent = new Intent(this, ResetPasswordActivity.class);
                startActivity(intent);
                finish();
                break;
        }
    }

    public final void submitNewPassword() {
        String oldPassword = originalPasswordInput.getText().toString();
        String newPassword = newPasswordInput.getText().toString();

        // Zero means no problem found; the first failing check sets the message, in this order:
        // empty, length, same as old.
        int hintId = 0;

        if (TextUtils.isEmpty(newPassword)) {
            hintId = R.string.input_new_password;
        } else if (newPassword.length() < 6 || newPassword.length() > 24) {
            hintId = R.string.password_limit_hint;
        } else if (TextUtils.equals(oldPassword, newPassword)) {
            hintId = R.string.error_same_password;
        }
        if (hintId != 0) {
            DeviceUtils.showLongToast(BaseApp.instance, hintId);
            return;
        }
        LoadingDialog.showForActivity(this);
        ApiRequests.UserApi.updateUserInfo(oldPassword, newPassword, add((WeakConsumer<Integer>) this::onResetPasswordResult));
    }

    private void onResetPasswordResult(Integer errCode) {
        // Ignores results that arrive after the activity is gone.
        if (!isAlive()) {
            return;
        }
        LoadingDialog.dismissForActivity(this);
        // 0 shows a success message and closes the screen; 523 maps to incorrect_password and
        // keeps the screen open for another try; any other code shows the generic failure.
        if (errCode == 0) {
            DeviceUtils.showLongToast(BaseApp.instance, R.string.update_success);
            finish();
        } else if (errCode == 523) {
            DeviceUtils.showLongToast(BaseApp.instance, R.string.incorrect_password);
        } else {
            DeviceUtils.showLongToast(BaseApp.instance, R.string.failed_to_reset_password);
        }
    }
}
