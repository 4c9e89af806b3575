/*
 * Gson model holding one int read from the JSON key "ts".
 */
package app.net.model;

import com.google.gson.annotations.SerializedName;

public class TimestampInfo {
    @SerializedName("ts")
    public int timestamp;
}
