/*
 * Drives a two-step verification screen: the user first picks and uploads a square photo, then
 * passes a live face detection run through the MegLive SDK before the server confirms real-name
 * status. loadVerifyData fetches the screen's SuperVerify data on creation and on pull-to-refresh,
 * and bindSuperVerify fills in the step texts, the highlighted explanation and the photo. Picking
 * a photo goes openGallery, then onActivityResult, handlePickResult and uploadPhoto; confirming
 * goes onConfirmClicked, the camera permission check, requestBizToken, bizTokenCallback,
 * preDetect, startLiveDetect and finally verifyDetectResult. Each asynchronous callback first
 * checks isAlive() and dismisses the loading dialog shown before its request, while photoPath and
 * superVerify are the shared state that updateConfirmState reads to set the step indicator and the
 * confirm button.
 */
package app.ui.users

import android.Manifest
import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.megvii.meglive_sdk.listener.DetectCallback
import com.megvii.meglive_sdk.listener.PreCallback
import com.megvii.meglive_sdk.manager.MegLiveManager
import com.lorrelix.social.xjfad.R
import com.lorrelix.social.xjfad.base.BaseApp
import com.lorrelix.social.xjfad.bean.SuperVerify

import app.account.AccountManager
import app.account.SensorsTracker
import app.device.CommonUtils
import app.device.DeviceUtils
import app.downtime.ApiRequests.VerifyApi
import app.listener.ImageEngineFactory
import app.net.model.BizTokenInfo
import app.net.model.RealNameStatus
import app.ui.LoadingDialog
import app.ui.MessageDialog
import app.ui.PermissionUtils
import app.ui.base.BaseFragment
import app.ui.lifecycle.WeakBiConsumer
import app.ui.lifecycle.WeakConsumer

import kotlin.jvm.JvmStatic

/**
 * All lateinit view fields are assigned in onCreateView, so no method that touches them may run
 * before the view is created; the network callbacks rely on isAlive() for the other end of the
 * lifecycle.
 */
class SuperVerifyFragment : BaseFragment() {

    private lateinit var step1Text: TextView
    private lateinit var step2Text: TextView
    private lateinit var step1Icon: ImageView
    private lateinit var step2Icon: ImageView
    private lateinit var step1Progress: TextView
    private lateinit var step2Progress: TextView
    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var errorLabel: TextView
    private lateinit var uiContent: View
    private lateinit var confirm: TextView
    private lateinit var photo: ImageView
    private lateinit var explain: TextView
    /**
     * Local path of the photo picked in this session. loadPhoto prefers it over the server photo,
     * and updateConfirmState counts it as step one done. uploadPhoto sets it before the upload and
     * puts the previous value back if the upload fails.
     */
    private var photoPath: String? = null
    /**
     * Last successful result of fetchSuperVerify, stored by bindSuperVerify; it stays null until
     * the first load succeeds.
     */
    private var superVerify: SuperVerify? = null

    /**
     * Receives the result of fetchVerifyInfo. Only status 0 with a non-empty bizToken goes on to
     * preDetect; every other outcome is tracked as a failure. A null status shows the default hint
     * dialog. Otherwise CommonUtils.showErrorDialog gets the first chance, and only when it
     * returns false does showTokenError choose a dialog by status. For example, status 20100 that
     * no shared handler claims ends in the verify_hints_1 dialog.
     */
    private val bizTokenCallback = object : WeakBiConsumer<Int, BizTokenInfo> {
        override fun accept(status: Int?, info: BizTokenInfo?) {
            if (!isAlive()) return
            LoadingDialog.dismissForActivity(activity)
            if (status != null && status == 0) {
                val token = info?.bizToken
                if (!token.isNullOrEmpty()) {
                    preDetect(token)
                    return
                }
            }
            SensorsTracker.instance.trackVerificationResult(false, "request token fail:$status")
            if (status == null) {
                showVerifyDialog(R.string.verify_hint, R.string.verify_hints_default)
            } else if (!CommonUtils.showErrorDialog(activity, status, null)) {
                showTokenError(status)
            }
        }
    }

