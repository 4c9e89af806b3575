/*
 * Runs a phone-number and verification-code login screen, with WeChat login as an alternative and
 * links to sign-up and country selection. initView registers this activity as the click listener
 * for the screen's buttons, and onClick dispatches by view id to the send-code, submit, WeChat,
 * country-picker and navigation methods. Each network request first shows a loading dialog. Its
 * result returns to one of the on...Result callbacks, which dismiss the dialog and either show an
 * error toast or call finishLogin. Text watchers on the two inputs keep the login, clear and
 * send-code buttons in step with what is typed, and the send-code view's click listener is removed
 * while a code request is pending.
 */
package com.lorrelix.social.xjfad.ui.login;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseActivity;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.bean.AccountInfo;
import com.lorrelix.social.xjfad.ui.login.newer.NewerActivity;
import com.lorrelix.social.xjfad.ui.main.MainActivity;
import com.lorrelix.social.xjfad.utils.StatusBarUtils;
import com.lorrelix.social.xjfad.wxapi.WXTools;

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
import app.ui.MessageDialog;
import app.ui.lifecycle.WeakBiConsumer;
import app.ui.lifecycle.WeakConsumer;
import app.ui.lifecycle.WeakTriConsumer;

public class VerifyCodeLoginActivity extends BaseActivity implements View.OnClickListener {

    public TextView countryCodeView;
    public EditText phoneInput;
    /**
     * Country whose code is sent with both the send-code and the login requests; showCountry only
     * ever replaces it with a non-null value, so a null picker result keeps the previous choice.
     */
    public City country;
    public EditText codeInput;
    public TextView loginButton;
    /**
     * The send-code button also shows the countdown; startCountdown rewrites its text and
     * typeface, and the code detaches or reattaches its click listener to block repeat requests.
     */
    public TextView countdownView;

    @Override
    public void initView(Bundle savedInstanceState) {
        StatusBarUtils.setLightMode(this, true);
        StatusBarUtils.setTransparent(this, true);
        setContentView(R.layout.activity_login_code);

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.signup_button).setOnClickListener(this);
        findViewById(R.id.country_view).setOnClickListener(this);
        findViewById(R.id.wechat_login_button).setOnClickListener(this);

        TextView loginPwButton = findViewById(R.id.switcher_button);
        loginPwButton.setOnClickListener(this);
        countryCodeView = findViewById(R.id.country_name);
        phoneInput = findViewById(R.id.phone);
        codeInput = findViewById(R.id.code);
        loginButton = findViewById(R.id.submit_button);
        loginButton.setOnClickListener(this);
        countdownView = findViewById(R.id.send_code);
        countdownView.setOnClickListener(this);
        ImageView clearButton = findViewById(R.id.clear);
        clearButton.setOnClickListener(this);
        // Hidden at start because the phone field starts empty; the phone watcher shows it again
        // once any text is typed.
        clearButton.setVisibility(View.INVISIBLE);

        CommonUtils.enableTypefaceTouch(loginPwButton);
        // The field country must be set before sendVerifyCode or submitLogin run, since both read
        // country.code; this default is its first value.
        City city = CountryCodeLoader.getInstance(BaseApp.instance).getDefaultCountry();
        showCountry(city);

        phoneInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateTypeface(phoneInput);
                updateLoginButton();
                String text = s.toString();
                int length = text.length();
                clearButton.setVisibility(length > 0 ? View.VISIBLE : View.INVISIBLE);
                // Sending a code needs a non-empty phone field; whether the number parses is only
                // checked when the button is pressed.
                countdownView.setEnabled(length > 0);
            }
        });

        codeInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateTypeface(codeInput);
                updateLoginButton();
            }
        });

        // Runs last in setup, so the optional dialog appears over the fully built screen.
        showVerifyDialog();
    }

    /**
     * Callback for loginByPhone. It does nothing unless isActive() is true, so a result that
     * arrives after the screen is gone is ignored. A result of 0 completes the login, each listed
     * code shows its own toast, and any other value falls back to a network-error toast.
     */
    private void onPhoneLoginResult(Integer res, String iErrMsg, AccountInfo info) {
        if (isActive()) {
            LoadingDialog.dismissForActivity(this);
            if (res == 0) {
                finishLogin("phone");
            } else if (res == 511) {
                DeviceUtils.showLongToast(BaseApp.instance, R.string.account_code_incorrect);
            } else if (res == 20001) {
                DeviceUtils.showLongToast(BaseApp.instance, R.string.account_user_not_exists);
            } else if (res == 20063) {
                DeviceUtils.showLongToast(BaseApp.instance, R.string.account_phone_change_failed);
            } else if (res == 20064) {
                DeviceUtils.showLongToast(BaseApp.instance, R.string.account_phone_bound);
            } else if (res == 20131) {
                // Unlike the other errors, this code leaves the screen: the server message is
                // passed to DowntimeActivity, and this activity closes with RESULT_OK as it would
                // after a success.
                DowntimeActivity.startWithTimeText(this, iErrMsg);
                setResult(RESULT_OK);
                finish();
            } else {
                DeviceUtils.showLongToast(BaseApp.instance, R.string.network_error);
            }
        }
    }

    private void onWechatLoginResult(Integer res, String iErrMsg, AccountInfo info) {
        if (isActive()) {
            LoadingDialog.dismissForActivity(this);
            if (res == 0) {
                finishLogin("wechat");
            } else {
                DeviceUtils.showLongToast(BaseApp.instance, R.string.account_wechat_failed);
            }
        }
    }

    /**
     * Second step of WeChat login. A result of 1 means the user cancelled, 2 means access was
     * denied, and any other nonzero value or a missing response counts as failure. Each of these
     * cases dismisses the loading dialog here.
     */
    private void onWechatAuthResult(Integer res, SendAuth.Resp resp) {
        if (isActive()) {
            if (res == 1) {
                LoadingDialog.dismissForActivity(this);
                DeviceUtils.showLongToast(BaseApp.instance, R.string.account_wx_auth_cancel);
            } else if (res == 2) {
                LoadingDialog.dismissForActivity(this);
                DeviceUtils.showLongToast(BaseApp.instance, R.string.account_wx_auth_denied);
            } else if (res != 0 || resp == null) {
                LoadingDialog.dismissForActivity(this);
                DeviceUtils.showLongToast(BaseApp.instance, R.string.account_wechat_failed);
            } else {
                // On success the loading dialog is deliberately left open; onWechatLoginResult
                // dismisses it once the account server answers with the auth code and state.
                AccountManager.getInstance().loginByWechat(resp.code, resp.state,
                        add((WeakTriConsumer<Integer, String, AccountInfo>) this::onWechatLoginResult));
            }
        }
    }

    /**
     * Callback for the send-code request. On success the click listener stays detached until the
     * countdown ends, so a second code cannot be requested during the 60 seconds. On either
     * failure branch the listener is reattached straight away so the user can retry.
     */
    private void onSendCodeResult(Integer res) {
        if (isActive()) {
            LoadingDialog.dismissForActivity(this);
            if (res == 0) {
                startCountdown();
                DeviceUtils.showLongToast(BaseApp.instance, R.string.has_sent_code_by_wx);
            } else if (res == 10009) {
                DeviceUtils.showLongToast(BaseApp.instance, R.string.operation_too_frequently);
                countdownView.setOnClickListener(this);
            } else {
                Log.i("VerifyCodeLogin", "login failed: " + res);
                countdownView.setOnClickListener(this);
                DeviceUtils.showLongToast(BaseApp.instance, R.string.send_code_failed);
            }
        }
    }

    private void onCountryPickerDismissed(CityPopup popup) {
        City city = popup.getSelectedItem();
        showCountry(city);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Sign-up is started with request code 2002, but only the result code is compared here;
        // when it is 2002, this screen also closes with RESULT_OK.
        if (resultCode == 2002) {
            setResult(RESULT_OK);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * type is only forwarded to NewerActivity; the MainActivity path does not use it.
     */
    public final void finishLogin(String type) {
        AccountManager manager = AccountManager.getInstance();
        // An incomplete profile leads to NewerActivity and a complete one to MainActivity. Both
        // paths then close this screen with RESULT_OK.
        if (!manager.isProfileComplete()) {
            NewerActivity.start(this, type);
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        setResult(RESULT_OK);
        finish();
    }

    public final void submitLogin() {
        String code = country.code + "";
        // A blank or unparseable code becomes 0, which the range check below rejects. The range
        // check also rejects codes with leading zeros: "0123" parses to 123, fails the 1000
        // minimum, and gets the incorrect-code toast even though the button allowed four
        // characters.
        int validCode = CommonUtils.parseIntSafe(codeInput.getText().toString(), 0);
        long phone = CommonUtils.parseLongSafe(phoneInput.getText().toString());
        // A parse result of -1 is treated as a malformed number and stops the request before any
        // loading dialog is shown.
        if (phone == -1) {
            DeviceUtils.showLongToast(BaseApp.instance, R.string.phone_number_format_error);
            return;
        }
        if (validCode < 1000 || validCode > 9999) {
            DeviceUtils.showLongToast(this, R.string.account_code_incorrect);
            return;
        }
        LoadingDialog.showForActivity(this);
        AccountManager.getInstance().loginByPhone(phone, validCode, code,
                add((WeakTriConsumer<Integer, String, AccountInfo>) this::onPhoneLoginResult));
    }

    public final void loginWithWechat() {
        // The loading dialog is shown only if the WeChat request actually started; otherwise no
        // callback would ever come to dismiss it.
        boolean loginStarted = WXTools.INSTANCE.login(this,
                add((WeakBiConsumer<Integer, SendAuth.Resp>) this::onWechatAuthResult));
        if (loginStarted) {
            LoadingDialog.showForActivity(this);
        }
    }

    public final void sendVerifyCode() {
        long phone = CommonUtils.parseLongSafe(phoneInput.getText().toString());
        if (phone == -1) {
            DeviceUtils.showLongToast(BaseApp.instance, R.string.phone_number_format_error);
            return;
        }
        // Detaching the listener before the request keeps a double tap from sending two codes;
        // onSendCodeResult or the end of the countdown attaches it again.
        countdownView.setOnClickListener(null);
        String code = country.code + "";
        LoadingDialog.showForActivity(this);
        // Sends the phone, the country code as text, and the literal 2; the callback goes through
        // add like the other requests.
        ApiRequests.LoginApi.updateLanguage(phone, code, 2, add((WeakConsumer<Integer>) this::onSendCodeResult));
    }

    public final void showCountry(City city) {
        if (city != null) {
            country = city;
            String countryCode = "+" + city.code;
            countryCodeView.setText(countryCode);
        }
    }

    public final void showCountryPicker() {
        // The keyboard is hidden first so the popup is not drawn under it.
        CommonUtils.hideKeyboard(loginButton.getWindowToken());
        // Closes any open CityPopup before a new one is created, so at most one is shown and
        // back-press handling stays consistent.
        dismissPopup(CityPopup.class);
        CityPopup popup = new CityPopup(this);
        addPopup(popup);
        // The selection is read when the popup closes, whatever the cause; if nothing is selected,
        // showCountry gets null and keeps the current country.
        popup.setOnDismissListener(() -> onCountryPickerDismissed(popup));
        popup.showAtLocation(countryCodeView, Gravity.NO_GRAVITY, 0, 0);
    }

    public final void showVerifyDialog() {
        // The dialog appears only when the starting Intent sets need_verify to true; it is
        // informational, with a single confirm button that just dismisses it.
        boolean needVerify = getIntent().getBooleanExtra("need_verify", false);
        if (needVerify) {
            MessageDialog.Builder builder = new MessageDialog.Builder(this);
            builder.setCreateListener(dialog -> {
                dialog.closeButton.setVisibility(View.INVISIBLE);
                dialog.negativeButton.setVisibility(View.GONE);
                dialog.titleView.setText(R.string.verify_code_dialog_title);
                dialog.messageView.setText(R.string.device_error);
                dialog.positiveButton.setText(R.string.confirm_btn);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
            });
            builder.setClickListener((dialog, which) -> dialog.dismiss());
            MessageDialog dialog = builder.build();
            dialog.show();
        }
    }

    /**
     * Seconds left in the resend countdown; it is written only by startCountdown and its runnable,
     * all on the handler.
     */
    public int countdownSeconds;

    /**
     * Shows 60 at once and then counts down once per second: after the first second 59 is shown,
     * and after sixty ticks the value reaches 0. At that point the view switches back to normal
     * type, shows the resend text and takes clicks again.
     */
    public final void startCountdown() {
        countdownSeconds = 60;
        countdownView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        String seconds = String.valueOf(countdownSeconds);
        countdownView.setText(seconds);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                countdownSeconds--;
                String time = String.valueOf(countdownSeconds);
                countdownView.setText(time);
                // Reposting the same runnable continues the countdown; when the value reaches 0
                // the runnable is not reposted, which ends the chain.
                if (countdownSeconds > 0) {
                    handler.postDelayed(this, 1000);
                } else {
                    countdownView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    countdownView.setText(R.string.resend_vif_code);
                    countdownView.setOnClickListener(VerifyCodeLoginActivity.this);
                }
            }
        }, 1000);
    }

    /**
     * The input is plain when empty and bold when it holds one character. At two or more
     * characters the method returns early and leaves the typeface as it already is, which avoids
     * setting it again on every keystroke.
     */
    public final void updateTypeface(TextView inputView) {
        String text = inputView.getText().toString();
        int style;
        if (TextUtils.isEmpty(text)) {
            style = Typeface.NORMAL;
        } else if (text.length() < 2) {
            style = Typeface.BOLD;
        } else {
            return;
        }
        Typeface typeface = Typeface.defaultFromStyle(style);
        inputView.setTypeface(typeface);
    }

    public final void updateLoginButton() {
        String phone = phoneInput.getText().toString();
        String code = codeInput.getText().toString();
        // The button is enabled when the phone field is non-empty and the code is exactly four
        // characters; submitLogin does the stricter numeric checks.
        boolean enabled = !TextUtils.isEmpty(phone) && code.length() == 4;
        loginButton.setEnabled(enabled);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open country picker and leaves the screen only when no picker is
        // showing.
        if (isPopupShowing(CityPopup.class)) {
            dismissPopup(CityPopup.class);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            onBackPressed();
        } else if (id == R.id.signup_button) {
            SensorsTracker.getInstance().trackMobileSignUp();
            // Sign-up is started for a result so that onActivityResult can close this screen when
            // sign-up reports result code 2002.
            startActivityForResult(new Intent(this, RegisterActivity.class), 2002);
        } else if (id == R.id.country_view) {
            showCountryPicker();
        } else if (id == R.id.submit_button) {
            submitLogin();
        } else if (id == R.id.send_code) {
            sendVerifyCode();
        } else if (id == R.id.clear) {
            phoneInput.setText("");
        } else if (id == R.id.switcher_button) {
            // The switcher button just closes this screen and returns to whichever activity opened
            // it.
            finish();
        } else if (id == R.id.wechat_login_button) {
            loginWithWechat();
        }
        // Runs after every branch, including the ones that close the screen, so each click on
        // these views is passed to the analytics helper.
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }
}
