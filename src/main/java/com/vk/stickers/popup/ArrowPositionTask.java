/*
 * Runnable that, once the popup content is laid out, aims the bubble arrow at the anchor's
 * horizontal centre, measured from the popup's left edge.
 */
package com.vk.stickers.popup;

final class ArrowPositionTask implements Runnable {
  final KeyboardPopup popup;

  ArrowPositionTask(KeyboardPopup popup) {
    this.popup = popup;
  }

  @Override
  public final void run() {
    popup.popupContentView.getLocationOnScreen(popup.popupLocation);
    popup.bubbleDrawable.setArrowOffset(popup.anchorLocation[0] - popup.popupLocation[0] + popup.anchorView.getWidth() / 2);
  }
}
