/*
 * No-op implementations of all three ViewPager page-change callbacks, so a subclass overrides only
 * the events it handles, such as onPageSelected.
 */
package app.listener;

import androidx.viewpager.widget.ViewPager;

public abstract class PageChangeListenerAdapter implements ViewPager.OnPageChangeListener {
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
