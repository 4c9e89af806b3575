package com.lorrelix.social.xjfad.ui.square;

import com.lorrelix.social.xjfad.bean.VoiceData;
import com.lorrelix.social.xjfad.widgets.DragCardView;

import app.ui.lifecycle.WeakBiConsumer;
import app.ui.lifecycle.WeakConsumer;
import app.voice.swipe.VoiceCardFragment;

/**
 * Contract between the card square screen and its data provider: loading cards, handling swipes
 * and dismissals, and reporting load state.
 */
public interface DataSourceAndHandler {

    public static enum State {

        LOADING, FAILED, EMPTY, SUCCESS;

        /**
         * Returns a new array on every call, so callers may change it without affecting other
         * callers.
         */
        public static State[] getAll() {
            return new State[]{LOADING, FAILED, EMPTY, SUCCESS};
        }
    }

    /**
     * 为卡片面板发起数据请求
     *
     * @param card   要刷新数据的卡片面板
     * @param getter 数据处理回调
     */
    public void loadVoiceData(VoiceCardFragment card, WeakBiConsumer<Integer, VoiceData> getter);

    /**
     * 处理卡片面板的滑动选择
     *
     * @param card   选择中的卡片面板
     * @param choice 滑动方向
     * @param getter 处理结果回调
     */
    public void onCardSwipe(VoiceCardFragment card,
            DragCardView.Direction choice,
            WeakConsumer<Boolean> getter);

    /**
     * 获取数据状态对应的显示消息
     *
     * @param state 数据状态
     * @return 状态消息
     */
    public String getStateMessage(State state);

    /**
     * 是否有更多数据要加载
     *
     * @return true - 有更多，false - 无法再获取更多
     */
    public boolean hasMoreData();

    /**
     * True while a data request is in flight.
     */
    public boolean isRefreshing();

    public void onCardDismissed(VoiceCardFragment card, VoiceCardFragment.VoiceCard voiceCard, DragCardView.Direction choice);
}
