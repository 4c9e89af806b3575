// Stand-in for the app's backend (its real server can't be had), written from the app's calls;
// not the server's own source.
package backend;

/**
 * Thrown by an endpoint to answer {"result": code, "message": message, "data": null}. A null
 * message takes the text for the code from content.json "messages".
 *
 * <p>Result codes the app reads (where):
 * <ul>
 * <li>{@link #SESSION_INVALID} 10005: session key unknown or replaced: "Your login has expired.
 * Please log in again" (JobActivity, EditFavoriteActivity: text_relogin_tip); LauncherActivity sends
 * any non-zero answer of get_my_info to the login screen.</li>
 * <li>{@link #DOWNTIME} 20131: the account is shut out for a while; the message is the remaining
 * time in whole seconds (DowntimeInterceptor → DowntimeActivity.startWithTimeText → toIntOrNull).</li>
 * </ul>
 */
public class ApiError extends Exception {
    public static final int SESSION_INVALID = 10005;
    public static final int DOWNTIME = 20131;
    /** The stand-in's own code for a missing or malformed field (the app shows its generic text). */
    public static final int BAD_PARAM = 10001;

    public final int code;

    public ApiError(int code) {
        this(code, null);
    }

    public ApiError(int code, String message) {
        super(message, null, false, false);
        this.code = code;
    }

    public static ApiError badParam(String field) {
        return new ApiError(BAD_PARAM, "bad or missing field: " + field);
    }
}
