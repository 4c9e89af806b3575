/*
 * Runs the phone-number sign-up screen: the user picks a country code from a CityPopup, types a
 * number, asks for a verification code, then submits that code with a password. Text watchers on
 * the three inputs keep the submit, clear and send buttons in step with what is typed. A submit
 * goes through AccountManager.loginByPhone; only a zero result leads to checkPassword, and only
 * its zero result reaches navigateAfterRegister. Each network callback is wrapped by add() and
 * does nothing unless isActive() holds. The send button's click listener is removed while a code
 * request or its countdown is pending, and restored when either ends.
 */
package com.lorrelix.social.xjfad.ui.login;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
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
import com.lorrelix.social.xjfad.bean.AccountInfo;
import com.lorrelix.social.xjfad.ui.login.newer.NewerActivity;
import com.lorrelix.social.xjfad.ui.main.MainActivity;
import com.lorrelix.social.xjfad.utils.StatusBarUtils;

import app.account.AccountManager;
import app.account.CountryCodeLoader;
import app.account.SensorsTracker;
import app.device.CommonUtils;
import app.device.DeviceUtils;
import app.downtime.ApiRequests;
import app.listener.SimpleTextWatcher;
import app.net.model.City;
import app.ui.CityPopup;
import app.ui.LoadingDialog;
import app.ui.lifecycle.WeakConsumer;
import app.ui.lifecycle.WeakTriConsumer;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Country whose code is prefixed to every request; only showCountryCode sets it, so it stays
     * null if no default country was found and none was picked.
     */
    public City countryInfo;
    /**
     * Seconds left before the send button works again; startCountdown sets it to 60 and its
     * runnable lowers it by one each second.
     */
    public int countdown;
    public EditText phoneInput, codeInput, passwordInput;
    public TextView countryCodeView, submitButton, sendCodeButton;
    public ImageView clearButton, passwordToggle;

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.country_code:
                showCountryCodeWindow(v);
                break;
            case R.id.send_code_button:
                requestVerifyCode();
                break;
            case R.id.submit_button:
                submitRegister();
                break;
            case R.id.clear_button:
                phoneInput.setText("");
                break;
            case R.id.password_toggle_button:
                // The toggle's selected flag records whether the password is shown, so negating it
                // flips the current state.
                togglePasswordVisibility(!passwordToggle.isSelected());
                break;
        }
        // Reports every click to Sensors Data, whichever branch ran, including ids that match no
        // case.
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open country popup and only leaves the screen when no popup is
        // showing.
        if (!hasPopup(CityPopup.class)) {
            super.onBackPressed();
        } else {
            dismissPopup(CityPopup.class);
        }
    }

    /**
     * Runs when the popup is dismissed; showCountryCode ignores null, so a popup that hands back
     * no item leaves the current country in place.
     */
    private void onCountryPicked(CityPopup popup) {
        showCountryCode(popup.getSelectedItem());
    }

    public void showCountryCodeWindow(View v) {
        // The keyboard is hidden first so it does not cover the popup.
        CommonUtils.hideKeyboard(v.getWindowToken());
        // Closing any earlier picker keeps at most one CityPopup registered, which onBackPressed
        // relies on.
        dismissPopup(CityPopup.class);
        CityPopup picker = new CityPopup(this);
        addPopup(picker);
        // The choice is read on dismiss rather than on selection, so the country updates only when
        // the popup closes.
        picker.setOnDismissListener(() -> onCountryPicked(picker));
        picker.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        StatusBarUtils.setTranslucentStatus(this, true);
        StatusBarUtils.setLightStatusBar(this, true);
        setContentView(R.layout.activity_register);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.country_code).setOnClickListener(this);
        countryCodeView = (TextView) findViewById(R.id.country_code_text);
        phoneInput = (EditText) findViewById(R.id.mobile_number);
        codeInput = (EditText) findViewById(R.id.verify_code_input);
        passwordInput = (EditText) findViewById(R.id.password_input);
        sendCodeButton = (TextView) findViewById(R.id.send_code_button);
        submitButton = (TextView) findViewById(R.id.submit_button);
        clearButton = (ImageView) findViewById(R.id.clear_button);
        passwordToggle = (ImageView) findViewById(R.id.password_toggle_button);
        sendCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        passwordToggle.setOnClickListener(this);

        // Starts hidden because the phone field starts empty; the phone watcher shows it once text
        // appears.
        clearButton.setVisibility(View.INVISIBLE);
        // If the loader has no default country, showCountryCode does nothing and countryInfo stays
        // null.
        City country = CountryCodeLoader.getInstance(BaseApp.app).getDefaultCountry();
        showCountryCode(country);
        phoneInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateTextStyle(phoneInput);
                updateSubmitButton();
                int length = s.toString().length();
                clearButton.setVisibility(length > 0 ? View.VISIBLE : View.INVISIBLE);
                // Enabling the view does not bring back a listener removed by requestVerifyCode;
                // only a failed request or the end of the countdown does that.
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
        // Masks the password from the start and leaves the toggle unselected, matching the state
        // onClick reads.
        togglePasswordVisibility(false);
    }

    public final void showCountryCode(City c) {
        if (c != null) {
            this.countryInfo = c;
            // For a City whose code is 86 the label reads "+86".
            countryCodeView.setText("+" + c.code);
        }
    }

    /**
     * Both the toggle's selected flag and the field's transformation change together, so they
     * never disagree.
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

    public final void requestVerifyCode() {
        String phone = phoneInput.getText().toString();
        // A result of -1 is what this screen treats as an unusable number; any other value is sent
        // as the mobile.
        long mobile = CommonUtils.parseLongSafe(phone);
        if (mobile == -1) {
            DeviceUtils.showLongToast(BaseApp.app, R.string.warning_phone_format);
            return;
        }
        // Disabled until the request answers or the countdown ends
        sendCodeButton.setOnClickListener(null);
        String areaCode = "" + countryInfo.code;
        LoadingDialog.showForActivity(this);
        // Request type 1 is passed here; the reset screen passes 2 to the same call.
        ApiRequests.LoginApi.updateLanguage(mobile, areaCode, 1,
                add((WeakConsumer<Integer>) this::handleVerifyCodeResult));
    }

    private void handleVerifyCodeResult(Integer retCode) {
        // A response that arrives after the screen is no longer active is dropped, so no dialog or
        // toast is touched.
        if (isActive()) {
            LoadingDialog.dismissForActivity(this);
            int messageId;
            // On success the listener stays removed; startCountdown restores it after 60 seconds.
            if (retCode == 0) {
                startCountdown();
                messageId = R.string.verify_code_sent;
            } else {
                // Every failure puts the listener back so the user can retry at once.
                sendCodeButton.setOnClickListener(this);
                // 10008 picks the dont_need_resend message; all other non-zero codes share the
                // generic failure message.
                if (retCode == 10008) {
                    messageId = R.string.dont_need_resend;
                } else {
                    messageId = R.string.warning_failed_get_verify_code;
                }
            }
            DeviceUtils.showLongToast(BaseApp.app, messageId);
        }
    }

    public final void submitRegister() {
        String areaCode = "" + countryInfo.code;
        String phone = phoneInput.getText().toString();
        String code = codeInput.getText().toString();
        long mobile = CommonUtils.parseLongSafe(phone);
        // A code that does not parse becomes -1 and is still sent; only the phone number is
        // checked here, while the submit button's enabled state gates the code and password
        // lengths.
        int verifyCode = CommonUtils.parseIntSafe(code, -1);
        if (mobile == -1) {
            DeviceUtils.showLongToast(BaseApp.app, R.string.warning_phone_format);
            return;
        }
        try {
            LoadingDialog.showForActivity(this);
            // The loading dialog opened here stays up on success and is closed by
            // handleCheckPasswordResult, or by handleRegisterResult on failure.
            AccountManager.getInstance().loginByPhone(mobile, verifyCode, areaCode,
                    add((WeakTriConsumer<Integer, String, AccountInfo>) this::handleRegisterResult));
        } catch (Exception ignore) {
        }
    }

    private void handleRegisterResult(Integer retCode, String msg, AccountInfo accountInfo) {
        if (isActive()) {
            // The dialog is left open because checkPassword starts a second request whose handler
            // closes it.
            if (retCode == 0) {
                checkPassword();
                // The sign-up success event is tracked as soon as the first request succeeds,
                // before the password step answers.
                SensorsTracker.getInstance().trackMobileSignUpSuccess();
                return;
            }
            LoadingDialog.dismissForActivity(this);
            int messageId;
            if (retCode == 511) {
                messageId = R.string.warning_code_error;
            } else if (retCode == 20001) {
                messageId = R.string.max_send_count_tip;
            } else if (retCode == 20063) {
                messageId = R.string.phone_has_been_registered;
            } else if (retCode == 20064) {
                messageId = R.string.last_used_phone_number_tip;
            } else if (retCode == 20131) {
                // 20131 hands the server message to DowntimeActivity and closes this screen with
                // RESULT_OK instead of showing a toast.
                DowntimeActivity.startWithTimeText(this, msg);
                setResult(RESULT_OK);
                finish();
                return;
            } else {
                messageId = R.string.warning_unknown_error;
            }
            DeviceUtils.showLongToast(BaseApp.app,messageId);
        }
    }

    public final void checkPassword() {
        // Sends the raw password text through this call; its zero result is the only way on to
        // navigateAfterRegister.
        ApiRequests.UserApi.deleteAccount(passwordInput.getText().toString(),
                add((WeakConsumer<Integer>) this::handleCheckPasswordResult));
    }

    private void handleCheckPasswordResult(Integer retCode) {
        if (isActive()) {
            // Closes the dialog that submitRegister opened, whatever the outcome.
            LoadingDialog.dismissForActivity(this);
            if (retCode == 0) {
                navigateAfterRegister();
            } else {
                DeviceUtils.showLongToast(BaseApp.app,R.string.warning_incorrect_password);
            }
        }
    }

    public final void navigateAfterRegister() {
        // An incomplete profile goes to NewerActivity and a complete one goes to MainActivity.
        // Both paths finish this screen with RESULT_OK.
        if (!AccountManager.getInstance().isProfileComplete()) {
            NewerActivity.start(this, "mobile_register");
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        setResult(RESULT_OK);
        finish();
    }

    public final void startCountdown() {
        // The button shows 60 at once, then 59 after one second and so on; after 60 ticks the
        // count reaches 0 and "resend" replaces the number.
        countdown = 60;
        sendCodeButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        sendCodeButton.setText(String.valueOf(countdown));
        // The runnable reposts itself each second until the count reaches zero, so only one tick
        // is pending at a time.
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
                    // Restoring the listener is what makes the button usable again after a
                    // successful request.
                    sendCodeButton.setOnClickListener(RegisterActivity.this);
                }
            }
        }, 1000);
    }

    public final void updateSubmitButton() {
        String code = phoneInput.getText().toString();
        String verifyCode = codeInput.getText().toString();
        String pwd = passwordInput.getText().toString();
        // Phone non-empty, code exactly four characters and password at least six; for example a
        // three-digit code keeps the button disabled whatever else is typed.
        boolean enabled = !TextUtils.isEmpty(code) &&
                verifyCode.length() == 4 &&
                !TextUtils.isEmpty(pwd) &&
                pwd.length() >= 6;
        submitButton.setEnabled(enabled);
    }

    // Normal style while empty, bold once the first character is typed
    public final void updateTextStyle(TextView textView) {
        String data = textView.getText().toString();
        // -1 marks "leave the typeface alone", used when the text already has two or more
        // characters.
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
