/*
 * One page of results: the items of type T and the has_more flag from the reply.
 */
package app.net.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 获取分页返回结构
 * 
 */
public class PagedList<T> {

    @SerializedName(value = "list")
    public List<T> list;

    @SerializedName(value = "has_more")
    public boolean hasMore;
}
