/*
 * Wraps common Android device queries and UI actions as static calls: each outer DeviceUtils
 * function forwards to the Helper object, which does the work and can also be reached through the
 * helper property. Helper reads platform services such as display density, running processes,
 * displays, connectivity and installed packages, and it starts activities. When the caller's
 * context is not an Activity, it adds FLAG_ACTIVITY_NEW_TASK to the launch. Both toast helpers
 * share one toast field on DeviceUtils and cancel the previous toast before showing a new one. The
 * network checks and startApp catch exceptions, print the stack trace and fall back to false or to
 * doing nothing.
 */
package app.device

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Process
import android.text.TextUtils
import android.view.WindowManager
import android.widget.Toast
import java.util.Locale

@Suppress("unused")
object DeviceUtils {

    /**
     * Returns the same Helper singleton on every access, so Kotlin callers can write
     * DeviceUtils.helper.x() and reach members the outer object does not forward.
     */
    val helper: Helper
        get() = Helper

    /**
     * Holds the last toast shown by either the long or the short helper, so a new toast can cancel
     * the one still on screen.
     */
    private var toast: Toast? = null

    @JvmStatic
    fun dp2px(context: Context, dp: Float): Int = helper.dp2px(context, dp)

    @JvmStatic
    fun getProcessName(context: Context): String? = helper.getProcessName(context)

    @JvmStatic
    fun getScreenSize(context: Context): Point = helper.getScreenSize(context)

    @JvmStatic
    fun isNetworkConnected(context: Context?): Boolean = helper.isNetworkConnected(context)

    @JvmStatic
    fun isWifiConnected(context: Context?): Boolean = helper.isWifiConnected(context)

    @JvmStatic
    fun startApp(context: Context, pkg: String?) = helper.startApp(context, pkg)

    @JvmStatic
    @SuppressLint("QueryPermissionsNeeded")
    fun openBrowser(context: Context?, url: String?) = helper.openBrowser(context, url)

    @JvmStatic
    fun showLongToast(context: Context?, resId: Int) = helper.showLongToast(context, resId)

    @JvmStatic
    fun showLongToast(context: Context?, text: String?) = helper.showLongToast(context, text)

    @JvmStatic
    fun showShortToast(context: Context?, resId: Int) = helper.showShortToast(context, resId)

    object Helper {
        @JvmStatic
        fun dp2px(context: Context, dp: Float): Int {
            // Density is the scale factor from dp to px, for example 2.75 on a device at about 440
            // dpi.
            val scale: Float = context.resources.displayMetrics.density
            // Adding 0.5 before truncating rounds to the nearest integer for non-negative input:
            // 10 dp at 2.75 gives 27.5 + 0.5 = 28.0, which becomes 28 px.
            return (dp * scale + 0.5f).toInt()
        }

