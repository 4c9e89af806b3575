/*
 * Declares a banner page-change listener that also exposes the IndicatorConfig it draws with.
 */
package app.banner.indicator;

import com.youth.banner.config.IndicatorConfig;

import app.banner.pager.PageChangeListener;

/**
 * Indicator that provides its config
 */
public interface IndicatorProvider extends PageChangeListener {

  IndicatorConfig getIndicatorConfig();

}
