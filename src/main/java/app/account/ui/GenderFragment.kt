/*
 * Lets the user pick one gender, stored as 1 or 2 with 0 meaning none, then saves it. Clicks on
 * the two options toggle selectedGender and the marker views. Done either warns that nothing is
 * chosen or calls saveGender, which shows a loading dialog and hands the request result to
 * GenderSaveCallback. On success that callback calls goToNewerSlide, which moves the host
 * NewerActivity to its next step.
 */
package app.account.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lorrelix.social.xjfad.R
import com.lorrelix.social.xjfad.base.BaseApp
import com.lorrelix.social.xjfad.ui.login.newer.NewerActivity
import app.account.AccountManager
import app.device.DeviceUtils
import app.ui.LoadingDialog
import app.ui.base.BaseFragment

class GenderFragment : BaseFragment(), View.OnClickListener {
    /**
     * 0 means no choice, 1 the male option and 2 the female option; only selectGender changes it.
     */
    private var selectedGender = 0
    private lateinit var maleSelector: ImageView
    private lateinit var femaleSelector: ImageView
    private lateinit var reminder: TextView

    private fun saveGender(gender: Int) {
        val ctx = activity ?: return
        LoadingDialog.showForActivity(ctx)
        AccountManager.getInstance().requestSlideVerify(gender,
                add(GenderSaveCallback(ctx, this, gender)))
    }

    /**
     * Called by GenderSaveCallback after a successful save; it does nothing unless the host
     * activity is a NewerActivity.
     */
    fun goToNewerSlide() {
        val ctx = activity ?: return
        if (ctx is NewerActivity) {
            showFragment(ctx.createStepFragment("slide"), true)
        }
    }

    private fun confirmGender() {
        if (selectedGender == 0) {
            DeviceUtils.showLongToast(BaseApp.instance, R.string.select_your_gender)
        } else {
            saveGender(selectedGender)
        }
    }

    private fun selectGender(gender: Int) {
        // Tapping the chosen option again clears it. With 1 selected, tapping male gives 0 and
        // hides both markers, while tapping female gives 2.
        selectedGender = if (selectedGender == gender) 0 else gender
        maleSelector.visibility = if (selectedGender == 1) View.VISIBLE else View.GONE
        femaleSelector.visibility = if (selectedGender == 2) View.VISIBLE else View.GONE
        // INVISIBLE rather than GONE keeps the reminder's space in the layout, so nothing shifts
        // when it appears.
        reminder.visibility = if (selectedGender == 0) View.INVISIBLE else View.VISIBLE
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.male_select -> selectGender(1)
            R.id.female_select -> selectGender(2)
            R.id.done -> confirmGender()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_gender, container, false)
        root.findViewById<View>(R.id.male_select).setOnClickListener(this)
        root.findViewById<View>(R.id.female_select).setOnClickListener(this)
        root.findViewById<View>(R.id.done).setOnClickListener(this)
        maleSelector = root.findViewById(R.id.male_selector)
        femaleSelector = root.findViewById(R.id.female_selector)
        reminder = root.findViewById(R.id.reminder)
        return root
    }

    companion object GenderFragmentFactory {
        @JvmStatic
        fun create(): GenderFragment = GenderFragment()
    }
}
