/*
 * Lets the user pick a year, month and day on three linked wheels and stores the confirmed choice
 * in selectedDate. The year list is filled once. Choosing a year rebuilds the month list, which
 * then rebuilds the day list, so each wheel's range depends on the wheel before it. When the
 * chosen year and month are the current ones, months and days are capped at today, and the year
 * list ends 18 years before the current year. showAtLocation clears the previous result, and the
 * positive button sets a new one and dismisses.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.zyyoona7.wheel.IWheelEntity;
import com.zyyoona7.wheel.WheelView;

import app.device.DeviceUtils;
import app.ui.lifecycle.LifecyclePopupWindow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DatePickerDialog extends LifecyclePopupWindow implements View.OnClickListener {

    public final WheelView<WheelItem> yearWheel;
    public final WheelView<WheelItem> monthWheel;
    public final WheelView<WheelItem> dayWheel;

    /**
     * Null from each showAtLocation until the positive button is tapped; null after dismissal
     * means no date was confirmed.
     */
    public Calendar selectedDate;

    public DatePickerDialog(Context context) {
        super(context);
        setAnimationStyle(2131951882);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFocusable(true);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = LayoutInflater.from(context).inflate(2131558648, null);
        setContentView(view);
        dayWheel = view.findViewById(R.id.wheel_day);
        yearWheel = view.findViewById(R.id.wheel_year);
        monthWheel = view.findViewById(R.id.wheel_month);
        view.findViewById(R.id.positive_button).setOnClickListener(this);
        styleWheel(context, dayWheel);
        styleWheel(context, yearWheel);
        styleWheel(context, monthWheel);
        // Order matters: months read the selected year and days read the selected month, so years
        // must be filled first.
        initYears();
        updateMonths();
        updateDays();
        // Listeners are attached only after the first fill, so the calls above set the initial
        // ranges explicitly.
        yearWheel.setOnItemSelectedListener((w, d, p) -> onYearSelected(w, d, p));
        monthWheel.setOnItemSelectedListener((w, d, p) -> onMonthSelected(w, d, p));
    }

    private void onYearSelected(WheelView v, WheelItem data, int pos) {
        updateMonths();
    }

    private void onMonthSelected(WheelView v, WheelItem data, int pos) {
        updateDays();
    }

    public final void styleWheel(Context ctx, WheelView wheel) {
        wheel.setTextSize(DeviceUtils.dp2px(ctx, 24), false);
        wheel.setTypeface(Typeface.DEFAULT, true);
        wheel.setSelectedItemTextColor(0xff424242);
        wheel.setNormalItemTextColor(0xffE0E0E0);
        wheel.setAutoFitTextSize(true);
        wheel.setCurved(false);
        wheel.setCyclic(true);
        wheel.setLineSpacing(8, true);
        wheel.setNormalItemTextColor(0xff888888);
    }

    public final void updateDays() {
        WheelItem year = yearWheel.getSelectedItemData();
        WheelItem month = monthWheel.getSelectedItemData();
        if (year == null || month == null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        // Day 1 keeps set() from rolling over: on the 31st, setting February would otherwise move
        // the calendar into March and give the wrong maximum. month.value is Calendar's zero-based
        // month.
        calendar.set(year.value, month.value, 1);
        int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        Calendar today = Calendar.getInstance();
        int todayDayOfMonth = today.get(Calendar.DAY_OF_MONTH);
        // For the current year and month, days after today are cut off; on the 12th only days 1 to
        // 12 are offered.
        if (year.value == today.get(Calendar.YEAR) && month.value == today.get(Calendar.MONTH)) {
            daysInMonth = todayDayOfMonth;
        }
        List<WheelItem> days = dayWheel.getData();
        WheelItem lastDay = dayWheel.getSelectedItemData();
        // The list is rebuilt only when the day count changes, so moving between two 31-day months
        // leaves the wheel untouched.
        if (days == null || days.size() != daysInMonth) {
            List<WheelItem> items = new ArrayList<>();
            for (int i = 1; i <= daysInMonth; i++) {
                items.add(new WheelItem(i, BaseApp.application.getString(2131886293, i)));
            }
            dayWheel.setData(items);
            // 根据上一次的位置重设当前位置
            if (lastDay == null || lastDay.value > daysInMonth) {
                dayWheel.setSelectedItemPosition(0);
            } else {
                dayWheel.setSelectedItemPosition(lastDay.value - 1);
            }
        }
    }

    public final void updateMonths() {
        WheelItem selectedYear = yearWheel.getSelectedItemData();
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);

        int monthCount = 12;
        // Months after the current one are dropped for the current or a later year. The second
        // check does the same when the year is at most 18 years back, which among the listed years
        // holds only for the newest one. With a zero-based current month of 4, five months remain.
        if (selectedYear != null && selectedYear.value >= currentYear) {
            monthCount = currentMonth + 1;
        }
        if (currentYear - selectedYear.value <= 18) {
            monthCount = currentMonth + 1;
        }
        ArrayList<WheelItem> months = new ArrayList<>();
        for (int i = 0; i < monthCount; i++) {
            String label = BaseApp.application.getString(2131886297, i + 1);
            // Labels are one-based for display, while values stay zero-based to match Calendar.
            months.add(new WheelItem(i, label));
        }
        // 重设 month
        WheelItem lastMonth = monthWheel.getSelectedItemData();
        monthWheel.setData(months);
        if (lastMonth == null) {
            // 首次加载
            monthWheel.setSelectedItemPosition(0);
            return;
        }
        // 根据上一次的位置重设当前位置
        updateDays();
    }

    public final void initYears() {
        int startYear = Calendar.getInstance().get(Calendar.YEAR);
        // The newest selectable year is 18 years before the current one, and the list runs 100
        // years downward from it.
        startYear -= 18;
        List<WheelItem> years = new ArrayList<>();
        int defaultYearPosition = 0;
        for (int year = startYear; year > startYear - 100; year--) {
            years.add(new WheelItem(year, BaseApp.application.getString(2131886304, year)));
            // 默认定位到 2000 年
            if (year > 2000) {
                defaultYearPosition++;
            }
        }
        yearWheel.setData(years);
        yearWheel.setSelectedItemPosition(defaultYearPosition);
    }

    public Calendar getSelectedDate() {
        return selectedDate;
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        WheelItem year = yearWheel.getSelectedItemData();
        WheelItem month = monthWheel.getSelectedItemData();
        WheelItem day = dayWheel.getSelectedItemData();
        // A wheel with no selection ends in an exception, and the click is tracked before it is
        // thrown.
        if (year == null || month == null || day == null) {
            IllegalStateException exception = new IllegalStateException("year month day should not be null");
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
            throw exception;
        }
        // getInstance starts from now, so only the date fields are replaced and the time of day
        // stays the current one.
        selectedDate = Calendar.getInstance();
        selectedDate.set(year.value, month.value, day.value);
        dismiss();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // Clears the last result so that closing without confirming leaves selectedDate null.
        selectedDate = null;
        super.showAtLocation(parent, gravity, x, y);
    }

    /**
     * Wheel entry pairing the number used in date arithmetic with its display text: a full year, a
     * zero-based month or a one-based day.
     */
    public static class WheelItem implements IWheelEntity {

        public String label;
        public int value;

        public WheelItem(int value, String label) {
            this.value = value;
            this.label = label;
        }

        @Override
        public String getWheelText() {
            return label;
        }
    }
}
