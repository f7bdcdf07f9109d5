/*
 * Callback pair: onSuccess receives the created order's result; onFailed receives nothing.
 */
package com.iflytek.pay.ubp.http.callback;

import com.iflytek.pay.ubp.http.httpmodel.Order;

public interface ICreateOrderCallback {
	void onSuccess(Order.OrderCreateResult result);

	void onFailed();
}
