/*
 * Holds banner indicator sizes as pixel constants. Each is converted from dp by BannerUtils.dp2px
 * once, when the class initializes, and the int cast drops any fractional pixel, so a result of
 * 10.5 becomes 10.
 */
package app.banner.config;

import com.youth.banner.util.BannerUtils;

public class IndicatorDimens {

    /**
     *  间距5dp
     * */
    public static final int indicatorMargin = (int) BannerUtils.dp2px(5.0F);
    /**
     *  小圆点直径7dp
     * */
    public static final int indicatorSelectedWidth = (int) BannerUtils.dp2px(7.0F);
    /**
     *  小圆点上部间距5dp
     * */
    public static final int indicatorTopMargin = (int) BannerUtils.dp2px(5.0F);
    /**
     *  小圆点下部间距5dp
     * */
    public static final int indicatorBottomMargin = (int) BannerUtils.dp2px(5.0F);
    /**
     *  描边宽度3dp
     * */
    public static final int indicatorStrokeWidth = (int) BannerUtils.dp2px(3.0F);
    /**
     *  圆角直径3dp
     * */
    public static final int indicatorRadius = (int) BannerUtils.dp2px(3.0F);


}
