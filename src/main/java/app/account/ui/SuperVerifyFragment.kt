/*
 * Drives a two-step verification screen: it loads the user's existing verification record, lets
 * them pick and upload a square cropped photo, then runs a camera liveness check and submits its
 * result. Server and SDK results arrive through callbacks, and each one checks isAlive before
 * touching views; a loading dialog is shown before each asynchronous step and dismissed inside its
 * callback. The picked local path and the loaded SuperVerify record are the shared state that
 * updateConfirmButton and refreshPhoto both read to choose the step indicator and the displayed
 * image. Verification runs in a fixed order: camera permission, token fetch, pre-detect, detect,
 * then real-name submit.
 */
package app.account.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.account.AccountManager
import app.account.SensorsTracker
import app.device.CommonUtils
import app.device.DeviceUtils
import app.downtime.ApiRequests
import app.listener.ImageEngineFactory
import app.net.model.BizTokenInfo
import app.net.model.RealNameStatus
import app.ui.LoadingDialog
import app.ui.MessageDialog
import app.ui.PermissionUtils
import app.ui.base.BaseFragment
import app.ui.lifecycle.WeakBiConsumer
import app.ui.lifecycle.WeakConsumer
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
import com.lorrelix.social.xjfad.ui.login.newer.NewerActivity
import com.lorrelix.social.xjfad.ui.web.WebViewActivity

/**
 * Advancing to the profile step works only when the host activity is a NewerActivity; in other
 * hosts openProfile does nothing.
 */
