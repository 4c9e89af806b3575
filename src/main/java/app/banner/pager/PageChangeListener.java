/*
 * Declares callbacks for pager scrolling, page selection and scroll-state changes;
 * positionOffsetPixels is in pixels.
 */
package app.banner.pager;

import androidx.annotation.Px;

/**
 * Page change interface
 */
public interface PageChangeListener {

  void onPageScrolled(int position, float positionOffset, @Px int positionOffsetPixels);

  void onPageSelected(int position);

  void onPageScrollStateChanged(int state);

}
