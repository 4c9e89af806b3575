/*
 * Gson model of an app version reply: display version string, numeric version code, change log,
 * url, a type value and an is_notice flag.
 */
package app.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * 应用版本返回结构
 *
 */
public class AppVersionInfo {

    @SerializedName(value = "change_log")
    public String changeLog;

    @SerializedName(value = "type")
    public int type;

    @SerializedName(value = "version")
    public String version;

    @SerializedName(value = "version_code")
    public int versionCode;

    @SerializedName(value = "is_notice")
    public boolean isNotice;

    @SerializedName(value = "url")
    public String url;
}
