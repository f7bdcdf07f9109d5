/*
 * Builds a WeixinPayView for the given context, params and callback and shows it; polling and
 * result reporting all happen inside that dialog.
 */
package com.iflytek.weixin;

import android.content.Context;

import com.iflytek.pay.ubpcallback.IPayCallback;

import java.util.Map;

public class WeixinPay {
	
	public static void startWeixinPay(Context context, Map<String, Object> params, IPayCallback callback){
		WeixinPayView weixinPaydialog = new WeixinPayView(context, callback, params);
		weixinPaydialog.show();
	}
}
