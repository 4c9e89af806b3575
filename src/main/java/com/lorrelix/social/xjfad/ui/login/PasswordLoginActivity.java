/*
 * Logs a user in with country code, phone number and password, or with WeChat, and routes to the
 * side screens for sign-up, password reset and verify-code login. Text watchers on both inputs
 * keep the login button, the clear button and the font weight in step with what is typed. A
 * password login result is mapped by error code to a message, to verify-code login, to the
 * downtime screen or to finishLoginAndNavigate. Each success path sets RESULT_OK before finishing,
 * including when verify-code login or sign-up return RESULT_OK, which LoginActivity takes as its
 * cue to close.
 */
package com.lorrelix.social.xjfad.ui.login;

import android.app.Activity;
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

import androidx.annotation.Nullable;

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
import app.listener.SimpleTextWatcher;
import app.net.model.City;
import app.ui.CityPopup;
import app.ui.LoadingDialog;
import app.ui.lifecycle.WeakBiConsumer;
import app.ui.lifecycle.WeakTriConsumer;

public class PasswordLoginActivity extends BaseActivity implements View.OnClickListener {

    public TextView countryCodeView;
    public EditText phoneInput;
    public EditText passwordInput;
    public TextView loginButton;
    public ImageView clearPhoneButton;
    public ImageView passwordToggle;
    /**
     * Country whose code is sent with the phone number; set only through setCountryCode, which
     * ignores null.
     */
    public City selectedCountry;
    /**
     * Created on first use and reused afterwards; null until the country selector is first tapped.
     */
    public CityPopup countryPopup;

    @Override
    public void onInitView(Bundle savedInstanceState) {
        StatusBarUtils.setFitsSystemWindows(this, true);
        StatusBarUtils.setLightStatusBar(this, true);
        setContentView(R.layout.acitivity_login_password);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.register).setOnClickListener(this);
        findViewById(R.id.country_select_root).setOnClickListener(this);
        TextView forgotPasswordView = (TextView) findViewById(R.id.forget_password);
        forgotPasswordView.setOnClickListener(this);
        TextView verifyCodeLoginView = (TextView) findViewById(R.id.verify_code_login);
        verifyCodeLoginView.setOnClickListener(this);
        findViewById(R.id.wechat_login).setOnClickListener(this);

        clearPhoneButton = (ImageView) findViewById(R.id.clear_phone);
        passwordToggle = (ImageView) findViewById(R.id.password_toggle);
        countryCodeView = (TextView) findViewById(R.id.country_code);
        phoneInput = (EditText) findViewById(R.id.phone);
        passwordInput = (EditText) findViewById(R.id.password);
        loginButton = (TextView) findViewById(R.id.login);

        loginButton.setOnClickListener(this);
        passwordToggle.setOnClickListener(this);
        clearPhoneButton.setOnClickListener(this);
        // Starts hidden because the phone field starts empty; the phone watcher shows it once text
        // appears.
        clearPhoneButton.setVisibility(View.INVISIBLE);
        setPasswordVisible(false);
        CommonUtils.enableTypefaceTouch(forgotPasswordView);
        CommonUtils.enableTypefaceTouch(verifyCodeLoginView);

        CountryCodeLoader countryCodeLoader = CountryCodeLoader.getInstance(BaseApp.instance);
        // Preselects the loader's default country so the code label and selectedCountry are filled
        // before the first login attempt.
        setCountryCode(countryCodeLoader.getDefaultCountry());

        phoneInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateTextStyle(phoneInput);
                updateLoginButton();
                // Visibility follows the text length: any character shows the clear button, an
                // empty field hides it.
                clearPhoneButton.setVisibility(s.toString().length() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });
        passwordInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateTextStyle(passwordInput);
                updateLoginButton();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // An open country popup takes the back press and only closes, so the screen stays.
        if (countryPopup != null && countryPopup.isShowing()) {
            countryPopup.dismiss();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.register:
                SensorsTracker.getInstance().trackMobileSignUp();
                // Sign-up and verify-code login run under request codes 2003 and 2002, which
                // onActivityResult treats as finished logins when they return RESULT_OK.
                startActivityForResult(new Intent(this, RegisterActivity.class), 2003);
                break;
            case R.id.country_select_root:
                toggleCountryPopup();
                break;
            case R.id.forget_password:
                startActivity(new Intent(this, ResetPasswordActivity.class));
                break;
            case R.id.verify_code_login:
                startActivityForResult(new Intent(this, VerifyCodeLoginActivity.class), 2002);
                break;
            case R.id.wechat_login:
                startWechatLogin();
                break;
            case R.id.login:
                attemptLogin();
                break;
            case R.id.clear_phone:
                phoneInput.setText("");
                break;
            case R.id.password_toggle:
                // Passes the opposite of the current selected state, so each tap flips between
                // masked and shown.
                setPasswordVisible(!passwordToggle.isSelected());
                break;
        }
    }

    public final void attemptLogin() {
        String password = passwordInput.getText().toString();
        // A parsed value of -1 is treated as no usable number and stops the attempt with a hint.
        long mobile = CommonUtils.parseLongSafe(phoneInput.getText().toString());
        if (mobile == -1) {
            DeviceUtils.showLongToast(BaseApp.instance, R.string.input_mobile_hint);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            DeviceUtils.showLongToast(this, R.string.input_password_hint);
            return;
        }
        // The numeric country code becomes a string, for example code 86 gives "86", without the
        // plus sign shown in the label.
        String countryCode = "" + selectedCountry.code;

        LoadingDialog.showForActivity(this);
        // The dialog shown just before is dismissed in onPasswordLoginResult once AccountManager
        // reports.
        AccountManager.getInstance().loginByPassword(mobile, password, countryCode, add((WeakTriConsumer<Integer, String, AccountInfo>) this::onPasswordLoginResult));
    }

    private void onPasswordLoginResult(Integer errCode, String msg, AccountInfo accountInfo) {
        if (!isAlive())
            return;
        LoadingDialog.dismissForActivity(this);
        // Codes 502, 505, 506 and 20001 each pick a message shown at the end; the other branches
        // return on their own.
        int hintId;
        if (errCode == 0) {
            finishLoginAndNavigate("password");
            return;
        } else if (errCode == 502) {
            hintId = R.string.hint_password_account_mismatch;
        } else if (errCode == 505) {
            hintId = R.string.hint_no_login_password_setuped;
        } else if (errCode == 506) {
            hintId = R.string.hint_account_frozen;
        } else if (errCode == 20001) {
            hintId = R.string.hint_account_offline;
        } else if (errCode == 20080 || errCode == 20081 || errCode == 20082) {
            Intent intent = new Intent(this, VerifyCodeLoginActivity.class);
            intent.putExtra("need_verify", true);
            startActivityForResult(intent, 2002);
            return;
        } else if (errCode == 20131) {
            // 20131 opens the downtime screen with the server message as its time text, then
            // closes with RESULT_OK so LoginActivity closes too.
            DowntimeActivity.startWithTimeText(this, msg);
            setResult(Activity.RESULT_OK);
            finish();
            return;
        } else {
            DeviceUtils.showLongToast(this, R.string.error_operate_post_failed);
            return;
        }
        DeviceUtils.showLongToast(BaseApp.instance, hintId);
    }

    /**
     * Same routing as LoginActivity.finishLoginAndNavigate: an incomplete profile goes to
     * NewerActivity with the provider name, otherwise to MainActivity, and RESULT_OK is set before
     * finishing.
     */
    public final void finishLoginAndNavigate(String provider) {
        if (!AccountManager.getInstance().isProfileComplete()) {
            NewerActivity.start(this, provider);
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        setResult(RESULT_OK);
        finish();
    }

    public final void startWechatLogin() {
        // The loading dialog appears only when WXTools.login returns true; it stays up through the
        // account login and is dismissed by whichever callback ends the flow.
        boolean login = WXTools.INSTANCE.login(this, add((WeakBiConsumer<Integer, SendAuth.Resp>) this::onWechatAuthResult));
        if (login) {
            LoadingDialog.showForActivity(this);
        }
    }

    private void onWechatAuthResult(Integer errCode, @Nullable SendAuth.Resp resp) {
        if (!isAlive())
            return;
        // Codes 1 and 2 have their own messages; any other nonzero code or a null response falls
        // to the generic WeChat failure, and only a zero code with a response goes on to
        // loginByWechat.
        if (errCode == 1) {
            LoadingDialog.dismissForActivity(this);
            DeviceUtils.showLongToast(BaseApp.instance, R.string.wechat_send_failed);
        } else if (errCode == 2) {
            LoadingDialog.dismissForActivity(this);
            DeviceUtils.showLongToast(BaseApp.instance, R.string.wechat_no_installed);
        } else if (errCode != 0 || resp == null) {
            LoadingDialog.dismissForActivity(this);
            DeviceUtils.showLongToast(BaseApp.instance, R.string.login_wechat_failed);
        } else {
            AccountManager.getInstance().loginByWechat(resp.code, resp.state, add((WeakTriConsumer<Integer, String, AccountInfo>) this::onWechatLoginResult));
        }
    }

    private void onWechatLoginResult(Integer errCode, String msg, AccountInfo account) {
        if (!isAlive())
            return;
        // Dismisses the dialog from startWechatLogin, then navigates with provider "wechat" on
        // code 0 or shows the failure message.
        LoadingDialog.dismissForActivity(this);
        if (errCode == 0) {
            finishLoginAndNavigate("wechat");
        } else {
            DeviceUtils.showLongToast(BaseApp.instance, R.string.login_wechat_failed);
        }
    }

    public final void toggleCountryPopup() {
        if (countryPopup != null && countryPopup.isShowing()) {
            countryPopup.dismiss();
        } else {
            // The dismiss listener is attached once, at creation, so each later dismissal copies
            // the popup's selection into the country code.
            if (countryPopup == null) {
                countryPopup = new CityPopup(PasswordLoginActivity.this);
                countryPopup.setOnDismissListener(this::resetCountryCode);
            }
            CommonUtils.runIfAlive(this, this::showCountryPopup);
        }
    }

    // Applies the country picked in the popup once it is dismissed
    private void resetCountryCode() {
        setCountryCode(countryPopup.getSelectedItem());
    }

    private void showCountryPopup(Activity activity) {
        // Hides the keyboard from the phone field before the popup is placed over the country code
        // view at offset 0, 0.
        CommonUtils.hideKeyboard(phoneInput.getWindowToken());
        countryPopup.showAtLocation(countryCodeView, Gravity.NO_GRAVITY, 0, 0);
    }

    public final void setCountryCode(City country) {
        // A null country leaves the previous selection and label unchanged.
        if (country != null) {
            selectedCountry = country;
            countryCodeView.setText("+" + country.code);
        }
    }

    public final void setPasswordVisible(boolean visible) {
        if (!visible) {
            passwordToggle.setSelected(false);
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            passwordToggle.setSelected(true);
            passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
    }

    /**
     * Empty text uses the normal typeface and one character the bold one; at two or more
     * characters the method returns early and keeps whatever typeface is set, so typing from empty
     * turns bold at the first character.
     */
    public final void updateTextStyle(TextView textView) {
        String text = textView.getText().toString();
        if (TextUtils.isEmpty(text)) {
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        } else if (text.length() >= 2) {
            return;
        } else {
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }
    }

    public final void updateLoginButton() {
        String phoneInputText = phoneInput.getText().toString();
        String passwordInputText = passwordInput.getText().toString();
        // Enabled only when the phone is not empty and the password has at least 6 characters: 5
        // keeps it disabled, 6 enables it. The phone is checked for emptiness only; attemptLogin
        // parses it.
        loginButton.setEnabled(!TextUtils.isEmpty(phoneInputText) && !TextUtils.isEmpty(passwordInputText) && passwordInputText.length() >= 6);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Verify-code login and sign-up returning RESULT_OK count as a finished login: RESULT_OK
        // is passed on and this screen closes, while any other result leaves it open.
        if (requestCode == 2002 || requestCode == 2003) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
