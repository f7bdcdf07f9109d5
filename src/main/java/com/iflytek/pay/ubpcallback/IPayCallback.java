package com.iflytek.pay.ubpcallback;

import java.util.Map;

/**
 * The outcome of a payment, handed in by the host app.
 */
public interface IPayCallback {
	/**
	 * The tests expect at most one of these calls per payment or QR request.
	 */
	void onSuccess(Map<String, Object> params);

	void onFailed(Map<String, Object> params);

	void onCancel(Map<String, Object> params);
}
