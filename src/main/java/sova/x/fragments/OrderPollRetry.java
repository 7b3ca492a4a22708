/*
 * Runs the next order status check, carrying the method, message, order id and listener over from
 * the OrderPollListener and raising its attempt count by one.
 */
package sova.x.fragments;

import sova.api.Order2;

final class OrderPollRetry implements Runnable {
    final Order2 val$order;
    final OrderPollListener this$1;

    OrderPollRetry(OrderPollListener orderPollListener, Order2 order) {
        this.this$1 = orderPollListener;
        this.val$order = order;
    }

    @Override
    public final void run() {
        this.this$1.this$0.checkOrderStatus(this.this$1.val$method, this.this$1.val$finalMessage, this.val$order.orderId, this.this$1.val$attempt + 1, this.this$1.val$listener);
    }
}
