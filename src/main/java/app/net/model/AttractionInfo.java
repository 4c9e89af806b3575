/*
 * Gson model whose nested object carries only the "is_finish" flag, read into isFinished.
 */
package app.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * attraction信息返回结构
 *
 */
public class AttractionInfo {
    @SerializedName(value = "attraction")
    public AttractionDetail attraction;

    public static class AttractionDetail {
        @SerializedName(value = "is_finish")
        public boolean isFinished;
    }
}
