/*
 * Inspects HTTP response bodies for an application-level result code and turns two codes into
 * failed calls. The body is buffered in full and read from a clone, gunzipped when needed, so the
 * caller still gets the unread original bytes. Result 20131 posts a downtime screen and 30000
 * posts a toast to the main thread, and each then throws IOException.
 */
package app.downtime

import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import com.lorrelix.social.xjfad.base.BaseApp
import com.lorrelix.social.xjfad.ui.login.DowntimeActivity

import app.device.CommonUtils
import app.device.DeviceUtils

import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.http.promisesBody

import okio.Buffer
import okio.GzipSource

import org.json.JSONObject

import java.io.IOException
import java.nio.charset.StandardCharsets

class DowntimeInterceptor : Interceptor {

    /**
     * Bound to the main looper so the activity launch and the toast run on the UI thread, whatever
     * thread intercept runs on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val responseBody = response.body!!
        val contentLength = responseBody.contentLength()
        if (!response.promisesBody()) {
            return response
        }
        // Bodies with an encoding other than none, identity or gzip, such as br, pass through
        // unread.
        if (hasUnsupportedEncoding(response.headers)) {
            return response
        }
        val source = responseBody.source()
        // Loads the whole body into the source's buffer without consuming it, so reading a clone
        // below leaves the returned response intact.
        source.request(Long.MAX_VALUE)
        var buffer = source.buffer
        if ("gzip".equals(response.headers["Content-Encoding"], ignoreCase = true)) {
            // Decompresses a copy into a fresh buffer, and the response keeps its gzipped bytes.
            GzipSource(buffer.clone()).use { gzippedResponseBody ->
                buffer = Buffer()
                buffer.writeAll(gzippedResponseBody)
            }
        }
        val contentType = responseBody.contentType()
        val charset = contentType?.charset(StandardCharsets.UTF_8) ?: StandardCharsets.UTF_8
        if (contentLength != 0L) {
            val string = buffer.clone().readString(charset)
            var result = -1
            var message: String? = null
            // If parsing fails, result stays -1 and no branch matches. If result parses but
            // message is absent, result keeps its value and message stays null.
            try {
                if (!TextUtils.isEmpty(string)) {
                    val jsonObject = JSONObject(string)
                    result = jsonObject.getInt("result")
                    message = jsonObject.getString("message")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            when (result) {
                20131 -> {
                    // server in downtime state!!!
                    mainHandler.post { startDowntimeActivity(message) }
                    throw IOException("server downtime!!!")
                }
                30000 -> {
                    mainHandler.post { DeviceUtils.helper.showShortToast(BaseApp.context, message) }
                    throw IOException("Service define error!!!")
                }
            }

        }

        return response
    }

    private fun hasUnsupportedEncoding(headers: Headers): Boolean {
        val contentEncoding = headers["Content-Encoding"] ?: return false
        return (!(contentEncoding.equals("identity", ignoreCase = true))
                && !contentEncoding.equals("gzip", ignoreCase = true))
    }

    private fun startDowntimeActivity(timeTest: String?) {
        // The activity is read when the posted task runs, and nothing starts if it is no longer
        // alive.
        val activity = BaseApp.currentActivity
        if (CommonUtils.isActivityAlive(activity)) {
            DowntimeActivity.startWithTimeText(activity, timeTest)
        }
    }
}
