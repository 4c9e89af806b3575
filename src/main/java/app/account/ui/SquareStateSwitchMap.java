/*
 * Holds a lookup table, filled once when the class loads, that turns each
 * DataSourceAndHandler.State constant into a small branch number so switch code can branch on an
 * int.
 */
package app.account.ui;

import com.lorrelix.social.xjfad.ui.square.DataSourceAndHandler;

/**
 * DataSourceAndHandler.State 到 switch 分支序号的映射
 */
public final class SquareStateSwitchMap {

    /**
     * Indexed by ordinal and sized from values(), so every constant has a slot; any constant not
     * set below reads 0.
     */
    public static final int[] $SwitchMap$com$lorrelix$social$xjfad$ui$square$DataSourceAndHandler$State = new int[DataSourceAndHandler.State.values().length];

    static {
        // EMPTY maps to 1, FAILED to 2, LOADING to 3 and SUCCESS to 4.
        $SwitchMap$com$lorrelix$social$xjfad$ui$square$DataSourceAndHandler$State[DataSourceAndHandler.State.EMPTY.ordinal()] = 1;
        $SwitchMap$com$lorrelix$social$xjfad$ui$square$DataSourceAndHandler$State[DataSourceAndHandler.State.FAILED.ordinal()] = 2;
        $SwitchMap$com$lorrelix$social$xjfad$ui$square$DataSourceAndHandler$State[DataSourceAndHandler.State.LOADING.ordinal()] = 3;
        $SwitchMap$com$lorrelix$social$xjfad$ui$square$DataSourceAndHandler$State[DataSourceAndHandler.State.SUCCESS.ordinal()] = 4;
    }

}