        @JvmStatic
        fun getLaunchIntent(cxt: Context, pkg: String?): Intent? {
            val pm: PackageManager = cxt.packageManager
            // The !! throws NullPointerException for a null pkg; startApp catches it. The result
            // is null when the package has no launchable activity, and apply only runs on a
            // non-null intent.
            val intent: Intent? = pm.getLaunchIntentForPackage(pkg!!)?.apply {
                this.addCategory(Intent.CATEGORY_LAUNCHER)
                // flag设置正确跳转
                if (cxt !is Activity) {
                    this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
            return intent
        }

        @JvmStatic
        fun getProcessName(context: Context): String? {
            val pid: Int = Process.myPid()
            val activityManager: ActivityManager =
                context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val listTaskInfo: List<RunningAppProcessInfo>? = activityManager.runningAppProcesses
            // Linear scan of the running app processes for the entry whose pid matches this
            // process. It returns null when the list is null or nothing matches.
            listTaskInfo?.forEach {
                if (it.pid == pid) {
                    return it.processName
                }
            }
            return null
        }

        @JvmStatic
        fun getScreenSize(context: Context): Point {

            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 and later, Context.display throws UnsupportedOperationException for a
                // context not tied to a display; that case yields a 0 by 0 Point instead of a
                // crash.
                val display = try { context.display } catch (e: UnsupportedOperationException) { null }
                Point(display?.width ?: 0, display?.height ?: 0)
            } else {
                val windowManager =
                    context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                // Before API 30, the size comes from the window manager's default display.
                val w: Int = windowManager.defaultDisplay.width
                val h: Int = windowManager.defaultDisplay.height
                Point(w, h)
            }
        }

        // Exposes the private mutable list as a read-only List view; it is the same instance, not
        // a copy.
        val packageNames: List<String>
            get() = DeviceUtils.packageNames

        /**
         * 判断app是否安装
         */
        @JvmStatic
        @SuppressLint("QueryPermissionsNeeded")
        fun isAppInstalled(context: Context, packageName: String): Boolean {
            // Scans every installed package and returns true on the first exact name match, false
            // when none match.
            context.packageManager?.getInstalledPackages(0)?.forEach {
                if (packageName == it.packageName) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun isNetworkConnected(context: Context?): Boolean {
            var isConnected = false
            try {
                if (context != null) {
                    val manager =
                        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // On API 23 and later, this requires NET_CAPABILITY_VALIDATED, meaning the
                        // active network has passed the system's connectivity check, not just that
                        // a link exists. If no capabilities come back, nc!! throws and the catch
                        // leaves the result false.
                        val nc = manager.getNetworkCapabilities(manager.activeNetwork)
                        isConnected = nc!!.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    } else {
                        // Older API path: both isConnected and the CONNECTED state must hold. A
                        // null active network info leaves the result false.
                        val mNetworkInfo: NetworkInfo? = manager.activeNetworkInfo
                        if (mNetworkInfo != null) {
                            isConnected = mNetworkInfo.isConnected
                                    && mNetworkInfo.state == NetworkInfo.State.CONNECTED
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return isConnected
        }

        @JvmStatic
        fun isWifiConnected(context: Context?): Boolean {
            var isConnected = false
            try {
                if (context != null) {
                    val manager =
                        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    // Queries only the Wi-Fi network type; a null result, for example when the
                    // device has no Wi-Fi, leaves the result false.
                    val networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                    if (networkInfo != null) {
                        isConnected =
                            networkInfo.isConnected && networkInfo.state == NetworkInfo.State.CONNECTED
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return isConnected
        }

        /**
         * 启动第三方App
         * 注意：Intent设置flags要判别是否是Activity.
         */
        @JvmStatic
        fun startApp(cxt: Context, pkg: String?) {
            try {
                val intent: Intent? = getLaunchIntent(cxt, pkg)
                if (intent != null) {
                    // A null intent, meaning the package is missing or has no launcher activity,
                    // is silently ignored. Any exception from the lookup or the start is caught
                    // below.
                    cxt.startActivity(intent)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * 注意：设置flags要判别是否是Activity.
         */
        @JvmStatic
        @SuppressLint("QueryPermissionsNeeded")
        fun openBrowser(context: Context?, url: String?) {
            // A null context or a null or empty url makes this a no-op.
            if (context != null && !TextUtils.isEmpty(url)) {
                val intent = Intent().apply {
                    this.action = Intent.ACTION_VIEW
                    this.data = Uri.parse(url)
                    // flag设置正确跳转
                    if (context !is Activity) {
                        this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                }
                // Checking that an activity can handle the URI avoids ActivityNotFoundException
                // when no browser or viewer is available.
                if (intent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(intent)
                }
            }
        }

        @JvmStatic
        fun setLocale(context: Context?, locale: Locale?) {
            if (context == null || locale == null) {
                return
            }
            val resources = context.resources
            val configuration = resources.configuration
            val displayMetrics = resources.displayMetrics
            // Sets the locale on the live Configuration object of these resources, then pushes it
            // back, so later resource lookups through this context use the new locale.
            configuration.setLocale(locale)
            configuration.locale = locale
            resources.updateConfiguration(configuration, displayMetrics)
        }

        @JvmStatic
        fun showLongToast(context: Context?, resId: Int) {
            if (context != null) {
                // Resolves the string resource and delegates to the text overload, so both
                // overloads share the cancel-and-replace behavior.
                helper.showLongToast(context, context.getString(resId))
            }
        }

        @JvmStatic
        fun showLongToast(context: Context?, text: String?) {
            if (context != null) {
                // Cancel first so that repeated calls replace the visible toast instead of
                // queueing behind it.
                toast?.cancel()
                // The toast is built from the application context, so the stored field does not
                // keep the caller's Activity alive.
                toast = Toast.makeText(context.applicationContext, text, Toast.LENGTH_LONG)
                toast?.show()
            }
        }

        @JvmStatic
        fun showShortToast(context: Context?, resId: Int) {
            if (context != null) {
                // Resolves the string resource and delegates to the text overload below, which
                // shares the toast field with the long variant.
                helper.showShortToast(context, context.getString(resId))
            }
        }

        @JvmStatic
        fun showShortToast(context: Context?, text: String?) {
            if (context != null) {
                toast?.cancel()
                toast = Toast.makeText(context.applicationContext, text, Toast.LENGTH_SHORT)
                toast?.show()
            }
        }
    }

    /**
     * Private package name list; it is readable from outside only through Helper.packageNames.
     */
    private val packageNames: MutableList<String> = mutableListOf(
        "com.lorrelix.softkeyboard",
        "com.badambiz.kinobazar.zvod",
        "com.badamkino",
        "cn.wlantv.kznk",
        "cc.kixmix.video",
        "com.badambiz.gamehall",
        "com.nur.ime",
        "cn.ulinix.app.uqur",
        "com.nur.reader",
        "com.tawarim.baray",
        "cn.ulinix.app.appmarket",
        "com.elipbe.dict",
        "com.badambiz.live"
    )
}
