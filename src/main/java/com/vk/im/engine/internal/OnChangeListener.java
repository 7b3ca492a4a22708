/*
 * Callback that receives progress as a current value together with its maximum.
 */
package com.vk.im.engine.internal;

public interface OnChangeListener {
	void onProgress(int progress, int maxProgress);
}