    /**
     * -1 is Activity.RESULT_OK. Only a successful pick for CHOOSE_REQUEST is consumed here;
     * cancelled picks and other request codes go to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PictureConfig.CHOOSE_REQUEST && resultCode == -1) {
            handlePickResult(data)
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Wires the back button, both gallery triggers (the photo and the replace button), confirm and
     * pull-to-refresh, then starts the first load right away. loadVerifyData turns on the refresh
     * spinner itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_super_verify, container, false)
        view.findViewById<View>(R.id.back).setOnClickListener {
            goBack()
        }
        val titleText = view.findViewById<TextView>(R.id.title)
        val privateLink = view.findViewById<TextView>(R.id.private_policy)
        setupTitleAndLink(titleText, privateLink)
        step1Text = view.findViewById(R.id.step1)
        step2Text = view.findViewById(R.id.step2)
        step1Icon = view.findViewById(R.id.step1_icon)
        step2Icon = view.findViewById(R.id.step2_icon)
        step1Progress = view.findViewById(R.id.step1_progress)
        step2Progress = view.findViewById(R.id.step2_progress)
        refresh = view.findViewById(R.id.refresh)
        errorLabel = view.findViewById(R.id.error_label)
        uiContent = view.findViewById(R.id.ui_content)
        confirm = view.findViewById(R.id.confirm)
        photo = view.findViewById(R.id.photo)
        explain = view.findViewById(R.id.explain)
        photo.setOnClickListener {
            openGallery()
        }
        view.findViewById<View>(R.id.replace_btn).setOnClickListener {
            openGallery()
        }
        confirm.setOnClickListener {
            onConfirmClicked()
        }
        refresh.setOnRefreshListener {
            loadVerifyData()
        }
        loadVerifyData()
        return view
    }

    /**
     * Login type 1 gets the super-verify title and every other type the plain one. The policy text
     * is parsed as HTML, using FROM_HTML_MODE_COMPACT from Android N and the deprecated
     * one-argument overload below it, and is then passed to linkifyUrls.
     */
    private fun setupTitleAndLink(title: TextView, privateLink: TextView) {
        val loginType = AccountManager.getInstance().loginType
        title.setText(if (loginType == 1) R.string.title_verify_super else R.string.title_verify)
        privateLink.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(getString(R.string.private_policy), Html.FROM_HTML_MODE_COMPACT)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(getString(R.string.private_policy))
        }
        CommonUtils.linkifyUrls(BaseApp.sApp, privateLink)
    }

    /**
     * superVerify is stored before updateConfirmState so that a server-side photo already counts
     * as step one. The step texts replace the layout defaults only when their keys are present in
     * texts.
     */
    private fun bindSuperVerify(data: SuperVerify) {
        superVerify = data
        updateConfirmState()
        data.texts?.let {
            it["step1"]?.let { s1 ->
                step1Text.text = s1
            }
        }
        data.texts?.let {
            it["step2"]?.let { s2 ->
                step2Text.text = s2
            }
        }
        // "title" is the full sentence and "title_highlight" is the part to emphasise, and each
        // falls back to a string resource. Example: with "Verify to earn more" and "earn more",
        // start is 10 and end is 19, so the colour, bold and 1.2x size spans cover indices 10 to
        // 18. If the substring is absent, indexOf gives -1 and explain keeps its previous text.
        val highlight = data.texts?.get("title") ?: BaseApp.sApp.getString(R.string.female_verify_title)
        val subTitle = data.texts?.get("title_highlight") ?: BaseApp.sApp.getString(R.string.female_verify_explain2_highlight)
        val highlightColor = ContextCompat.getColor(BaseApp.sApp, R.color.colorDarkOrange)
        val sp = SpannableString(highlight)
        val start = highlight.indexOf(subTitle)
        val end = start + subTitle.length
        if (start != -1) {
            sp.setSpan(ForegroundColorSpan(highlightColor), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            sp.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            sp.setSpan(RelativeSizeSpan(1.2F), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            explain.text = sp
        }
        loadPhoto()
    }

    /**
     * There are three outcomes. An account whose isReal is true shows step 2. Otherwise, a picked
     * or server photo shows step 1. With no photo at all, the indicator shows step 0 and confirm
     * is disabled. Confirm stays enabled for verified accounts, so a tap there leads to the
     * already-verified dialog in onConfirmClicked.
     */
    private fun updateConfirmState() {
        val isReal = AccountManager.getInstance().accountLiveData.value?.isReal
        if (isReal == true) {
            updateStepIndicator(2)
        } else {
            if (photoPath != null || superVerify?.photo?.isNotEmpty() == true) {
                updateStepIndicator(1)
            } else {
                updateStepIndicator(0)
                confirm.isEnabled = false
                return
            }
        }
        confirm.isEnabled = true
    }

    /**
     * Maps the step number to icon drawables and progress selection. Any value outside 0 to 2
     * leaves the views unchanged.
     */
    private fun updateStepIndicator(step: Int) {
        when (step) {
            0 -> {
                step1Icon.setImageResource(R.drawable.bg_verify_step_1)
                step2Icon.setImageResource(R.drawable.bg_verify_step_2_disable)
                step1Progress.isSelected = false
                step2Progress.isSelected = false
            }
            1 -> {
                step1Icon.setImageResource(R.drawable.bg_verify_step_ok)
                step2Icon.setImageResource(R.drawable.bg_verify_step_2_enable)
                step1Progress.isSelected = true
                step2Progress.isSelected = false
            }
            2 -> {
                step1Icon.setImageResource(R.drawable.bg_verify_step_ok)
                step2Icon.setImageResource(R.drawable.bg_verify_step_ok)
                step1Progress.isSelected = true
                step2Progress.isSelected = true
            }
        }
    }

    /**
     * A local path wins and is decoded synchronously on the calling thread with BitmapFactory;
     * otherwise the server photo URL is loaded with Glide. The image resource is cleared first in
     * both branches. When neither photo exists, the view keeps whatever it already shows.
     */
    private fun loadPhoto() {
        if (photoPath != null) {
            photo.setImageResource(0)
            photo.scaleType = ImageView.ScaleType.CENTER_CROP
            val bitmap = BitmapFactory.decodeFile(photoPath)
            photo.setImageBitmap(bitmap)
        } else if (superVerify != null && superVerify?.photo?.isNotEmpty() == true) {
            photo.setImageResource(0)
            photo.scaleType = ImageView.ScaleType.CENTER_CROP
            Glide.with(this@SuperVerifyFragment)
                .load(superVerify?.photo).into(photo)
        }
    }

    /**
     * Opens a single-image picker that crops to a 720x720 square (aspect ratio 1:1) at cut-out
     * quality 50 with compression turned off. The result comes back through onActivityResult under
     * CHOOSE_REQUEST.
     */
    private fun openGallery() {
        SensorsTracker.instance.trackClickReupload()
        PictureSelector.create(this@SuperVerifyFragment)
            .openGallery(PictureMimeType.ofImage())
            .imageEngine(ImageEngineFactory.createEngine())
            .selectionMode(PictureConfig.SINGLE)
            .isCompress(false)
            .isEnableCrop(true)
            .cropImageWideHigh(720, 720)
            .withAspectRatio(1, 1)
            .cutOutQuality(50)
            .synOrAsy(true)
            .forResult(PictureConfig.CHOOSE_REQUEST)
    }

    /**
     * Accounts already marked real get the success dialog and never enter detection. Otherwise the
     * camera permission must be held before a token is requested. After the permission request
     * (code 200), the permission is checked again rather than read from grantResults. A refusal is
     * tracked and leads to the settings dialog.
     */
    private fun onConfirmClicked() {
        SensorsTracker.instance.trackClickVerification()
        val isReal = AccountManager.getInstance().accountLiveData.value?.isReal
        if (isReal == true) {
            SensorsTracker.instance.trackRealManVerificationStopped("already")
            showVerifyDialog(R.string.verify_successful_hint, R.string.verify_hints_4)
            SensorsTracker.instance.trackVerificationResult(true, "verified")
            return
        }
        val permissions = arrayOf(Manifest.permission.CAMERA)
        if (PermissionUtils.hasPermissions(context, permissions)) {
            requestBizToken()
        } else {
            PermissionUtils.requestPermissions(activity, permissions, 200, object : PermissionUtils.PermissionCallback {
                override fun onPermissionResult(activity: Activity?, requestCode: Int, requestedPermissions: Array<out String>?, grantResults: IntArray?) {
                    if (PermissionUtils.hasPermissions(context, permissions)) {
                        requestBizToken()
                    } else {
                        SensorsTracker.instance.trackVerificationResult(false, "refuse permission")
                        CommonUtils.showSettingsDialog(this@SuperVerifyFragment.activity, getString(R.string.verify_error_hint_1))
                    }
                }
            })
        }
    }

    /**
     * The loading dialog shown here is dismissed by bizTokenCallback, whatever the outcome.
     */
    private fun requestBizToken() {
        LoadingDialog.showForActivity(activity)
        VerifyApi.fetchVerifyInfo(add(bizTokenCallback))
    }

    /**
     * Builds a dialog with only an OK button, no negative button and a hidden close button; any
     * click dismisses it. Inside this method, explain is the string resource parameter, not the
     * TextView field, and 0 hides the message view. The subtitle shows displayUid, or 0 when no
     * account data is loaded.
     */
    private fun showVerifyDialog(title: Int, explain: Int) {
        val builder = MessageDialog.Builder(activity)
        builder.setCreateListener(object : WeakConsumer<MessageDialog> {
            override fun accept(dialog: MessageDialog) {
                dialog.run {
                    titleView.setText(title)
                    positiveButton.setText(R.string.dialog_ok)
                    if (explain == 0) {
                        this.messageView.visibility = View.GONE
                    } else {
                        this.messageView.setText(explain)
                    }
                    negativeButton.visibility = View.GONE
                    closeButton.visibility = View.INVISIBLE
                    val userId = AccountManager.getInstance().accountLiveData.value?.displayUid ?: 0
                    subtitleView.text = BaseApp.sApp.getString(R.string.your_id_is, userId)
                }
            }
        })
        builder.setClickListener(WeakBiConsumer{dialog: MessageDialog, _: Int ->
            dialog.dismiss()
        })
        builder.build().show()
    }

    /**
     * Called only when the shared error dialog did not handle the status. Each listed status has
     * its own hint text, and 20099 reuses the success wording. Any other status gets
     * verify_hints_default. The failure is tracked before any dialog is shown.
     */
    private fun showTokenError(status: Int) {
        SensorsTracker.instance.trackVerificationResult(false, "request token failed:$status")
        when (status) {
            20099 -> {
                showVerifyDialog(R.string.verify_successful_hint, R.string.verify_hints_4)
                return
            }
            20100 -> {
                showVerifyDialog(R.string.verify_hint, R.string.verify_hints_1)
                return
            }
            20101 -> {
                showVerifyDialog(R.string.verify_hint, R.string.verify_hints_2)
                return
            }
            20117 -> {
                showVerifyDialog(R.string.verify_hint, R.string.verify_hints_3)
                return
            }
            else -> {
                showVerifyDialog(R.string.verify_hint, R.string.verify_hints_default)
            }
        }
    }

    /**
     * Runs only after preDetect reports code 1000. The detection result arrives in onDetectFinish.
     * Code 1000 is the only value that passes the token and data on to verifyDetectResult. For any
     * other code, the shared error dialog is tried, with a network_error toast as the fallback.
     */
    private fun startLiveDetect() {
        LoadingDialog.showForActivity(activity)
        MegLiveManager.getInstance().apply {
            setManifestPack(this@SuperVerifyFragment.context, "com.lorrelix.social.xjfad")
            startDetect(object : DetectCallback {
                override fun onDetectFinish(token: String?, code: Int, detectMsg: String?, data: String?) {
                    if (!isAlive()) return
                    LoadingDialog.dismissForActivity(activity)
                    if (code == 1000) {
                        verifyDetectResult(token!!, data!!)
                    } else {
                        SensorsTracker.instance.trackVerificationResult(false, "detect failed:$code,$detectMsg")
                        if (!CommonUtils.showErrorDialog(activity, code, detectMsg)) {
                            DeviceUtils.helper.showLongToast(this@SuperVerifyFragment.context, R.string.network_error)
                        }
                    }
                }
            })
        }
    }

    /**
     * Sends the detection token and data to AccountManager.verifyRealName. Success needs status 0,
     * a non-null result and isReal set to true together. Any other combination first tries the
     * shared error dialog when a status exists, and otherwise falls back to the low-quality hint.
     * On success the indicator is refreshed before goBack, and the toast uses the application
     * context.
     */
    private fun verifyDetectResult(bizToken: String, data: String) {
        LoadingDialog.showForActivity(activity)
        AccountManager.getInstance().apply {
            verifyRealName(bizToken, data, add(object : WeakBiConsumer<Int?, RealNameStatus?> {
                override fun accept(status: Int?, isReal: RealNameStatus?) {
                    if (!isAlive()) return
                    LoadingDialog.dismissForActivity(activity)
                    if (status == null || status != 0 || isReal == null || !isReal.isReal) {
                        SensorsTracker.instance.trackVerificationResult(false, "verify detect result failed:$status:$isReal")
                        if (status == null || !CommonUtils.showErrorDialog(activity, status, null)) {
                            showVerifyDialog(R.string.verify_hint, R.string.verify_low_quality_hint)
                        }
                    } else {
                        updateConfirmState()
                        goBack()
                        SensorsTracker.instance.trackVerificationResult(true, "success")
                        DeviceUtils.helper.showLongToast(BaseApp.sApp, R.string.verify_successful_hint)
                    }
                }
            }))
        }
    }

    /**
     * The token is handed to the SDK's pre-detection step. onPreStart only records that the camera
     * step was entered. As in startLiveDetect, code 1000 is the only value that continues the
     * flow; any other code goes to the error dialog or the network_error toast.
     */
    private fun preDetect(bizToken: String) {
        LoadingDialog.showForActivity(activity)
        MegLiveManager.getInstance().preDetect(context, bizToken, null, "https://api.megvii.com", object : PreCallback {
            override fun onPreStart() {
                SensorsTracker.instance.trackEnterCameraVerification()
            }

            override fun onPreFinish(bizToken: String?, code: Int, detectMsg: String?) {
                if (!isAlive()) return
                LoadingDialog.dismissForActivity(activity)
                if (code == 1000) {
                    startLiveDetect()
                } else {
                    SensorsTracker.instance.trackVerificationResult(false, "pre detect failed:$code,$detectMsg")
                    if (!CommonUtils.showErrorDialog(activity, code, detectMsg)) {
                        DeviceUtils.helper.showLongToast(context, R.string.network_error)
                    }
                }
            }
        })
    }

    /**
     * The new photo is shown before the upload starts, and the old path is kept so a failure can
     * restore it. Any status other than 0 rolls the photo back and shows a toast chosen by status.
     * For 20117 the message depends on login type 1. On success, a true isReal marks the account
     * as real through fetchAccountInfo, and updateConfirmState then refreshes the steps.
     */
    private fun uploadPhoto(file: String) {
        if (!isAlive()) return
        val oldPhoto = photoPath
        photoPath = file

        loadPhoto()

        LoadingDialog.showForActivity(activity)

        VerifyApi.uploadVerifyDefault(file, 1, add(object : WeakBiConsumer<Int, Boolean> {
            override fun accept(status: Int?, isReal: Boolean?) {
                if (!isAlive()) return
                LoadingDialog.dismissForActivity(activity)
                if (status == null || status != 0) {
                    SensorsTracker.instance.trackUploadPhotoFailed("super verify",
                        "upload failed",
                        "path:$file,ret:$status")
                    // restore the photo shown before this upload
                    photoPath = oldPhoto
                    loadPhoto()
                    // server_error is the message for any failing status not listed in the when
                    // block below.
                    var error = R.string.server_error
                    when {
                        status == 20113 -> {
                            error = R.string.error_photo_disable
                        }
                        status == 20118 -> {
                            error = R.string.error_photo_content_indisable
                        }
                        status == 20117 -> {
                            val loginType = AccountManager.getInstance().loginType
                            error = if (loginType == 1) R.string.error_photo_taken_by_camera else R.string.sensitive_hint
                            DeviceUtils.helper.showLongToast(BaseApp.sApp, error)
                            return
                        }
                        status == 20122 -> {
                            error = R.string.verify_btn_disable
                        }
                    }
                    DeviceUtils.helper.showLongToast(BaseApp.sApp, error)
                    return
                }
                if (isReal!!) {
                    AccountManager.getInstance().fetchAccountInfo { info -> info.isReal = true }
                }
                updateConfirmState()
            }
        }))
    }

    /**
     * Only the first selected item is used. A null or empty list returns silently, a null item is
     * tracked, and an empty media path is both tracked and shown as a toast before anything is
     * uploaded.
     */
    private fun handlePickResult(data: Intent?) {
        val selectList = PictureSelector.obtainMultipleResult(data)
                ?: return
        if (selectList.isEmpty()) {
            return
        }
        val media = selectList[0]
        if (media == null) {
            SensorsTracker.instance.trackUploadPhotoFailed("super verify", "media empty", "")
            return
        }
        val path = CommonUtils.getMediaPath(media)
        if (TextUtils.isEmpty(path)) {
            DeviceUtils.helper.showLongToast(BaseApp.sApp, R.string.text_error_1)
            SensorsTracker.instance.trackUploadPhotoFailed("super verify", "path empty", CommonUtils.mediaToString(media))
            return
        }
        CommonUtils.doNothing(path)
        uploadPhoto(path)
    }

    /**
     * Turns the spinner on unless a swipe has already done so. A failure with status 20099 closes
     * the screen with the verify_hints_4 toast. Other failures show a tappable retry label, hide
     * the content and enable pull-to-refresh. Success hides the label, shows the content and
     * disables pull-to-refresh, so no further reload is offered after that.
     */
    private fun loadVerifyData() {
        if (!refresh.isRefreshing) {
            refresh.isRefreshing = true
        }
        VerifyApi.fetchSuperVerify(add(object : WeakBiConsumer<Int, SuperVerify> {
            override fun accept(status: Int?, data: SuperVerify?) {
                if (!isAlive()) return
                refresh.isRefreshing = false
                if (status == null || status != 0 || data == null) {
                    if (status != null && status == 20099) {
                        goBack()
                        DeviceUtils.helper.showLongToast(BaseApp.sApp, R.string.verify_hints_4)
                        return
                    }
                    refresh.isEnabled = true
                    errorLabel.visibility = View.VISIBLE
                    uiContent.visibility = View.INVISIBLE
                    errorLabel.setText(R.string.error_click_reload)
                    errorLabel.setOnClickListener {
                        loadVerifyData()
                    }
                } else {
                    refresh.isEnabled = false
                    errorLabel.visibility = View.GONE
                    uiContent.visibility = View.VISIBLE
                    bindSuperVerify(data)
                }
            }
        }))
    }

    /**
     * newInstance takes no arguments and returns a fresh fragment with no Bundle set.
     */
    companion object {
        @JvmStatic
        fun newInstance(): SuperVerifyFragment {
            return SuperVerifyFragment()
        }
    }
}
