// Stand-in for com.zyyoona7.wheel.IWheelEntity (zyyoona7 WheelView library), which no package
// registry serves. Written from the app's callers (DatePickerDialog.WheelItem).
package com.zyyoona7.wheel;

/** An item that gives the text WheelView shows for it. */
public interface IWheelEntity {
    String getWheelText();
}
