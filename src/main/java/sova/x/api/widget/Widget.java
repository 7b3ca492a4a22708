package sova.x.api.widget;

/**
 * A community's app widget on its profile; the profile only keeps whether it has one.
 */
public class Widget {
}
