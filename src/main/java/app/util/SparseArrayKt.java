/*
 * Copies a SparseArray's values, in ascending key order, into a new ArrayList; the keys themselves
 * are dropped.
 */
package app.util;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class SparseArrayKt {

    @NotNull
    public static final <T> List<T> toMutableList(@NotNull SparseArray<T> sparseArray) {
        List<T> list = new ArrayList<>();
        for (int j = 0, size = sparseArray.size(); j < size; ++j) {
            // Looking up keyAt(j) yields the j-th stored value, the same as valueAt(j).
            list.add(sparseArray.get(sparseArray.keyAt(j)));
        }
        return list;
    }
}
