/*
 * Requests runtime permissions and routes each result to a callback for that request. Callbacks
 * sit in a static two-level map, from the activity's hashCode to the request code.
 * requestPermissions fills the map, and onRequestPermissionsResult uses and removes the matching
 * entry when called with the same activity and code. clearCallbacks drops all entries for one
 * activity. Below Android M, every requested permission is reported as granted at once.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorrelix.social.xjfad.widgets.PermissionCallbackActivity;

public class PermissionUtils {

    public static final SparseArray<SparseArray<PermissionCallback>> callbacks = new SparseArray<>();

    public interface PermissionCallback {
        void onPermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * Returns true only if each permission is granted; an empty array gives true.
     */
    public static boolean hasPermissions( Context context, String[] permissions){
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
    public static void clearCallbacks(Activity activity) {
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.M)
            return;
        callbacks.remove(activity.hashCode());
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.M)
            return;
        SparseArray<PermissionCallback> pc = callbacks.get(activity.hashCode());
        if (pc == null) {
            return;
        }
        PermissionCallback callback = pc.get(requestCode);
        if (callback == null) {
            return;
        }
        callback.onPermissionResult(activity, requestCode, permissions, grantResults);
        // Removed after the call, so each registered callback fires at most once.
        pc.remove(requestCode);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode, PermissionCallback callback) {
        // Only a PermissionCallbackActivity may pass a callback; with a null callback any activity
        // passes.
        if (!(activity instanceof PermissionCallbackActivity) && callback != null) {
            throw new IllegalArgumentException("使用 PermissionUtils 请求权限传入的 Activity 必须是 PermissionCallbackActivity 的子类，否则不能收到回调");
        }
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.M) {
            // No runtime request happens below M: each permission is answered as granted
            // synchronously, and nothing is stored.
            int[] results = new int[permissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = PackageManager.PERMISSION_GRANTED;
            }
            if(callback!=null) {
                callback.onPermissionResult(activity, requestCode, permissions, results);
            }
            return;
        }
        int hashCode = activity.hashCode();
        SparseArray<PermissionCallback> pc = callbacks.get(hashCode);
        if (pc == null) {
            pc = new SparseArray<>();
            callbacks.put(hashCode, pc);
        }
        if (callback != null) {
            // A second request with the same code for the same activity replaces the earlier
            // callback.
            pc.put(requestCode, callback);
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