class SuperVerifyFragment : BaseFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): SuperVerifyFragment {
            return SuperVerifyFragment()
        }
    }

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
    /**
     * Path of the photo picked in this session. When it is non-null it takes precedence over
     * superVerify.photo in refreshPhoto, and uploadPhoto restores its previous value when an
     * upload fails.
     */
    private var localPath: String? = null
    /**
     * Last record loaded from the server. Its photo URL counts as an already uploaded photo only
     * when it is non-empty.
     */
    private var superVerify: SuperVerify? = null

    /**
     * Fetches the verification record and switches between the content and error states. On
     * success pull-to-refresh is disabled, so the record is not reloaded while content shows. On
     * failure refresh is re-enabled and the error label retries by calling this method again.
     */
    private fun loadSuperVerify() {
        // Turns on the spinner itself, so loads started from onCreateView or the error label look
        // the same as a pull.
        if (!refresh.isRefreshing) {
            refresh.isRefreshing = true
        }
        ApiRequests.VerifyApi.fetchSuperVerify(add(WeakBiConsumer<Int, SuperVerify> { ret, verify ->
            if (isAlive) {
                refresh.isRefreshing = false
                if (ret == 0 && verify != null) { //load success
                    refresh.isEnabled = false
                    errorLabel.visibility = View.GONE
                    uiContent.visibility = View.VISIBLE
                    applyVerifyData(verify)
                } else if (ret == 20099) {
                    openProfile()
                    DeviceUtils.showLongToast(
                                    BaseApp.sApp,
                                    R.string.super_verify_tab_help_tips)
                } else {
                    refresh.isEnabled = true
                    errorLabel.visibility = View.VISIBLE
                    uiContent.visibility = View.INVISIBLE
                    errorLabel.setText(R.string.friend_fail_tips)
                    errorLabel.setOnClickListener(View.OnClickListener {
                        loadSuperVerify()
                    })
                }
            }
        }))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 188 matches the request code passed to forResult in openGallery5. Cancelled picks and
        // every other request go to the base class.
        if (requestCode == 188 && resultCode == Activity.RESULT_OK) {
            handlePickResult(data)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun handlePickResult(data: Intent?) {
        // Only the first item is used because the selector runs in SINGLE mode. A null or empty
        // list does nothing and is not tracked.
        val selectList = PictureSelector.obtainMultipleResult(data)
        if (selectList?.isNotEmpty() == true) {
            val media = selectList[0]
            if (media != null) {
                val path = CommonUtils.getMediaPath(media)
                // An unresolvable path is reported by toast and tracking, and nothing is uploaded,
                // so the previously shown photo stays in place.
                if (TextUtils.isEmpty(path)) {
                    DeviceUtils.showLongToast(
                                    BaseApp.sApp,
                                    R.string.friend_image_obtain_error)
                    SensorsTracker.getInstance().trackUploadPhotoFailed(
                            "register super verify", "path empty",
                            CommonUtils.mediaToString(media))
                } else {
                    CommonUtils.doNothing(path)
                    uploadPhoto(path)
                }
            } else {
                SensorsTracker.getInstance()
                        .trackUploadPhotoFailed(
                                "register super verify",
                                "media empty", "")
            }
        }
    }

    /**
     * Shows the picked image right away, before the server confirms it, and keeps the old path so
     * the preview can be rolled back. For example, with a prior local path A and a new path B, a
     * failed upload sets localPath back to A and redraws A. With no prior path, localPath becomes
     * null and refreshPhoto falls back to the server photo URL.
     */
    private fun uploadPhoto(path: String) {
        if (isAlive) {
            val tmpBackup = localPath
            localPath = path
            refreshPhoto()

            LoadingDialog.showForActivity(activity)
            ApiRequests.VerifyApi.uploadVerifyImage(path, 1, 1, add(WeakBiConsumer<Int, Boolean> { ret, aBoolean ->
                if (isAlive) {
                    LoadingDialog.dismissForActivity(activity)
                    if (ret == 0) {
                        // Only a successful upload recomputes the step state. Because localPath is
                        // now non-null, the indicator moves to at least step 1.
                        updateConfirmButton()
                    } else {
                        SensorsTracker.getInstance().trackUploadPhotoFailed("register super verify", "upload failed", "path:$path,ret:$ret")
                        localPath = tmpBackup
                        refreshPhoto()
                        // Maps upload error codes to messages. Code 20117 picks a different text
                        // when loginType is 1, and any unlisted code falls back to the generic
                        // photo error.
                        val textId = when (ret) {
                            20113 -> R.string.friend_photo_obtain_fail
                            20118 -> R.string.avatar_test_fail
                            20117 -> if (AccountManager.getInstance().loginType == 1)
                                R.string.add_photo_tip_validate_fail_stranger_user
                            else
                                R.string.add_photo_tip_validate_fail
                            20122 -> R.string.add_photo_tip_validate_fail_watermark
                            else -> R.string.err_photo
                        }
                        DeviceUtils.showLongToast(
                                BaseApp.sApp, textId)
                    }
                }
            }))
        }
    }

    /**
     * Opens a single-image picker that crops to 1:1 at 720×720 with cut-out quality 50. The result
     * comes back through onActivityResult with request code 188. Both the photo view and the
     * upload button call this.
     */
    private fun openGallery5() {
        SensorsTracker.getInstance().trackRegisterVerificationPhotoUploadClick()
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(ImageEngineFactory.createEngine())
                .selectionMode(PictureConfig.SINGLE)
                .isCompress(false)
                .isEnableCrop(true)
                .cropImageWideHigh(720, 720)
                .withAspectRatio(1, 1)
                .cutOutQuality(50)
                .synOrAsy(true)
                .forResult(188)
    }

    /**
     * Derives the step in priority order. An account already marked real gives step 2; otherwise
     * any local or non-empty server photo gives step 1; otherwise step 0. Confirm is enabled only
     * for steps 1 and 2. For example, a record whose photo is "" with no local pick gives step 0
     * and a disabled button.
     */
    private fun updateConfirmButton() {
        // Reads the current LiveData value, so the result reflects the last account state posted,
        // not a fresh fetch.
        val info = AccountManager.getInstance().accountLiveData.value
        val step: Int
        if (info?.isReal == true) {
            step = 2
        } else if (localPath != null || superVerify?.photo?.takeIf { url -> url.isNotEmpty() } != null) {
            step = 1
        } else {
            setStepState(0)
            confirm.isEnabled = false
            return
        }
        setStepState(step)
        confirm.isEnabled = true
    }

    /**
     * The local path wins over the server URL. setImageResource(0) clears the previous drawable
     * before the new image is set. If neither source exists, the view is left as it is.
     */
    private fun refreshPhoto() {
        val path = localPath
        val fileUrl = superVerify?.photo?.takeIf { url -> url.isNotEmpty() }
        if (path != null) {
            photo.setImageResource(0)
            photo.scaleType = ImageView.ScaleType.CENTER_CROP
            photo.setImageBitmap(BitmapFactory.decodeFile(path))
        } else if (fileUrl != null) {
            photo.setImageResource(0)
            photo.scaleType = ImageView.ScaleType.CENTER_CROP
            Glide.with(this).load(fileUrl).into(photo)
        }
    }

    /**
     * Stores the record first because updateConfirmButton and refreshPhoto both read superVerify.
     * The views must already be bound.
     */
    private fun applyVerifyData(data: SuperVerify) {
        superVerify = data
        updateConfirmButton()
        refreshPhoto()
    }

    /**
     * First network step of verification. A non-empty bizToken leads to preDetect2; anything else
     * is tracked and passed to showErrorDialog with no feature string.
     */
    private fun requestBizToken() {

        LoadingDialog.showForActivity(activity)

        ApiRequests.VerifyApi.fetchVerifyInfo(add(WeakBiConsumer<Int, BizTokenInfo> { ret, info ->
            if (isAlive) {
                LoadingDialog.dismissForActivity(activity)
                val token = info?.bizToken
                if (ret == 0 && !token.isNullOrEmpty()) {
                    preDetect2(info.bizToken!!)
                } else {
                    SensorsTracker.getInstance().trackRegisterVerificationResult(false, "request token fail:$ret")
                    showErrorDialog(ret, null)
                }
            }
        }))
    }

    /**
     * Prepares the liveness SDK with the token. Only code 1000 continues to startDetect. Other
     * codes go to showErrorDialog together with the SDK's feature string, which chooses the
     * message for codes 6000 and 4200.
     */
    private fun preDetect2(bizToken: String) {
        LoadingDialog.showForActivity(activity)

        // 初始化
        MegLiveManager.getInstance().preDetect(context, bizToken, null,
                "https://api.megvii.com", object : PreCallback {
            override fun onPreStart() {}
            override fun onPreFinish(resultToken: String?, code: Int, feature: String?) {
                if (isAlive) {
                    LoadingDialog.dismissForActivity(activity)
                    if (code == 1000) {
                        startDetect()
                    } else {
                        SensorsTracker.getInstance().trackRegisterVerificationResult(false, "pre detect fail:$code:$feature")
                        showErrorDialog(code, feature)
                    }
                }
            }
        })
    }

    /**
     * Runs the camera liveness check after a successful pre-detect. The package name is set on the
     * manager before startDetect is called. On code 1000 the SDK's token and data are forwarded to
     * submitVerify.
     */
    private fun startDetect() {
        LoadingDialog.showForActivity(activity)
        val instance = MegLiveManager.getInstance()
        instance.setManifestPack(context, "com.lorrelix.social.xjfad")
        instance.startDetect(object : DetectCallback {
            override fun onDetectFinish(token: String?,
                                        code: Int,
                                        feature: String?,
                                        data: String?) {
                if (isAlive) {
                    LoadingDialog.dismissForActivity(activity)

                    if (code == 1000) {
                        submitVerify(token!!, data!!)
                    } else {
                        SensorsTracker.getInstance().trackRegisterVerificationResult(false, "detect fail:$code:$feature")
                        showErrorDialog(code, feature)
                    }
                }
            }
        })
    }

    /**
     * The activity is captured up front so the dialog is dismissed on the same host it was shown
     * on. Success needs both ret 0 and status.isReal; then the step indicator is recomputed, a
     * toast is shown and the flow advances to the profile step.
     */
    private fun submitVerify(token: String, data: String) {
        val host = activity
        LoadingDialog.showForActivity(host)
        AccountManager.getInstance().verifyRealName(token, data, add(WeakBiConsumer<Int, RealNameStatus> { ret, status ->
            if (isAlive) {
                LoadingDialog.dismissForActivity(host)
                if (ret == 0 && status?.isReal == true) {
                    updateConfirmButton()
                    DeviceUtils.showLongToast(BaseApp.sApp, R.string.friend_verify_success)
                    openProfile()
                    SensorsTracker.getInstance().trackRegisterVerificationResult(true, "verify success")
                } else {
                    SensorsTracker.getInstance().trackRegisterVerificationResult(false, "verify fail:$ret:$status")
                    showErrorDialog(ret, null)
                }
            }
        }))
    }

    /**
     * Chooses the dialog title and message from the result code. Some branches show their own
     * dialog and return early, and code 6000 with an unrecognized feature shows no dialog at all.
     * For example, code 4200 with feature MOBILE_PHONE_NOT_SUPPORT shows the device-not-supported
     * message, while 4200 with any other feature shows the token-retry message under the generic
     * error title.
     */
    private fun showErrorDialog(ret: Int, feature: String?) {
        val errId = when (ret) {
            20100 -> R.string.friend_identity_check_fail
            // Same code that loadSuperVerify handles; here it shows the success-titled dialog
            // instead of navigating.
            20099 -> {
                showDialog(R.string.friend_verify_success, R.string.super_verify_tab_help_tips)
                return
            }
            20117 -> R.string.super_verify_face_mismatch
            20101 -> R.string.super_verify_request_fail
            6000 -> when (feature) {
                "FACE_INIT_FAIL" -> R.string.rp_camera_open_failed
                "LIVENESS_FAILURE" -> R.string.friend_identity_check_liveness_fail
                "DEVICE_NOT_SUPPORT" -> R.string.wallet_plan_tip2
                "USER_CANCEL" -> R.string.rp_user_cancel
                "INVALID_BUNDLE_ID" -> R.string.rp_authentication_package_name_is_inconsistent
                "NO_CAMERA_PERMISSION" -> R.string.rp_camera_permission_missing
                "NO_WRITE_EXTERNAL_STORAGE_PERMISSION" -> R.string.rp_storage_write_permission_missing
                "GO_TO_BACKGROUND" -> R.string.rp_please_retry
                "NETWORK_ERROR" -> R.string.issue_update_network_error
                else -> return
            }
            4200 -> if (feature == "MOBILE_PHONE_NOT_SUPPORT") {
                showDialog(R.string.rp_error, R.string.wallet_plan_tip2)
                return
            } else {
                R.string.rp_get_bizToken_fail_please_retry
            }
            -1 -> R.string.rp_request_fail_please_retry
            -2 -> R.string.rp_request_fail_please_retry
            9000 -> R.string.super_verify_avatar_file_error
            4300 -> R.string.rp_open_camera_failed
            5000 -> {
                showDialog(R.string.rp_error, R.string.issue_update_network_error)
                return
            }
            else -> R.string.super_verify_tab_help_failed_info
        }
        showDialog(R.string.rp_error, errId)
    }

    /**
     * Builds a one-button message dialog. ResultDialogBinder fills the views when the dialog is
     * created, and DialogDismissCallback closes it on a click.
     */
    private fun showDialog(titleRes: Int, messageRes: Int) {
        val builder = MessageDialog.Builder(activity)
        builder.setCreateListener(ResultDialogBinder(titleRes, messageRes))
        builder.setClickListener(DialogDismissCallback)
        builder.build().show()
    }

    /**
     * Maps step 0, 1 or 2 onto the two icons and the selected state of the two progress labels.
     * Any other value leaves them unchanged.
     */
    private fun setStepState(step: Int) {
        when (step) {
            0 -> {
                step1Icon.setImageResource(R.drawable.vector_sirdax_super_verify_uncheck)
                step2Icon.setImageResource(R.drawable.vector_sirdax_super_verify_unfinish)
                step1Progress.isSelected = false
                step2Progress.isSelected = false
            }
            1 -> {
                step1Icon.setImageResource(R.drawable.vector_sirdax_super_verify_success)
                step2Icon.setImageResource(R.drawable.vector_sirdax_super_verify_running)
                step1Progress.isSelected = true
                step2Progress.isSelected = false
            }
            2 -> {
                step1Icon.setImageResource(R.drawable.vector_sirdax_super_verify_success)
                step2Icon.setImageResource(R.drawable.vector_sirdax_super_verify_success)
                step1Progress.isSelected = true
                step2Progress.isSelected = true
            }
        }
    }

    /**
     * Handler for the confirm button. An account already marked real only sees the success dialog.
     * Otherwise the camera permission is checked and, if missing, requested with code 200 before
     * requestBizToken starts the chain.
     */
    private fun startVerification() {
        SensorsTracker.getInstance().trackRegisterClickVerification()
        val info = AccountManager.getInstance().accountLiveData.value
        if (info?.isReal == true) {
            showDialog(R.string.friend_verify_success, R.string.super_verify_tab_help_tips)
            SensorsTracker.getInstance().trackRegisterVerificationResult(true, "already verify success")
        } else {
            val perms = arrayOf(Manifest.permission.CAMERA)
            if (PermissionUtils.hasPermissions(context, perms)) {
                requestBizToken()
            } else {
                PermissionUtils.requestPermissions(
                        activity, perms, 200,
                        object: PermissionUtils.PermissionCallback {
                            override fun onPermissionResult(act: Activity?, requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {
                                // The grant arrays are not read. The permission is checked again
                                // directly, and a refusal opens a dialog that points to the system
                                // settings.
                                if (PermissionUtils.hasPermissions(context, perms)) {
                                    requestBizToken()
                                } else {
                                    SensorsTracker.getInstance()
                                            .trackRegisterVerificationResult(false, "permission refuse")
                                    CommonUtils.showSettingsDialog(activity, getString(R.string.zprj_permission_camera))
                                }
                            }
                        })
            }
        }
    }

    /**
     * The title depends on loginType. The privacy text is HTML: the API 24+ overload with compact
     * mode is used where available, and the deprecated overload below that.
     */
    private fun setupTitleAndLink(title: TextView, privateLink: TextView) {
        title.setText(if (AccountManager.getInstance().loginType == 1)
            R.string.add_photo_tip_stranger_user_verify else R.string.super_verify_tab_help_title)

        privateLink.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(getString(R.string.super_verify_tab_help_checked_privacy_link), Html.FROM_HTML_MODE_COMPACT)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(getString(R.string.super_verify_tab_help_checked_privacy_link))
        }

        // Runs after the HTML text is set so that its links become clickable.
        CommonUtils.linkifyUrls(BaseApp.sApp, privateLink)
    }

    /**
     * Binds every lateinit view before loadSuperVerify and the tips fetch start, because their
     * callbacks write to these fields.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_super_verify, container, false)
        val title: TextView = root.findViewById(R.id.title)
        val privateLink: TextView = root.findViewById(R.id.privacy_check)
        setupTitleAndLink(title, privateLink)
        step1Text = root.findViewById(R.id.step1)
        step2Text = root.findViewById(R.id.step2)
        step1Icon = root.findViewById(R.id.step1_icon)
        step2Icon = root.findViewById(R.id.step2_icon)
        step1Progress = root.findViewById(R.id.step1_progress)
        step2Progress = root.findViewById(R.id.step2_progress)
        refresh = root.findViewById(R.id.refresh)
        errorLabel = root.findViewById(R.id.error_label)
        uiContent = root.findViewById(R.id.ui_content)
        confirm = root.findViewById(R.id.confirm)
        photo = root.findViewById(R.id.photo)
        root.findViewById<TextView>(R.id.why_fail).setOnClickListener {
            // The base URL comes from a system property, with a default when the property is
            // unset.
            WebViewActivity.launch(activity, System.getProperty("app.static.url", "http://static.example") + "/verify_reason.html", getString(R.string.issue))
            SensorsTracker.getInstance().trackRegisterClickWhyFail()
        }
        photo.setOnClickListener { openGallery5() }
        root.findViewById<View>(R.id.upload).setOnClickListener { openGallery5() }
        confirm.setOnClickListener { startVerification() }
        refresh.setOnRefreshListener { loadSuperVerify() }
        loadSuperVerify()
        // The tips callback keeps the title view and the fragment so it can replace the title and
        // step texts with values from the server.
        ApiRequests.LoginApi.fetchTips("real_verify", add(SuperVerifyInfoCallback(title, this)))
        return root
    }

    /**
     * Moves to the profile step only when hosted by NewerActivity; in any other host this does
     * nothing.
     */
    private fun openProfile() {
        val host = activity
        if (host is NewerActivity) {
            showFragment(host.createStepFragment("profile"), true)
        }
    }

    /**
     * Overrides the title and step texts only for keys that are present with non-empty values, so
     * missing keys keep the layout text. It checks fragment.isAlive itself because it writes to
     * the fragment's fields directly.
     */
    internal class SuperVerifyInfoCallback(private val title: TextView, private val fragment: SuperVerifyFragment) : WeakBiConsumer<Int?, HashMap<String?, String?>?> {
        override fun accept(ret: Int?, map: HashMap<String?, String?>?) {
            if (fragment.isAlive && ret != null && map != null) {
                val t = map["top"]
                if (t?.isNotEmpty() == true) {
                    title.text = t
                }
                val s1 = map["step1"]
                if (s1?.isNotEmpty() == true) {
                    fragment.step1Text.text = s1
                }
                val s2 = map["step2"]
                if (s2?.isNotEmpty() == true) {
                    fragment.step2Text.text = s2
                }
            }
        }
    }

    /**
     * Fills a one-button dialog: the negative button is hidden and the close button invisible, and
     * a message of 0 hides the message view. The subtitle shows the account's display id, or 0
     * when no account value is loaded.
     */
    private class ResultDialogBinder(private val titleRes: Int, private val explainRes: Int) : WeakConsumer<MessageDialog> {
        override fun accept(dialog: MessageDialog) {
            dialog.titleView.setText(titleRes)
            dialog.positiveButton.setText(R.string.ok)
            if (explainRes == 0) {
                dialog.messageView.visibility = View.GONE
            } else {
                dialog.messageView.setText(explainRes)
            }
            dialog.negativeButton.visibility = View.GONE
            dialog.closeButton.visibility = View.INVISIBLE

            dialog.subtitleView.visibility = View.VISIBLE
            val accountId = AccountManager.getInstance().accountLiveData.value?.displayUid ?: 0
            dialog.subtitleView.text = BaseApp.sApp.getString(R.string.your_id_is, accountId)
        }
    }

    /**
     * Holds no state, so a single object serves every dialog built by showDialog. The button index
     * is ignored.
     */
    private object DialogDismissCallback : WeakBiConsumer<MessageDialog, Int>{
        override fun accept(dialog: MessageDialog?, which: Int?) {
            dialog?.dismiss()
        }
    }

}
