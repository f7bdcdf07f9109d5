package com.iflytek.pay.utils;

import java.util.HashMap;
import java.util.Map;

public class ParamsUtils {
	public static final String KEY_ORDER_NO = "orderNo";
	public static final String KEY_CODE = "code";
	public static final String KEY_MSG = "msg";

	/**
	 * The order number the caller passed in its params, or null when it passed none.
	 */
	public static String getOrderNo(Map<String, Object> params) {
		// Any non-null value becomes its text, so a numeric order number works too. An empty
		// string comes back as is.
		Object orderNo = params.get(KEY_ORDER_NO);
		return orderNo == null ? null : String.valueOf(orderNo);
	}

	/**
	 * Returns a new mutable map holding only code and msg, e.g. code 40001.
	 */
	public static Map<String, Object> createErrorParams(int code, String msg) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(KEY_CODE, code);
		params.put(KEY_MSG, msg);
		return params;
	}
}
