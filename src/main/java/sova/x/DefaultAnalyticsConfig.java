package sova.x;

import com.vk.analytics.AnalyticsConfig;

/**
 * The config VKApplication starts AnalyticsManager with: no values of its own, so every key gives its caller's default.
 */
public class DefaultAnalyticsConfig extends AnalyticsConfig {
}
