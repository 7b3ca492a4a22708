/*
 * Callback with one method receiving the Widget concerned.
 */
package sova.ui.widget;

import sova.x.api.widget.Widget;

public interface WidgetActionListener
{
	void onWidgetClick(Widget widget);
}
