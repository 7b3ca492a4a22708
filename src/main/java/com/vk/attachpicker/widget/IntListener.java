/*
 * Callback that receives a selected index as a plain int.
 */
package com.vk.attachpicker.widget;

public interface IntListener{
	void onIndexSelected(int index);
}
