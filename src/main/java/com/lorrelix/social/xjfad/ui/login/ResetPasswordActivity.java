/*
 * Runs the forgotten-password screen: the user picks a country code, requests a verification code
 * for a phone number, then submits that code with a new password. Text watchers keep the submit,
 * clear and send buttons in step with the three inputs. submitReset checks code length, password
 * length and number format in that order before calling UserApi.updateAccountSettings, and a zero
 * result closes the screen. The send button loses its click listener while a code request or its
 * 60-second countdown is pending and gets it back when either ends; finish clears the shared
 * handler so no countdown tick is left queued.
 */
package com.lorrelix.social.xjfad.ui.login;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelix.social.xjfad.R;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.base.BaseActivity;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.utils.StatusBarUtils;

import app.account.CountryCodeLoader;
import app.device.CommonUtils;
import app.device.DeviceUtils;
import app.downtime.ApiRequests;
import app.listener.SimpleTextWatcher;
import app.net.model.City;
import app.ui.CityPopup;
import app.ui.LoadingDialog;
import app.ui.lifecycle.WeakConsumer;

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Country whose code is sent with every request; only showCountryCode sets it, so it stays
     * null when no default country exists and none is picked.
     */
    public City countryInfo;
    /**
     * Seconds remaining in the resend countdown, starting at 60 and lowered once per second.
     */
    public int countdown;
    public EditText phoneInput, codeInput, passwordInput;
    public TextView countryCodeView, sendCodeButton;
    public ImageView passwordToggle, clearButton;
    /**
     * Held as a plain View because only click handling, enabling and its window token are needed.
     */
    public View submitButton;

    @Override
    public void initView(Bundle savedInstanceState) {
        StatusBarUtils.setTranslucentStatus(this, true);
        StatusBarUtils.setLightStatusBar(this, true);
        setContentView(R.layout.activity_reset_password);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.country_code).setOnClickListener(this);
        submitButton = findViewById(R.id.submit_button);
        submitButton.setOnClickListener(this);
        countryCodeView = (TextView) findViewById(R.id.country_code_text);
        phoneInput = (EditText) findViewById(R.id.mobile_number);
        clearButton = (ImageView) findViewById(R.id.clear_button);
        sendCodeButton = (TextView) findViewById(R.id.send_code_button);
        codeInput = (EditText) findViewById(R.id.verify_code_input);
        passwordInput = (EditText) findViewById(R.id.password_input);
        passwordToggle = (ImageView) findViewById(R.id.password_toggle_button);
        sendCodeButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        passwordToggle.setOnClickListener(this);

        // A null default leaves countryInfo null and the label unchanged.
        City country = CountryCodeLoader.getInstance(BaseApp.app).getDefaultCountry();
        showCountryCode(country);

        // Hidden while the phone field is empty; the phone watcher switches it with the text
        // length.
        clearButton.setVisibility(View.INVISIBLE);
        phoneInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateTextStyle(phoneInput);
                updateSubmitButton();
                int length = s.toString().length();
                clearButton.setVisibility(length > 0 ? View.VISIBLE : View.INVISIBLE);
                // Only the enabled state follows the text; the click listener is managed
                // separately by requestVerifyCode and the countdown.
                sendCodeButton.setEnabled(length > 0);
            }
        });
        codeInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateTextStyle(codeInput);
                updateSubmitButton();
            }
        });
        passwordInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateTextStyle(passwordInput);
                updateSubmitButton();
            }
        });
        // Starts with the password masked and the toggle unselected.
        togglePasswordVisibility(false);
    }

    @Override
    public void finish() {
        super.finish();
        // Stops a running countdown
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.country_code:
                showCountryPicker();
                break;
            case R.id.send_code_button:
                requestVerifyCode();
                break;
            case R.id.clear_button:
                phoneInput.setText("");
                break;
            case R.id.password_toggle_button:
                // The toggle's selected flag holds the current visibility, so negating it flips
                // between masked and shown.
                togglePasswordVisibility(!passwordToggle.isSelected());
                break;
            case R.id.submit_button:
                submitReset();
                break;
        }
        // Every click is reported to Sensors Data, including ids no case handles.
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    public void onBackPressed() {
        // An open country popup is closed first; back leaves the screen only when none is shown.
        if (!hasPopup(CityPopup.class)) {
            super.onBackPressed();
        } else {
            dismissPopup(CityPopup.class);
        }
    }

    private void onCountryPicked(CityPopup popup) {
        // showCountryCode ignores null, so a dismissal that yields no item keeps the previous
        // country.
        showCountryCode(popup.getSelectedItem());
    }

    public final void showCountryPicker() {
        // Any view in the window serves for hiding the keyboard; the popup itself is placed at the
        // country label.
        CommonUtils.hideKeyboard(submitButton.getWindowToken());
        // Dismissing first keeps a single CityPopup registered, which onBackPressed depends on.
        dismissPopup(CityPopup.class);
        CityPopup picker = new CityPopup(this);
        addPopup(picker);
        picker.setOnDismissListener(() -> onCountryPicked(picker));
        picker.showAtLocation(countryCodeView, Gravity.NO_GRAVITY, 0, 0);
    }

    public final void showCountryCode(City country) {
        if (country != null) {
            this.countryInfo = country;
            countryCodeView.setText("+" + country.code);
        }
    }

    public final void submitReset() {
        String mobile = phoneInput.getText().toString();
        long mobileLong = CommonUtils.parseLongSafe(mobile);
        String codeStr = codeInput.getText().toString();
        // An unparsable code becomes 0, but the length check below rejects anything not exactly
        // four characters first.
        int code = CommonUtils.parseIntSafe(codeStr, 0);
        String country = "" + countryInfo.code;
        String password = passwordInput.getText().toString();
        // Checks run in this order, so a short code is reported even when the password or number
        // is also invalid; the checks repeat what updateSubmitButton requires, apart from the
        // phone format.
        if (codeStr.length() != 4) {
            DeviceUtils.showLongToast(this, R.string.warning_code_error);
            return;
        }
        if (password.length() < 6) {
            DeviceUtils.showLongToast(this, R.string.warning_password_minimum_6_characters);
            return;
        }
        // A parse result of -1 is treated as a malformed number.
        if (mobileLong == -1) {
            DeviceUtils.showLongToast(BaseApp.app,R.string.warning_phone_format);
            return;
        }
        // The dialog opened here is closed by handleResetResult once the request answers.
        LoadingDialog.showForActivity(this);
        ApiRequests.UserApi.updateAccountSettings(mobileLong, code, country, password,
                add((WeakConsumer<Integer>) this::handleResetResult));
    }

    private void handleResetResult(Integer status) {
        if (isActive()) {
            LoadingDialog.dismissForActivity(this);
            // On success the screen closes, and the finish override also clears any running
            // countdown.
            if (status == 0) {
                DeviceUtils.showLongToast(BaseApp.app, R.string.modify_password_successfully);
                finish();
            } else {
                int messageId;
                // 511 selects the code-error message; every other failure shares the generic one,
                // and the screen stays open for another try.
                if (status == 511) {
                    messageId = R.string.warning_code_error;
                } else {
                    messageId = R.string.password_modified_failed;
                }
                DeviceUtils.showLongToast(BaseApp.app,messageId);
            }
        }
    }

    public final void requestVerifyCode() {
        String phone = phoneInput.getText().toString();
        long mobile = CommonUtils.parseLongSafe(phone);
        // -1 from the parse marks a number that cannot be sent.
        if (mobile == -1) {
            DeviceUtils.showLongToast(BaseApp.app, R.string.warning_phone_format);
            return;
        }
        // Disabled until the request answers or the countdown ends
        sendCodeButton.setOnClickListener(null);
        String areaCode = "" + countryInfo.code;
        LoadingDialog.showForActivity(this);
        // Passes request type 2, where the sign-up screen passes 1.
        ApiRequests.LoginApi.updateLanguage(mobile, areaCode, 2,
                add((WeakConsumer<Integer>) this::handleVerifyCodeResult));
    }

    private void handleVerifyCodeResult(Integer retCode) {
        // A late response after the screen is no longer active changes nothing.
        if (isActive()) {
            LoadingDialog.dismissForActivity(this);
            int messageId;
            if (retCode == 0) {
                startCountdown();
                messageId = R.string.verify_code_sent;
            } else {
                // 10009 shows its own message and returns early, so the generic toast below is not
                // also shown.
                if (retCode == 10009) {
                    DeviceUtils.showLongToast(BaseApp.app,R.string.phone_not_authenticated);
                    sendCodeButton.setOnClickListener(this);
                    return;
                }
                // Other failure codes are logged under the tag "FindPwd" before the generic
                // message.
                Log.i("FindPwd", "request verify code failed: " + retCode);
                sendCodeButton.setOnClickListener(this);
                messageId = R.string.warning_failed_get_verify_code;
            }
            DeviceUtils.showLongToast(BaseApp.app, messageId);
        }
    }

    public final void startCountdown() {
        // Text goes 60, 59, … each second; when the count reaches 0, "resend" replaces it and the
        // listener returns.
        countdown = 60;
        sendCodeButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        sendCodeButton.setText(String.valueOf(countdown));
        // The runnable reposts itself each second while the count is above zero, keeping a single
        // pending tick that finish can clear.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                countdown--;
                sendCodeButton.setText(String.valueOf(countdown));
                if (countdown > 0) {
                    handler.postDelayed(this, 1000);
                } else {
                    sendCodeButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    sendCodeButton.setText(R.string.resend);
                    // This is the only place that re-enables clicks after a successful code
                    // request.
                    sendCodeButton.setOnClickListener(ResetPasswordActivity.this);
                }
            }
        }, 1000);
    }

    /**
     * The toggle's selected state and the field's transformation are always set together.
     */
    public final void togglePasswordVisibility(boolean visible) {
        if (!visible) {
            passwordToggle.setSelected(false);
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            passwordToggle.setSelected(true);
            passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
    }

    public final void updateSubmitButton() {
        String code = phoneInput.getText().toString();
        String verifyCode = codeInput.getText().toString();
        String pwd = passwordInput.getText().toString();
        // Requires a non-empty phone, exactly four code characters and a password of at least six;
        // a five-character password keeps the button disabled.
        boolean enabled = !TextUtils.isEmpty(code) &&
                verifyCode.length() == 4 &&
                !TextUtils.isEmpty(pwd) &&
                pwd.length() >= 6;
        submitButton.setEnabled(enabled);
    }

    // Normal style while empty, bold once the first character is typed
    public final void updateTextStyle(TextView textView) {
        String data = textView.getText().toString();
        // -1 means "keep the current typeface", the case for texts of two or more characters.
        int style = -1;
        if (TextUtils.isEmpty(data)) {
            style = Typeface.NORMAL;
        } else if (data.length() < 2) {
            style = Typeface.BOLD;
        }
        if (style != -1) {
            textView.setTypeface(Typeface.defaultFromStyle(style));
        }
    }
}
