/*
 * Collects a nickname and a birthday and submits them as the account profile. Confirm stays
 * disabled until both fields hold text; this is rechecked on each nickname edit and again when the
 * date picker closes through DatePickerDismissListener. Submitting shows a loading dialog and
 * sends the values to AccountManager, and ProfileSaveCallback then calls navigateToMain on
 * success. The page title may be replaced by text fetched for "profile" through TitleCallback.
 */
package app.account.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.lorrelix.social.xjfad.R
import com.lorrelix.social.xjfad.ui.main.MainActivity
import app.account.AccountManager
import app.account.SensorsTracker
import app.downtime.ApiRequests
import app.listener.SimpleTextWatcher
import app.ui.DatePickerDialog
import app.ui.LoadingDialog
import app.ui.base.BaseFragment

class ProfileSetupFragment : BaseFragment(), View.OnClickListener {
    private lateinit var confirm: TextView
    private lateinit var nickname: EditText
    /**
     * Public because DatePickerDismissListener writes the picked date into it.
     */
    lateinit var birthday: TextView

    fun navigateToMain() {
        val ctx = activity ?: return
        startActivity(Intent(ctx, MainActivity::class.java))
        ctx.overridePendingTransition(R.anim.activity_open_in, R.anim.activity_open_out)
        // Finishing the activity takes the setup screen off the back stack, so pressing back on
        // the main screen does not return here.
        ctx.finish()
    }

    fun updateConfirmState() {
        confirm.isEnabled = nickname.text.toString().isNotEmpty() && birthday.text.toString().isNotEmpty()
    }

    private fun showBirthdayPicker(buttonView: View?) {
        val ctx = activity ?: return
        // Hides the keyboard first so it does not cover the popup shown at the bottom of the
        // window; a null manager simply skips this step.
        val manager = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        manager?.hideSoftInputFromWindow(buttonView?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        val dlg = DatePickerDialog(ctx)
        // Whenever the popup is dismissed, the listener writes the date and re-evaluates confirm.
        dlg.setOnDismissListener(DatePickerDismissListener(dlg, this@ProfileSetupFragment, buttonView))
        dlg.showAtLocation(buttonView, Gravity.BOTTOM, 0, 0)
    }

    /**
     * 自我介绍完成
     */
    private fun submitProfile() {
        val activity = activity ?: return
        // The nickname is trimmed before sending, and the birthday is sent as the formatted text
        // the picker wrote.
        val nicknameText = nickname.text.trim().toString()
        val birthdayText = birthday.text.toString()
        LoadingDialog.showForActivity(activity)
        AccountManager.getInstance().updateAccountInfo(null, nicknameText, birthdayText,
                add(ProfileSaveCallback(activity, this)))
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.confirm -> {
                submitProfile()
            }
            R.id.birthday -> showBirthdayPicker(v)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        SensorsTracker.getInstance().trackRegisterInformationPage()
        val view = inflater.inflate(R.layout.fragment_profile, container, false)
        confirm = view.findViewById(R.id.confirm)
        nickname = view.findViewById(R.id.name)
        birthday = view.findViewById(R.id.birthday)
        confirm.setOnClickListener(this)
        birthday.setOnClickListener(this)
        nickname.addTextChangedListener(object : SimpleTextWatcher() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateConfirmState()
            }
        })
        ApiRequests.LoginApi.fetchTips("profile",
                add(TitleCallback(view.findViewById(R.id.title), this)))
        return view
    }

    companion object ProfileSetupFactory {
        @JvmStatic
        fun create() = ProfileSetupFragment()
    }
}
