package com.iflytek.pay.ubp.http.httpmodel;

import java.util.Map;

/**
 * The pay server's answer to an order query.
 */
public class Order {
	public static final int CODE_SUCCESS = 0;

	public int code;
	public String desc;
	public OrderCreateResult orderCreateResult;

	/**
	 * Only code 0 is success. A reply without orderCreateResult leaves that field null.
	 */
	public boolean isSuccess() {
		return code == CODE_SUCCESS;
	}

	public static class OrderCreateResult {
		/** code_url in the QR phase; result (1 paid, 2 failed) once paid. */
		public Map<String, Object> extend;
	}
}
