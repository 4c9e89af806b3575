/*
 * Turns a past timestamp into a localized "N units ago" string using the Clock time. elapsedBucket
 * sorts the elapsed milliseconds into minute, hour, day, year or beyond-30-years tiers. Each of
 * the three format methods then picks its own string set for that tier. Each count is the whole
 * number of units, raised to at least 1.
 */
package chat.message;

import android.content.Context;

import com.lorrelix.social.xjfad.R;

import app.device.Clock;

/**
 * 相对时间格式化:按经过时长分档(分钟 / 小时 / 天 / 年 / 更久),返回对应的本地化文案。
 *
 * <p>形参依赖传进来的 Context 拿资源;本类本身无状态。
 */
public class RelativeTimeFormat {

    /** 默认档 R.string.m_minute_before / m_hour_before / m_day_before / m_year_before。 */
    public static String formatElapsedTime(Context context, long time) {
        // A timestamp in the future makes elapsed negative. It lands in tier 0 and prints as 1
        // minute, because the count is raised to 1.
        long elapsed = Clock.currentTimeMillis() - time;
        int tier = elapsedBucket(elapsed);
        switch (tier) {
            case 0:
                return context.getString(R.string.m_minute_before,
                        (int) Math.max(1, elapsed / (1000 * 60)));
            case 1:
                return context.getString(R.string.m_hour_before,
                        (int) Math.max(1, elapsed / (1000 * 60 * 60)));
            case 2:
                return context.getString(R.string.m_day_before,
                        (int) Math.max(1, elapsed / (1000L * 60 * 60 * 24)));
            case 3:
                return context.getString(R.string.m_year_before,
                        (int) Math.max(1, elapsed / (1000L * 60 * 60 * 24 * 365)));
            default:
                // Tier 4, thirty years or more, shows a fixed text with no count.
                return context.getString(R.string.m_week_before_text);
        }
    }

    /** 备用文案(R.string.m_minute_before_2 等)。 */
    public static String formatElapsedTimeAlt(Context context, long time) {
        // Same tiers and counts as formatElapsedTime; only the string resources differ.
        long elapsed = Clock.currentTimeMillis() - time;
        int tier = elapsedBucket(elapsed);
        switch (tier) {
            case 0:
                return context.getString(R.string.m_minute_before_2,
                        (int) Math.max(1, elapsed / (1000 * 60)));
            case 1:
                return context.getString(R.string.m_hour_before_2,
                        (int) Math.max(1, elapsed / (1000 * 60 * 60)));
            case 2:
                return context.getString(R.string.m_day_before_2,
                        (int) Math.max(1, elapsed / (1000L * 60 * 60 * 24)));
            case 3:
                return context.getString(R.string.m_year_before_2,
                        (int) Math.max(1, elapsed / (1000L * 60 * 60 * 24 * 365)));
            default:
                return context.getString(R.string.m_week_before_2);
        }
    }

    /** 经过时长 clamp 到非负,未来时间按 0 处理。 */
    public static String formatElapsedTimeClamped(Context context, long time) {
        // Future times become 0 elapsed, which is tier 0 and a count of 1 minute, the same output
        // the other methods give.
        long elapsed = Math.max(0, Clock.currentTimeMillis() - time);
        int tier = elapsedBucket(elapsed);
        switch (tier) {
            case 0:
                return context.getString(R.string.m_minute_before_3,
                        (int) Math.max(1, elapsed / (1000 * 60)));
            case 1:
                return context.getString(R.string.m_hour_before_3,
                        (int) Math.max(1, elapsed / (1000 * 60 * 60)));
            case 2:
                return context.getString(R.string.m_day_before_3,
                        (int) Math.max(1, elapsed / (1000L * 60 * 60 * 24)));
            case 3:
                return context.getString(R.string.m_year_before_3,
                        (int) Math.max(1, elapsed / (1000L * 60 * 60 * 24 * 365)));
            default:
                return context.getString(R.string.m_week_before_3);
        }
    }

    /** 0=分钟档 / 1=小时档 / 2=天档(一年内) / 3=年档(30 年内) / 4=更久。 */
    public static int elapsedBucket(long diff) {
        // The year constants use a long multiplier because 30 years, 946080000000 ms, does not fit
        // in an int. The hour and day bounds, up to 86400000, fit.
        if (diff < 1000 * 60 * 60) return 0;
        if (diff < 1000 * 60 * 60 * 24) return 1;
        if (diff < 1000L * 60 * 60 * 24 * 365) return 2;
        // A year is counted as 365 days, so leap days make the year count drift slightly over long
        // spans.
        if (diff < 1000L * 60 * 60 * 24 * 365 * 30) return 3;
        return 4;
    }
}
