/*
 * Wraps one user of type T, read from either the "user" or the "pair_user" key.
 */
package app.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * 用户信息包装类
 * 
 */
public class UserWrapper<T> {

    @SerializedName(value = "user", alternate = { "pair_user" })
    public T user;
}
